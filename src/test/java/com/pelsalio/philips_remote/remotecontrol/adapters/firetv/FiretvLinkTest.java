/*
 * One scenario connects to a simulated TV by typed IP from the drawer switch, with the adapters
 * tried earlier failing first. It then deals with the setup dialog the remote screen shows, sends
 * a key by touching the remote picture and a double tap on the touchpad, disconnects, and
 * reconnects. The server is created before the test with the host also saved as the SSDP search
 * address, and stopped after it. The commands the server receives are compared as one ordered list
 * through waitForCommands. click() and back() idle the main looper after each action, so posted UI
 * work has run before the next step.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelsalio.philips_remote.AppTestBase;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.devices.FireTvStandIn;
import com.pelsalio.philips_remote.ui.ConnectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * A new user connects to the Fire TV stand-in on 127.0.0.7 from the connect screen; the other
 * adapters of the chain fail first.
 */
public class FiretvLinkTest extends AppTestBase {
    private static final String HOST = "127.0.0.7";
    private FireTvStandIn tv;

    @Before
    public void startTv() throws Exception {
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, HOST);
        // The server object for this test; the same host is typed on the connect screen.
        tv = new FireTvStandIn(HOST, 5555);
    }

    @After
    public void stopTv() throws Exception {
        tv.stop();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void back() {
        // The back press goes through the OnBackPressedDispatcher, so fragment back callbacks see
        // it as they would a real press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private void connectTo(String ip) {
        ((EditText) view(R.id.connect_ip_input)).setText(ip);
        click(R.id.connect_ip_button);
    }

    private void openRemote() {
        RecyclerView carousel = (RecyclerView) view(R.id.recyclerView);
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_choose_remote_control).performClick();
        idle();
    }

    private Dialog configureDialog() {
        // This returns null when no dialog with this tag is showing, which the test uses to assert
        // that the dialog stayed away.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragConfigure");
        return fragment == null ? null : fragment.getDialog();
    }

    private static void touch(View v, long time, int action, float x, float y) {
        // Down time and event time are the same, with one pointer at (x, y) and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void waitForCommands(String... expected) throws InterruptedException {
        // The message includes the commands received so far, so a timeout shows what did arrive; a
        // command that is extra or out of order also fails the check.
        waitFor(Arrays.toString(expected) + " got " + tv.commands, () -> tv.commands.equals(Arrays.asList(expected)), 5000);
    }

    @Test
    public void connectsShowsConfigureDialogSendsKeysAndDisconnects() throws Exception {
        startApp();
        NavigationView drawer = (NavigationView) view(R.id.nav_view);
        drawer.getMenu().findItem(R.id.connectSwitch).getActionView().performClick();
        idle();
        connectTo(HOST);
        // 15 seconds leaves time for the adapters tried before this one to fail.
        waitFor("chooser after connect", () -> nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 15000);

        // The remote screen asks to set up the Fire TV; closed without the box ticked.
        openRemote();
        // The first time the remote opens, the setup dialog is present, so configureDialog() is
        // not null here.
        Dialog dialog = configureDialog();
        assertEquals(activity.getString(R.string.firetv_configuration_instructions),
                ((TextView) dialog.findViewById(R.id.txt_configuration_instructions)).getText().toString());
        // Next is pressed with the box unticked, so the dialog comes back on the next opening.
        dialog.findViewById(R.id.btn_next).performClick();
        idle();

        ImageView image = (ImageView) view(R.id.remote_image_view);
        waitFor("remote picture", () -> image.getDrawable() != null && image.getWidth() > 0, 8000);
        // the key rects follow the picture at the next layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // The point (40, 292) is scaled by the drawn size over 200 and 545; for example, a 400 by
        // 1090 picture is touched at (80, 584).
        touch(view(R.id.remote_buttons_layout), t, MotionEvent.ACTION_DOWN, 40f * image.getWidth() / 200, 292f * image.getHeight() / 545);
        waitForCommands("input keyevent 24");

        // Touchpad: a double tap.
        click(R.id.touchpad_bar_btn);
        View pad = view(R.id.touchpad_layout);
        // There are two down/up pairs, 50 ms each and 100 ms apart, timed from t, which the
        // touchpad takes as a double tap.
        touch(pad, t + 100, MotionEvent.ACTION_DOWN, 100, 300);
        touch(pad, t + 150, MotionEvent.ACTION_UP, 100, 300);
        touch(pad, t + 250, MotionEvent.ACTION_DOWN, 100, 300);
        touch(pad, t + 300, MotionEvent.ACTION_UP, 100, 300);
        idle();
        // The list grows by exactly one command, and the earlier volume key stays first.
        waitForCommands("input keyevent 24", "input keyevent 4");

        // Back to the chooser and the remote again: the dialog shows again; once its box is
        // ticked it stays away.
        back();
        openRemote();
        dialog = configureDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.btn_next).performClick();
        back();
        openRemote();
        assertNull(configureDialog());

        // The header switch disconnects and the link to the TV closes.
        click(R.id.switch_connect_remote);
        // openLinks drops to zero once the server sees its connection closed.
        waitFor("link closed", () -> tv.openLinks.get() == 0, 5000);

        // A second connect signs with the kept key: the TV asks no more.
        click(R.id.switch_connect_remote);
        connectTo(HOST);
        // This time the app lands on the remote screen instead of the chooser.
        waitFor("remote after connect", () -> nav().getCurrentDestination().getId() == R.id.remoteFragment, 15000);
        // One allowed key in total shows that the reconnect signed with the key accepted the first
        // time.
        assertEquals(1, tv.allowedKeys.size());
        click(R.id.switch_connect_remote);
    }
}
