/*
 * Tests the connect flow and the screens that use the link. They run against a VestelTvStandIn
 * HTTP server and an SsdpResponderStandIn, both bound to a loopback host. Each test starts the
 * servers it needs before startApp, the @Before points the app's SSDP search at HOST, and the
 * @After stops whichever servers were started. Checks read the TV's recorded request lines, each
 * holding the method, path and body, through tv.requests and tv.received. The connect, launch and
 * send steps finish after the click that starts them returns, so results are polled with waitFor
 * under a timeout.
 */
package com.pelsalio.philips_remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelsalio.philips_remote.AppTestBase;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.devices.SsdpResponderStandIn;
import com.pelsalio.philips_remote.devices.VestelTvStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connect screen with the Vestel and SSDP stand-ins on 127.0.0.4, then the screens that use
 * the link: remote, apps and touchpad.
 */
public class ConnectTest extends AppTestBase {
    private static final String HOST = "127.0.0.4";
    /**
     * The friendly name the TV server reports; the device list and the status line are expected to
     * show it verbatim.
     */
    private static final String NAME = "Living Room Vestel";
    private VestelTvStandIn tv;
    private SsdpResponderStandIn ssdp;

    @Before
    public void pointSearchAtStandIn() {
        // Runs before each test body and so before startApp. The connect screen's SSDP search then
        // targets HOST and finds only the local responder.
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, HOST);
    }

    @After
    public void stopStandIns() throws Exception {
        // The null checks are needed because some tests start only the TV server, or none until
        // late.
        if (tv != null) tv.stop();
        if (ssdp != null) ssdp.stop();
    }

    private void startStandIns() throws Exception {
        // The third argument is the DIAL version the TV reports; the DIAL 2.0 test passes a
        // different value. The TV must start first, because the responder advertises its location.
        tv = new VestelTvStandIn(HOST, NAME, "1.0").start();
        // Advertises the description URL of the TV started just above.
        ssdp = new SsdpResponderStandIn(HOST, tv.location()).start();
    }

    /**
     * The switch is the action view of a drawer menu item, so it is looked up through the
     * navigation menu rather than by view id.
     */
    private SwitchCompat drawerConnectSwitch() {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) navigationView.getMenu().findItem(R.id.connectSwitch).getActionView();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The expected recorded line for a remote key: method, path and XML body with double-quoted
     * attributes. For code 1016 it ends in key code="1016".
     */
    private static String remoteKey(int code) {
        return "POST /apps/vr/remote <?xml version=\"1.0\" ?><remote><key code=\"" + code + "\"/></remote>";
    }

    /**
     * Keyboard input carries the character code as value; for 'H' this is 72.
     */
    private static String keyboardKey(int code) {
        return "POST /apps/vr/remote <?xml version=\"1.0\" ?><keyboard><key value=\"" + code + "\"/></keyboard>";
    }

    /** Drawer switch, then the typed IP; ends back on the chooser. */
    private void typeIpAndConnect() {
        // With the link off, the switch click navigates to the connect fragment, where the IP
        // field lives.
        drawerConnectSwitch().performClick();
        idle();
        ((EditText) view(R.id.connect_ip_input)).setText(HOST);
        view(R.id.connect_ip_button).performClick();
        idle();
    }

    /**
     * Waits for both the link and the chooser, because navigation to the chooser follows a
     * successful connect.
     */
    private void connectByTypedIp() throws InterruptedException {
        typeIpAndConnect();
        waitFor("connected", () -> activity.getRemoteControl().isConnected()
                && nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 8000);
    }

    /**
     * Every event of one gesture must share downTime. The event time is taken from the clock, so
     * idling the looper between calls spaces the events out.
     */
    private void touch(View target, int action, float x, float y, long downTime) {
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void drawerSwitchListsStandInAndTapConnectsVestel() throws Exception {
        startStandIns();
        startApp();
        drawerConnectSwitch().performClick();
        idle();
        assertEquals(R.id.connectFragment, nav().getCurrentDestination().getId());

        ListView list = (ListView) view(R.id.connect_devices_list);
        // Up to 8 s for the SSDP reply and the description fetch. Exactly one entry is expected,
        // since only the local responder answers.
        waitFor("stand-in listed", () -> list.getAdapter().getCount() == 1, 8000);
        assertEquals(NAME, list.getAdapter().getItem(0).toString());

        shadowOf(list).performItemClick(0);
        // The progress dialog opened by the item click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Status texts replace each other in one TextView, so every change is recorded to assert
        // later on the intermediate switch_tv_adapter text. The list type allows reads while the
        // watcher appends.
        List<String> messages = new CopyOnWriteArrayList<>();
        ((TextView) dialog.findViewById(R.id.txt_connection_status_message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { messages.add(s.toString()); }
        });
        waitFor("chooser after connect", () -> nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 8000);
        // Passing the message list as the failure text shows the whole sequence when a check
        // fails.
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.switch_tv_adapter)));
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.connection_succeeded)));
        assertTrue(drawerConnectSwitch().isChecked());

        RecyclerView carousel = (RecyclerView) view(R.id.recyclerView);
        // Carousel position 0 opens the first remote model.
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        assertEquals(R.id.remoteFragment, nav().getCurrentDestination().getId());
        assertEquals(activity.getString(R.string.connected) + " | " + NAME,
                ((TextView) view(R.id.txt_connection_status_line)).getText().toString());

        ImageView image = (ImageView) view(R.id.remote_image_view);
        waitFor("remote picture", () -> image.getDrawable() != null, 8000);
        // the key rects are rescaled at the layout after the picture is set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Maps a point given in the 200 x 545 model picture to view pixels. For an image 400 px
        // wide, x = 40 * 400 / 200 = 80.
        float x = 40f * image.getWidth() / 200, y = 292f * image.getHeight() / 545;
        long now = SystemClock.uptimeMillis();
        // Only a DOWN event is dispatched, and the test expects the key to be posted from it.
        view(R.id.remote_buttons_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor("VOLUME_UP posted", () -> tv.received("POST /apps/vr/remote <?xml version=\"1.0\" ?><remote><key code=\"1016\"/></remote>"), 5000);
        // The Vestel step used the DIAL version that discovery read: dd.xml was fetched once.
        assertEquals(1, Collections.frequency(tv.requests, "GET /dd.xml"));
    }

    @Test
    public void appsScreenLaunchesNetflixAndYouTube() throws Exception {
        startStandIns();
        startApp();
        connectByTypedIp();
        ((RecyclerView) view(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        // The bar button on the remote screen leads to the apps screen.
        view(R.id.launch_apps_bar_btn).performClick();
        idle();
        assertEquals(R.id.appsFragment, nav().getCurrentDestination().getId());

        RecyclerView apps = (RecyclerView) view(R.id.recyclerViewApps);
        // Positions 0 and 1 are expected to be Netflix and YouTube, in that order.
        TextView netflix = apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.choose_app_text_view);
        TextView youtube = apps.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.choose_app_text_view);
        assertEquals("Netflix", netflix.getText().toString());
        assertEquals("YouTube", youtube.getText().toString());
        netflix.performClick();
        // Netflix is launched by a POST to its app path, with an empty recorded body.
        waitFor("Netflix launched", () -> tv.received("POST /apps/Netflix"), 5000);
        youtube.performClick();
        // YouTube is opened instead as a browser URL sent through the remote path.
        waitFor("YouTube launched", () -> tv.received("POST /apps/vr/remote <?xml version=\"1.0\" ?><browserseturl>"
                + "<load url=\"https://www.youtube.com/tv\"/></browserseturl>"), 5000);
    }

    @Test
    public void touchpadSendsGesturesVolumeAndTypedText() throws Exception {
        startStandIns();
        startApp();
        // A touchpad left before connecting is not updated by the link any more.
        view(R.id.layout_btn_use_touchpad_mode).performClick();
        idle();
        // Keeps a reference to the first touchpad instance's status line, so it can be checked
        // after that screen has been left.
        TextView left = (TextView) view(R.id.txt_connection_status_line);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        connectByTypedIp();
        // The old view still says not connected although the link is now up.
        assertEquals(activity.getString(R.string.you_are_not_connected), left.getText().toString());
        // Opens a new touchpad instance, now with the link up.
        view(R.id.layout_btn_use_touchpad_mode).performClick();
        idle();
        assertEquals(R.id.touchPadFragment, nav().getCurrentDestination().getId());
        View pad = view(R.id.touchpad_layout);

        // A rightward swipe: DOWN at x=20, MOVE at 80 and 140, then UP at 200 on the third step.
        // That is 180 px, with y drifting by 2, spaced 10 ms apart.
        long down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 20, 50, down);
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(pad, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 20 + 60 * i, 52, down);
        }
        waitFor("swipe right", () -> tv.received(remoteKey(1022)), 5000);

        down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 40, 40, down);
        // Holding 1000 ms at the same point before UP makes this a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(pad, MotionEvent.ACTION_UP, 40, 40, down);
        waitFor("long press", () -> tv.received(remoteKey(1048)), 5000);

        ((SeekBar) view(R.id.volume_seekbar)).setProgress(21);
        // The seek bar change is expected to post the volume-up key.
        waitFor("volume up", () -> tv.received(remoteKey(1016)), 5000);

        EditText keyboard = (EditText) view(R.id.keyboard_control);
        // One append per character, so each fires its own change. The codes are then 72 for 'H'
        // and 105 for 'i'.
        keyboard.append("H");
        keyboard.append("i");
        waitFor("typed Hi", () -> tv.received(keyboardKey(72)) && tv.received(keyboardKey(105)), 5000);
    }

    @Test
    public void switchDisconnectsAndLastConnectedEntryReconnects() throws Exception {
        startStandIns();
        startApp();
        connectByTypedIp();
        assertTrue(drawerConnectSwitch().isChecked());
        // The second click turns the switch off and drops the link.
        drawerConnectSwitch().performClick();
        idle();
        assertFalse(activity.getRemoteControl().isConnected());

        // The third click brings back the connect screen, which now offers the last connected
        // device.
        drawerConnectSwitch().performClick();
        idle();
        Button last = (Button) view(R.id.connect_last_device);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertTrue(last.getText().toString(), last.getText().toString().contains(HOST));
        // Marks the request count, so only requests made by the reconnect are searched below.
        int getsBefore = tv.requests.size();
        last.performClick();
        waitFor("reconnected", () -> activity.getRemoteControl().isConnected(), 8000);
        assertTrue(activity.getRemoteControl().isConnectLastConnected());
        // A reconnect to the last device fetches dd.xml again.
        assertTrue(tv.requests.subList(getsBefore, tv.requests.size()).contains("GET /dd.xml"));
    }

    @Test
    public void typedIpWithNothingListeningFailsWithClose() throws Exception {
        // No servers are started, so nothing listens on HOST.
        startApp();
        typeIpAndConnect();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.txt_connection_status_message);
        Button button = dialog.findViewById(R.id.btn_connection_progress);
        // Up to 10 s for the attempt to time out and the dialog to show the failure text.
        waitFor("failure", () -> activity.getString(R.string.failed_to_connect).equals(message.getText().toString()), 10000);
        assertEquals(activity.getString(R.string.close), button.getText().toString());
        button.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(R.id.connectFragment, nav().getCurrentDestination().getId());

        // The failed procedure is closed, so a new try once the TV is up is not refused.
        startStandIns();
        // Retries without retyping; the field is expected to still hold HOST.
        view(R.id.connect_ip_button).performClick();
        waitFor("connected on retry", () -> activity.getRemoteControl().isConnected(), 8000);
    }

    @Test
    public void dialVersion2SendsToSmartCenterWithSingleQuotes() throws Exception {
        // DIAL 2.0 with no SSDP responder; the connection goes by typed IP only.
        tv = new VestelTvStandIn(HOST, NAME, "2.0").start();
        startApp();
        connectByTypedIp();
        view(R.id.layout_btn_use_touchpad_mode).performClick();
        idle();
        view(R.id.volup).performClick();
        // Under version 2.0, keys go to the SmartCenter path with single-quoted XML attributes.
        waitFor("volume up", () -> tv.received("POST /apps/SmartCenter <?xml version='1.0' ?><remote><key code='1016'/></remote>"), 5000);
    }

    @Test
    public void applicationUrlWithoutPortSendsToTheListedPorts() throws Exception {
        tv = new VestelTvStandIn(HOST, NAME, "1.0").start();
        // Set before startApp so that discovery reads the port-less application URL.
        tv.applicationUrl = "http://" + HOST + "/apps/";
        startApp();
        connectByTypedIp();
        view(R.id.layout_btn_use_touchpad_mode).performClick();
        idle();
        view(R.id.volup).performClick();
        waitFor("volume up", () -> tv.received(remoteKey(1016)), 5000);
    }

    @Test
    public void cancelWhileConnectingStopsTheChain() throws Exception {
        // No SSDP responder: the only dd.xml request is then the Vestel step's.
        tv = new VestelTvStandIn(HOST, NAME, "1.0").start();
        // Holds back the dd.xml response for 1500 ms, so the cancel lands while the Vestel step is
        // still waiting.
        tv.descriptionDelayMs = 1500;
        startApp();
        typeIpAndConnect();
        // Waits until the request has arrived; its response is still pending here.
        waitFor("Vestel step", () -> tv.received("GET /dd.xml"), 8000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_connection_progress).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Real time longer than the 1500 ms delay, so any step that still went on after the cancel
        // would have run. The following idle then flushes its main-thread work.
        Thread.sleep(3000);
        idle();
        assertFalse(activity.getRemoteControl().isConnected());
        assertFalse(drawerConnectSwitch().isChecked());
        // The adapter stays at the Vestel step that the chain had reached, although no connection
        // was made.
        assertEquals("VestelAdapter", activity.getRemoteControl().getCurrentAdapterTag());
        assertEquals(R.id.connectFragment, nav().getCurrentDestination().getId());
    }
}
