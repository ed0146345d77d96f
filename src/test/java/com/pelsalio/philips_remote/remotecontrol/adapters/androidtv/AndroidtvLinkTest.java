/*
 * Runs the app against a simulated TV server that speaks protocol V1 or V2, started by startTv()
 * and stopped after each test if one was started. Helpers type the TV address on the connect
 * screen, type the PIN the server prints, and press keys on the remote, touchpad and apps screens.
 * They then compare the key codes and launch strings the server records. Each test calls
 * startApp() before startTv(), and the last test builds adapters directly to check that the wrong
 * version, or no server at all, gives false.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.AppTestBase;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.model.RemoteControlButton;
import com.pelsalio.philips_remote.model.RemoteControlModel;
import com.pelsalio.philips_remote.devices.AndroidTvStandIn;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.pelsalio.philips_remote.ui.RemoteFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The Android TV link (V1, V2) from the connect screen against the stand-in TV on 127.0.0.5.
 */
public class AndroidtvLinkTest extends AppTestBase {
    /**
     * The address the server binds to, which is also typed into the connect screen.
     */
    private static final String TV = "127.0.0.5";
    /**
     * This stays null until startTv() runs; the last test replaces it when it switches versions.
     */
    private AndroidTvStandIn tv;

    @After
    public void stopTv() {
        // It is null when a test fails before startTv() runs.
        if (tv != null) {
            tv.stop();
        }
    }

    /**
     * The version chooses which protocol the server answers with, so the app's matching adapter is
     * the one that can connect.
     */
    private void startTv(ProtocolType version) throws Exception {
        tv = new AndroidTvStandIn(version, TV);
        tv.start();
    }

    private Controller remote() {
        return activity.getRemoteControl();
    }

    private int screen() {
        return nav().getCurrentDestination().getId();
    }

    private void connectToTypedIp() {
        // This navigates straight to the connect screen, and idle() lets the fragment inflate
        // before its input is looked up.
        nav().navigate(R.id.connectFragment);
        idle();
        ((EditText) activity.findViewById(R.id.connect_ip_input)).setText(TV);
        activity.findViewById(R.id.connect_ip_button).performClick();
    }

    private void typePin(String pin) throws InterruptedException {
        // This waits for the pairing screen first, so the PIN field exists when the PIN is typed.
        waitFor("pairing screen", () -> screen() == R.id.pairingFragment, 15000);
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(pin);
        activity.findViewById(R.id.pairing_submit).performClick();
    }

    private void pairWithPrintedPin() throws InterruptedException {
        connectToTypedIp();
        // waitForPin blocks until the server has printed a PIN, which only happens after the
        // connect started on the line above.
        typePin(tv.waitForPin(15000));
        // Both conditions are needed: the controller has to be connected and the chooser screen
        // has to be showing.
        waitFor("connected", () -> remote().isConnected() && screen() == R.id.chooseRemoteFragment, 10000);
    }

    private String progressText() {
        // The latest dialog is the connection status dialog, whose message holds any failure text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.txt_connection_status_message)).getText().toString();
    }

    /**
     * Taps rc_01's VOLUME_UP key on the remote screen, at the rect the screen hit-tests (read
     * from it: the rects are scaled once, and may lag the picture when the banner resizes it).
     */
    private void tapVolumeUpOnRemote() throws Exception {
        RecyclerView remotes = activity.findViewById(R.id.recyclerView);
        remotes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        ImageView picture = activity.findViewById(R.id.remote_image_view);
        waitFor("the remote picture", () -> picture.getDrawable() != null, 10000);
        idle();
        // The remote screen is the primary navigation fragment inside the NavHost, which is itself
        // the activity's primary navigation fragment.
        Fragment screen = activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // The private model is read by reflection because its button rects are in the coordinates
        // the screen hit-tests, which is what the touch must land on.
        Field model = RemoteFragment.class.getDeclaredField("remoteControlModel");
        model.setAccessible(true);
        for (RemoteControlButton button : ((RemoteControlModel) model.get(screen)).rButtons) {
            if (ButtonKeyCode.VOLUME_UP.getValue().equals(button.keyCode)) {
                // Only an ACTION_DOWN is sent, at the centre of each VOLUME_UP rect, and that is
                // enough for the layout to send the key.
                activity.findViewById(R.id.remote_buttons_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                        MotionEvent.ACTION_DOWN, button.rect.centerX(), button.rect.centerY(), 0));
            }
        }
        // Exactly one key has to arrive, so a second hit from the loop would fail the wait.
        waitFor("remote key at the TV", () -> tv.keys.size() == 1, 5000);
    }

    /** Remote VOLUME_UP, touchpad VOLUME_DOWN, apps-screen HOME and OK, then an app from the list. */
    private void pressKeysFromScreens(String launched) throws Exception {
        tapVolumeUpOnRemote();
        activity.findViewById(R.id.touchpad_bar_btn).performClick();
        idle();
        // The status line starts with the connected string while the link is up.
        assertTrue(((TextView) activity.findViewById(R.id.txt_connection_status_line)).getText().toString()
                .startsWith(activity.getString(R.string.connected)));
        activity.findViewById(R.id.voldown).performClick();
        activity.findViewById(R.id.launch_apps_bar_btn).performClick();
        idle();
        activity.findViewById(R.id.btn_home).performClick();
        activity.findViewById(R.id.dpad_enter_btn).performClick();
        waitFor("keys at the TV", () -> tv.keys.size() >= 4, 5000);
        // The Android KeyEvent codes for volume up, volume down, home and D-pad centre, in the
        // order they were pressed on the three screens.
        assertEquals(Arrays.asList(24, 25, 3, 23), tv.keys);
        RecyclerView apps = activity.findViewById(R.id.recyclerViewApps);
        // The first row's launch string depends on the protocol version, so the caller passes the
        // expected string in.
        apps.getChildAt(0).findViewById(R.id.choose_app_text_view).performClick();
        waitFor("app launched", () -> tv.launches.size() == 1, 5000);
        assertEquals(launched, tv.launches.get(0));
    }

    @Test
    public void v2PairsWithPrintedPinAndSendsKeys() throws Exception {
        startApp();
        startTv(ProtocolType.V2);
        pairWithPrintedPin();
        assertEquals("AndroidtvAdapterV2", remote().getCurrentAdapterTag());
        assertEquals(AndroidTvStandIn.MAC, remote().getCurrentUsedAdapter().getMacAddress());
        // V2 records the launch as a web address, while V1, in the next test, records an intent
        // URI.
        pressKeysFromScreens("https://www.netflix.com/title");
        // The server counts the app's replies to its ping, and one reply shows the link's
        // keep-alive works.
        waitFor("ping answered", () -> tv.pongs == 1, 5000);
    }

    @Test
    public void v1PairsWithPrintedPinAndSendsKeys() throws Exception {
        startApp();
        startTv(ProtocolType.V1);
        pairWithPrintedPin();
        assertEquals("AndroidtvAdapterV1", remote().getCurrentAdapterTag());
        pressKeysFromScreens("intent:#Intent;component=com.netflix.ninja/.MainActivity;end");
    }

    @Test
    public void wrongPinAndCancelEndTheAttemptUnconnected() throws Exception {
        startApp();
        startTv(ProtocolType.V2);
        connectToTypedIp();
        String pin = tv.waitForPin(15000);
        // A mistyped check byte: the app does not send it and the attempt fails.
        String wrong = (pin.startsWith("00") ? "01" : "00") + pin.substring(2);
        typePin(wrong);
        waitFor("failure shown", () -> !remote().isConnecting(), 5000);
        // The message is the failed-to-connect string, then ": ", then the wrong-PIN string.
        assertEquals(activity.getString(R.string.failed_to_connect) + ": " + activity.getString(R.string.androidtv_wrong_pin),
                progressText());
        assertFalse(remote().isConnected());

        // Going back returns to the connect screen with the address still typed, so its button can
        // be clicked again.
        nav().popBackStack();
        idle();
        activity.findViewById(R.id.connect_ip_button).performClick();
        waitFor("pairing screen", () -> screen() == R.id.pairingFragment, 15000);
        activity.findViewById(R.id.pairing_cancel).performClick();
        waitFor("attempt ended", () -> !remote().isConnecting(), 5000);
        assertFalse(remote().isConnected());
        // The tag is still V2, which shows the cancel did not go on to try V1.
        assertEquals("AndroidtvAdapterV2", remote().getCurrentAdapterTag());
    }

    @Test
    public void pairedTvConnectsWithoutPinAfterNewAppStart() throws Exception {
        startApp();
        startTv(ProtocolType.V2);
        pairWithPrintedPin();
        // pairings counts PIN pairings the server has completed.
        assertEquals(1, tv.pairings);

        // A new app start: a new activity and Controller, the certificate read from the files dir.
        controller.pause().stop().destroy();
        startApp();
        connectToTypedIp();
        waitFor("connected", () -> remote().isConnected() && screen() == R.id.chooseRemoteFragment, 10000);
        // The count is unchanged, which shows the stored certificate was used and no PIN pairing
        // happened.
        assertEquals(1, tv.pairings);
        assertEquals("AndroidtvAdapterV2", remote().getCurrentAdapterTag());
    }

    /** An attempt of one version alone: false, so the chain goes on. */
    private void assertFailsWithFalse(ProtocolType version) {
        // The adapter is built directly, outside the chain, and blockingFirst waits for the first
        // value the connect observable emits.
        assertFalse(new AndroidtvAdapter(activity, version).connect(new SSDPDevice(TV)).blockingFirst());
    }

    @Test
    public void noTvOrOtherVersionFailsWithFalse() throws Exception {
        startApp();
        assertFailsWithFalse(ProtocolType.V1);
        assertFailsWithFalse(ProtocolType.V2);
        startTv(ProtocolType.V2);
        // With a V2 server running, a V1 attempt still gives false.
        assertFailsWithFalse(ProtocolType.V1);
        tv.stop();
        startTv(ProtocolType.V1);
        assertFailsWithFalse(ProtocolType.V2);
        // tv is the V1 server by now, so this checks that the failed V2 attempt started no pairing
        // on it.
        assertEquals(0, tv.pairings);
    }
}
