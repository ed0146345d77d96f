/*
 * Runs end-to-end tests of MainActivity under Robolectric. Each test starts the app through
 * AppTestBase, moves with drawer menu actions, clicks or direct navigation, and checks the
 * destination, toolbar, views, stored preferences, billing state and the app-open ad flow.
 * FBRemoteConfig.DEFAULTS is a static that one test changes, so restoreConfig resets
 * CHANCE_FOR_AOA after every test.
 */
package com.pelsalio.philips_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.pelsalio.philips_remote.common.ErrorUtils;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.service.FBRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    private int currentDestination() {
        return nav().getCurrentDestination().getId();
    }

    /**
     * performIdentifierAction runs the drawer item as a tap would, and idle lets the navigation
     * finish.
     */
    private void openFromDrawer(int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @After
    public void restoreConfig() {
        // Puts back 50, so the 100 set by the app-open ad test does not carry into later tests in
        // the same JVM.
        FBRemoteConfig.DEFAULTS.put(FBRemoteConfig.CHANCE_FOR_AOA, 50);
    }

    @Test
    public void startShowsChooseScreenWithToolbarAndOnePicturePerRemoteModel() {
        startApp();

        assertEquals(R.id.chooseRemoteFragment, currentDestination());
        assertTrue(activity.getSupportActionBar().isShowing());
        RecyclerView remotes = activity.findViewById(R.id.recyclerView);
        // raw rc_01 and rc_02
        assertEquals(2, remotes.getAdapter().getItemCount());
    }

    @Test
    public void drawerShowsHeaderPictureAndSwitches_vibrateSwitchIsStored() throws Exception {
        startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0).findViewById(R.id.navigation_drawer_header);
        // The header picture is set later than the drawer opens, so the test polls for up to 5 s.
        waitFor("header picture", () -> header.getBackground() instanceof BitmapDrawable, 5000);

        SwitchCompat vibrate = (SwitchCompat) navigationView.getMenu().findItem(R.id.vibratePhoneSwitch).getActionView();
        SwitchCompat connect = (SwitchCompat) navigationView.getMenu().findItem(R.id.connectSwitch).getActionView();
        // Defaults: vibration on, connect off.
        assertTrue(vibrate.isChecked());
        assertFalse(connect.isChecked());

        navigationView.getMenu().performIdentifierAction(R.id.vibratePhoneSwitch, 0);
        idle();
        assertFalse(vibrate.isChecked());
        // Read with a default of true, so false proves the toggle wrote the value.
        assertFalse(SharedPrefHelper.getInstance(activity).isFlagEnabled("allow_vibration", true));
    }

    @Test
    public void helpScreenShowsVersionAndOpensPrivacyPolicy() {
        startApp();
        openFromDrawer(R.id.notWorkingFragment);

        assertEquals(R.id.notWorkingFragment, currentDestination());
        TextView version = activity.findViewById(R.id.app_version);
        assertTrue(version.getText().toString().contains("1.0"));
        activity.findViewById(R.id.txt_see_privacy_policy).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains(activity.getString(R.string.privacy_policy_text)));
    }

    @Test
    public void contactScreenOpensFromChooseScreen() {
        startApp();
        activity.findViewById(R.id.layout_btn_contact_us).performClick();
        idle();
        assertEquals(R.id.contactFragment, currentDestination());
    }

    @Test
    public void noAdsScreenSellsAtTheStorePriceAndStaysUnpaidUntilAPurchaseArrives() throws Exception {
        startApp();
        openFromDrawer(R.id.noAdsFragment);

        Button pay = activity.findViewById(R.id.button_pay_ads_free);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertTrue(pay.getText().toString().endsWith("$2.99"));
        pay.performClick();
        idle();
        // Clicking Pay without a store purchase leaves the app with ads.
        assertFalse(activity.isAdsFree());

        // A completed purchase, as the store would report it (only tests can make one).
        Purchase purchase = new Purchase("{\"productIds\":[\"noads.lifetime.purchase\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        ((MainApplication) activity.getApplication()).appContainer.getBillingDataSource().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        assertTrue(activity.isAdsFree());
        // Leaving and reopening the no-ads screen builds it again, so it reads the new ads-free
        // state.
        openFromDrawer(R.id.chooseRemoteFragment);
        openFromDrawer(R.id.noAdsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_congrats_ads_free).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void fatalErrorShowsErrorScreenWithoutToolbar() {
        startApp();
        ErrorUtils.fatalError(nav());
        idle();
        assertEquals(R.id.errorFragment, currentDestination());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void returnToForegroundShowsAppOpenAdOverSplashThenReturns() {
        // A chance of 100 makes the app-open ad certain on the return to the foreground.
        FBRemoteConfig.DEFAULTS.put(FBRemoteConfig.CHANCE_FOR_AOA, 100);
        startApp();
        openFromDrawer(R.id.notWorkingFragment);
        List<Integer> seen = new ArrayList<>();
        nav().addOnDestinationChangedListener((c, destination, args) -> seen.add(destination.getId()));
        // NavController tells a new listener the current destination at once, so that entry is
        // cleared.
        seen.clear();

        // The app goes to the background and comes back: a second process ON_START.
        controller.pause().stop();
        // Advances the looper clock past ProcessLifecycleOwner's delay before it reports the
        // process stopped; without it the restart would not count as a new start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        idle();

        // The ad is shown over the splash screen, and the app then returns to the help screen.
        assertEquals(List.of(R.id.splashFragment, R.id.notWorkingFragment), seen);

        // Behind the ad the splash counts down; Continue goes back to the screen before.
        nav().navigate(R.id.splashFragment);
        // Six seconds of looper time let the splash countdown finish and show Continue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Button continueButton = activity.findViewById(R.id.continueToApp);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();
        idle();
        assertEquals(R.id.notWorkingFragment, currentDestination());
    }
}
