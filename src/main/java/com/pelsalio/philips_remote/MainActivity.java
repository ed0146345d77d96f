/*
 * Hosts the navigation graph, drawer menu and toolbar, and decides on each destination change
 * whether to offer an interstitial ad. onCreate builds the remote config, the ad service and the
 * remote Controller, and hands the nav controller, ad service and config to the application-wide
 * AppOpenManager. The destination listener shows or hides the toolbar and picks an interstitial
 * chance from the new and previous destinations. It also clears AppOpenManager's shown and
 * redirected flags, so an app open ad is not followed directly by an interstitial. The drawer's
 * connect and vibrate switches drive the Controller and a stored preference.
 */
package com.pelsalio.philips_remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.IConnectionListener;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.service.FBRemoteConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.navigation.NavigationView;

import java.util.Random;

public class MainActivity extends AppCompatActivity implements Orchestrator, NavController.OnDestinationChangedListener {
    private static final String TAG = "MainActivity";
    private final Random random = new Random();
    private AppBarConfiguration mAppBarConfiguration;
    private NavController navController;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private SwitchCompat connectSwitch;
    private Controller remoteControl;
    private ActionBar supportActionBar;
    private final FBRemoteConfig remoteConfig = new FBRemoteConfig();

    /**
     * Counts handled destination changes and is passed to the interstitial logic; it is lowered
     * after a splash redirect to delay the next interstitial.
     */
    private int navNum = 0;
    // The destination of the last change: the controller already reports the new one while a
    // change is dispatched.
    private int lastDestId = 0;

    private AppOpenManager appOpenManager;
    private AdmobCustomService admobCustomService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The lookup can return null, leaving navController null and skipping the AppOpenManager
        // wiring below.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment != null) {
            navController = navHostFragment.getNavController();
        }

        Context context = getApplicationContext();

        // Initialised before the ad service and the AppOpenManager receive this config.
        remoteConfig.init(context);

        FragmentActivity fragmentActivity = null;
        if (navHostFragment != null) {
            fragmentActivity = navHostFragment.requireActivity();
        }

        admobCustomService = new AdmobCustomService(context, remoteConfig);

        if (fragmentActivity != null) {
            // The AppOpenManager lives in the application container and outlives this activity, so
            // each new activity re-supplies its own service, nav controller and config; the
            // service setter keeps only the first non-null one.
            appOpenManager = ((MainApplication)fragmentActivity.getApplication()).appContainer.getAppOpenManager();
            appOpenManager.setAdmobCustomService(admobCustomService);

            appOpenManager.setNavController(navController);

            appOpenManager.setRemoteConfig(remoteConfig);
        }

        // Created before the drawer setup, because the connect switch reads and listens to this
        // Controller.
        remoteControl = new Controller(context, fragmentActivity, admobCustomService);

        setupNavigationDrawer();

        // Added once the action bar exists, so the start destination's dispatch can show it.
        if (navController != null) {
            navController.addOnDestinationChangedListener(this);
        }
    }

    private void setMenuVibrateSwitch() {
        try {
            MenuItem vibrateItem = this.navigationView.getMenu().findItem(R.id.vibratePhoneSwitch);
            SwitchCompat switchCompat = (SwitchCompat) vibrateItem.getActionView();

            Context context = getApplicationContext();
            // Tapping the row toggles the switch, which fires the change listener below.
            vibrateItem.setOnMenuItemClickListener(item -> {
                switchCompat.toggle();

                return true;
            });

            // Runs before the listener is attached, so showing the stored flag neither vibrates
            // nor closes the drawer.
            switchCompat.setChecked(SharedPrefHelper.getInstance(context).isFlagEnabled("allow_vibration", true));

            // Stores the choice, vibrates once as feedback when it is enabled, and closes the
            // drawer.
            switchCompat.setOnCheckedChangeListener((button, checked) -> {
                SharedPrefHelper.getInstance(context).setFlag("allow_vibration", checked);

                if (checked) {
                    remoteControl.vibrate();
                }
                drawer.close();
            });

        } catch (Exception e) {
            Log.e(TAG, "err");
        }
    }

    private void setMenuConnectSwitch() {
        try {
            MenuItem connectItem = this.navigationView.getMenu().findItem(R.id.connectSwitch);
            this.connectSwitch = (SwitchCompat) connectItem.getActionView();

            // A tap on the row toggles first and then acts on the new state: checked opens the
            // connect screen, unchecked disconnects.
            connectItem.setOnMenuItemClickListener(item -> {
                connectSwitch.toggle();

                if (connectSwitch.isChecked()) {
                    this.navController.navigate(R.id.connectFragment);
                } else {
                    this.remoteControl.disconnect();
                }
                drawer.close();

                return true;
            });


            // A tap on the switch itself has already toggled it, so only the action runs here.
            this.connectSwitch.setOnClickListener(view -> {
                if (connectSwitch.isChecked()) {
                    this.navController.navigate(R.id.connectFragment);
                } else {
                    this.remoteControl.disconnect();
                }
                drawer.close();
            });

            // Starts from the Controller's state; the listener keeps it in sync afterwards,
            // posting to the UI thread so the switch is changed there.
            this.connectSwitch.setChecked(this.remoteControl.isConnected());

            IConnectionListener connectionListener = isConnected -> runOnUiThread(() -> connectSwitch.setChecked(isConnected));

            this.remoteControl.registerConnectionListener(connectionListener);
        } catch (Exception e) {
            Log.e(TAG, "err");
        }
    }

    private void setupNavigationDrawer() {
        setSupportActionBar(findViewById(R.id.toolbar));

        this.drawer = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.nav_view);

        // A null tint list keeps each menu icon's own colors.
        this.navigationView.setItemIconTintList(null);

        // These four are top-level destinations: they show the drawer button instead of an Up
        // arrow.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.mainFragment, R.id.chooseRemoteFragment, R.id.notWorkingFragment, R.id.contactFragment)
                .setOpenableLayout(drawer)
                .build();

        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(this.navigationView, navController);

        this.supportActionBar = getSupportActionBar();
        // Hidden at start; onDestinationChanged shows it for every destination except the main and
        // error screens.
        if (this.supportActionBar != null) {
            this.supportActionBar.hide();
        }

        setMenuVibrateSwitch();
        setMenuConnectSwitch();

        LinearLayout navigationDrawerHeader =
                navigationView.getHeaderView(0).findViewById(R.id.navigation_drawer_header);
        setNavigationDrawerHeader(navigationDrawerHeader);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Re-syncs the switch each time the drawer opens.
                connectSwitch.setChecked(remoteControl.isConnected());
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Picks a new random header background after each close.
                setNavigationDrawerHeader(navigationDrawerHeader);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void setNavigationDrawerHeader(LinearLayout navigationDrawerHeader) {
        // nextInt(5) gives 0..4, plus 1 gives 1..5; a roll of 2 resolves the drawable named
        // nav_bg_03.
        int randomNum = random.nextInt(5) + 1;
        int resId = getResources().getIdentifier("nav_bg_0" + randomNum, "drawable", this.getPackageName());

        Glide.with(this).load(resId).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                navigationDrawerHeader.setBackground(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise navigates back.
        if (drawer != null && drawer.isOpen()) {
            drawer.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Falls back to the default Up handling when the navigation graph cannot navigate up.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination navDest, @Nullable Bundle arguments) {
        // The ad service flags one pop-stack navigation to be ignored; the flag is cleared here,
        // and the change only updates lastDestId, with navNum unchanged.
        if (admobCustomService != null && admobCustomService.ignorePopStackNavigation()) {
            admobCustomService.setPopStackNavigation(false);
            lastDestId = navDest.getId();
            return;
        }

        int destId = navDest.getId();

        if (this.supportActionBar != null) {
            // The main and error screens never show the toolbar.
            if (destId == R.id.mainFragment || destId == R.id.errorFragment) {
                this.supportActionBar.hide();
            } else {
                if (!this.supportActionBar.isShowing()) {
                    this.supportActionBar.show();
                }
            }
        }

        // Must run before lastDestId is updated, because the chance also depends on the previous
        // destination.
        int chance = getChanceForInterstitial(controller, destId);
        lastDestId = destId;

        // Arriving at the pairing screen never offers an interstitial.
        if (this.admobCustomService != null && destId != R.id.pairingFragment) {
            // Each flag is cleared by the single destination change that sees it; an app open ad
            // that was shown takes precedence over a splash redirect.
            if (this.appOpenManager != null && this.appOpenManager.isAdWasShown()) {
                this.appOpenManager.setAdWasShown(false);
            } else if (this.appOpenManager != null && this.appOpenManager.isRedirectedFromSplash()) {
                this.appOpenManager.setRedirectedFromSplash(false);
                // For example, with navNum 10 and wait_screens_after_aoa 3, navNum drops to 7 and
                // then becomes 8 below, so three more screens pass before it reaches its earlier
                // value.
                navNum = navNum - remoteConfig.getIntValue("wait_screens_after_aoa");
            } else {
                this.admobCustomService.showInterstitialAd(chance, navNum, this);
            }
        }
        // Counts every change not skipped above, including ones that offered no interstitial.
        navNum++;
    }

    private int getChanceForInterstitial(NavController controller, int destId) {
        // High chance for remote, connect and touch pad. Zero for the splash, and zero when
        // leaving the splash.
        int chance = remoteConfig.getIntValue("chance_for_interstitial_normal");

        if (destId == R.id.remoteFragment ||
                    destId == R.id.connectFragment ||
                    destId == R.id.touchPadFragment) {
            chance = remoteConfig.getIntValue("chance_for_interstitial_high");
        } else if (destId == AppOpenManager.SPLASH_FRAGMENT_ID) {
            chance = 0;
        }

        if (lastDestId == AppOpenManager.SPLASH_FRAGMENT_ID) {
            chance = 0;
        }

        return chance;
    }

    @Override
    public Controller getRemoteControl() {
        return this.remoteControl;
    }

    @Override
    public boolean isAdsFree() {
        // Read from the stored flag each call; it is false when never set.
        return SharedPrefHelper.getInstance(getApplicationContext()).isFlagEnabled("IS_ADS_FREE_KEY", false);
    }

    @Override
    public AdmobCustomService getAdmobService() {
        return this.admobCustomService;
    }

    @Override
    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }
}
