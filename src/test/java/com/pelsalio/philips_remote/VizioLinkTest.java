/*
 * Drives the app under Robolectric against a simulated TV server, which is started before each
 * test on the TV address and stopped after it. The same address is saved under the SSDP search key
 * before any test calls startApp(). The first test pairs by PIN from the connect screen, then
 * checks the keys, power state and launches the server records. The other two cover a wrong PIN
 * and a cancel, and a reconnect with no PIN from the last-connected entry, where another
 * certificate is refused. The nested Events listener turns client callbacks into queued lines that
 * a test reads in order with next().
 */
package com.pelsalio.philips_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.devices.VizioTvStandIn;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.remotecontrol.adapters.vizio.VizioClient;
import com.pelsalio.philips_remote.ui.ConnectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Vizio link against the Vizio TV stand-in on 127.0.0.6.
 */
public class VizioLinkTest extends AppTestBase {
    /**
     * One value serves as the server's bind address, the SSDP search setting, the typed IP and the
     * last-connected entry, so all of them point at the same server.
     */
    private static final String TV = "127.0.0.6";
    /**
     * The third test replaces this with a new server, so stopTv() stops whichever instance is
     * current.
     */
    private VizioTvStandIn tv;

    @Before
    public void startTv() throws Exception {
        // This is written before any test starts the app, so the app finds the server's address
        // under this key from its first read.
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, TV);
        // start() returns the instance, so it can be assigned in one step; the third test restarts
        // the server on the same address and port.
        tv = new VizioTvStandIn().start(TV, 7345);
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void connectScreenPairsByPinThenKeysPowerAndAppsReachTheTv() throws Exception {
        startApp();
        connectToTypedIp();

        // V1, V2 and Vestel fail fast on 127.0.0.6; Vizio asks for the PIN the TV printed.
        waitFor("pairing screen", () -> nav().getCurrentDestination().getId() == R.id.pairingFragment, 15000);
        // The server makes up this PIN itself, and typing it is the only way the pairing screen
        // lets the connect go on.
        this.<EditText>view(R.id.pairing_pin).setText(tv.pin());
        view(R.id.pairing_submit).performClick();
        waitFor("chooser after connect", () -> nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 10000);
        Controller remote = activity.getRemoteControl();
        // The controller reports which adapter won the chain and the MAC the server gives out.
        assertEquals("VizioAdapter", remote.getCurrentAdapterTag());
        assertEquals(VizioTvStandIn.MAC, remote.getMacAddress());

        RecyclerView carousel = view(R.id.recyclerView);
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        // The touchpad screen holds the volup button pressed on the next line.
        view(R.id.touchpad_bar_btn).performClick();
        idle();
        view(R.id.volup).performClick();
        // rc_01's POWER key, as the remote screen sends it. The stand-in is on: POWER sends off.
        remote.sendKey(ButtonKeyCode.POWER.getValue());
        waitFor("VOLUME_UP and POWER", () -> tv.keys.size() == 2, 5000);
        // equals compares the whole ordered list, so the touchpad key has to arrive before POWER
        // and no extra key may appear.
        assertEquals(Arrays.asList("5/1", "11/0"), tv.keys);
        assertEquals(0, tv.powerMode);

        view(R.id.launch_apps_bar_btn).performClick();
        idle();
        // This is the third key the server records, and it is checked further down as keys.get(2).
        view(R.id.dpad_up_btn).performClick();
        RecyclerView apps = view(R.id.recyclerViewApps);
        assertEquals(3, apps.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a position that is not bound, so the
        // third row is scrolled in and laid out before it is read.
        apps.scrollToPosition(2);
        idle();
        TextView hdmi2 = apps.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.choose_app_text_view);
        assertEquals("HDMI-2", hdmi2.getText().toString());
        hdmi2.performClick();
        remote.sendKey(ButtonKeyCode.NETFLIX.getValue());
        // Keys and launches are recorded as they arrive, so the wait covers both counts before
        // either list is checked.
        waitFor("DPAD_UP and launches", () -> tv.keys.size() == 3 && tv.launches.size() == 2, 5000);
        assertEquals("3/8", tv.keys.get(2));
        // The input switch from the HDMI row comes before the launch from the app key, matching
        // the order in which they were sent.
        assertEquals(Arrays.asList("input hdmi2", "3/1/None"), tv.launches);
    }

    @Test
    public void wrongPinFailsWithTheTvsReasonAndCancelTellsTheTv() throws Exception {
        // The client is driven directly, without the UI, so the raw callback lines can be checked
        // one by one.
        Events first = new Events();
        VizioClient client = first.client();
        client.connect(TV, false);
        assertEquals("pairing", first.next());
        client.continuePairing("wrong");
        // The line carries the server's reason and the unresolvable flag as true, unlike the false
        // seen in the third test when no server answers.
        assertEquals("failure Pairing denied: wrong PIN true", first.next());
        assertFalse(client.isConnected());

        // Cancel on the pairing screen tells the TV and ends the connect attempt.
        startApp();
        connectToTypedIp();
        waitFor("pairing screen", () -> nav().getCurrentDestination().getId() == R.id.pairingFragment, 15000);
        view(R.id.pairing_cancel).performClick();
        waitFor("connect attempt ended", () -> !activity.getRemoteControl().isConnecting(), 10000);
        // Exactly one cancel has to reach the server when the pairing screen is closed.
        assertEquals(1, tv.cancels.size());
        assertFalse(activity.getRemoteControl().isConnected());
        // The cancel ends the chain: no later adapter is tried, and the dialog tells why.
        assertEquals("VizioAdapter", activity.getRemoteControl().getCurrentAdapterTag());
        // The latest dialog is the connection progress dialog, and its message holds the reason
        // the attempt ended.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_connection_status_message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Pairing canceled."));
    }

    @Test
    public void lastConnectedReconnectsWithoutPinAndOnlyToTheSameTv() throws Exception {
        Events first = new Events();
        VizioClient client = first.client();
        client.connect(TV, false);
        assertEquals("pairing", first.next());
        // Pairing once through the client, and then disconnecting, sets up the state that the
        // later UI connect uses with no PIN.
        client.continuePairing(tv.pin());
        assertEquals("connected", first.next());
        client.disconnect();

        // With this entry stored, the connect screen offers connect_last_device.
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.LAST_CONNECTED_IP, TV);
        startApp();
        drawerConnectSwitch().performClick();
        idle();
        view(R.id.connect_last_device).performClick();
        waitFor("chooser after connect", () -> nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 15000);
        assertTrue(activity.getRemoteControl().isConnected());
        // Only the client's pairing started one, so the reconnect from the UI started none.
        assertEquals(1, tv.pairingStarts.size());

        // Another certificate at that address is refused, and the chain moves on.
        tv.stop();
        tv = new VizioTvStandIn().start(TV, 7345);
        Events other = new Events();
        other.client().connect(TV, true);
        assertTrue(other.next().endsWith(" false"));
        // The refusal comes before any pairing starts on the new server.
        assertTrue(tv.pairingStarts.isEmpty());

        // Nothing answering fails with unresolvable false.
        tv.stop();
        Events none = new Events();
        none.client().connect(TV, false);
        // If no callback comes within ten seconds, next() returns "nothing", and this check fails.
        assertTrue(none.next().endsWith(" false"));
    }

    /** The drawer's connect switch opens the connect screen; the TV's IP is typed and connected. */
    private void connectToTypedIp() {
        drawerConnectSwitch().performClick();
        idle();
        this.<EditText>view(R.id.connect_ip_input).setText(TV);
        view(R.id.connect_ip_button).performClick();
    }

    private SwitchCompat drawerConnectSwitch() {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) navigationView.getMenu().findItem(R.id.connectSwitch).getActionView();
    }

    /**
     * The generic return lets callers assign it with no cast; when the result is used directly as
     * a receiver, the type has to be given explicitly, as in this.<EditText>view(...).
     */
    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    /** What a client reports, one line per call. */
    private static class Events implements IConnectionProcedureListener {
        /**
         * An unbounded queue, so add() from callback threads never blocks; next() takes the lines
         * in arrival order.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        VizioClient client() {
            VizioClient client = new VizioClient(RuntimeEnvironment.getApplication());
            client.setCliConnProcedureListener(this);
            return client;
        }

        /**
         * poll waits up to ten seconds; returning "nothing" instead of null keeps assertEquals
         * readable and stops endsWith from throwing.
         */
        String next() throws InterruptedException {
            String event = events.poll(10, TimeUnit.SECONDS);
            return event == null ? "nothing" : event;
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }

        /**
         * Left empty, so this event never reaches the queue, and next() sees only pairing,
         * connected and failure lines.
         */
        @Override
        public void onSubscribeAdapter() {
        }

        @Override
        public void onFailure(String reason, boolean unresolvable) {
            // Gives lines such as "failure Pairing denied: wrong PIN true", with the reason first
            // and the unresolvable flag last.
            events.add("failure " + reason + " " + unresolvable);
        }

        @Override
        public void doDeviceConfiguration() {
        }

        @Override
        public void onPairingRequest() {
            events.add("pairing");
        }
    }
}
