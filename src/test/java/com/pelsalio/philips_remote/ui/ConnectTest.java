package com.pelsalio.philips_remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connect screen with the Vestel and SSDP stand-ins on 127.0.0.4, then the screens that use
 * the link: remote, apps and touchpad.
 */
public class ConnectTest extends AppTestBase {
    private static final String HOST = "127.0.0.4";
    private static final String NAME = "Living Room Vestel";
    private VestelTvStandIn tv;
    private SsdpResponderStandIn ssdp;

    @Before
    public void pointSearchAtStandIn() {
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, HOST);
    }

    @After
    public void stopStandIns() {
        if (tv != null) tv.stop();
        if (ssdp != null) ssdp.stop();
    }

    private void startStandIns() throws Exception {
        tv = new VestelTvStandIn(HOST, NAME, "1.0").start();
        ssdp = new SsdpResponderStandIn(HOST, tv.location()).start();
    }

    private SwitchCompat drawerConnectSwitch() {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        return (SwitchCompat) navigationView.getMenu().findItem(R.id.connectSwitch).getActionView();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean payloadSent(String request) {
        return tv.received(request);
    }

    @Test
    public void drawerSwitchListsStandInAndTapConnectsVestel() throws Exception {
        startStandIns();
        startApp();
        drawerConnectSwitch().performClick();
        idle();
        assertEquals(R.id.connectFragment, nav().getCurrentDestination().getId());

        ListView list = (ListView) view(R.id.connect_devices_list);
        waitFor("stand-in listed", () -> list.getAdapter().getCount() == 1, 8000);
        assertEquals(NAME, list.getAdapter().getItem(0).toString());

        shadowOf(list).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> messages = new CopyOnWriteArrayList<>();
        ((TextView) dialog.findViewById(R.id.txt_connection_status_message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { messages.add(s.toString()); }
        });
        waitFor("chooser after connect", () -> nav().getCurrentDestination().getId() == R.id.chooseRemoteFragment, 8000);
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.switch_tv_adapter)));
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.connection_succeeded)));
        assertTrue(drawerConnectSwitch().isChecked());

        RecyclerView carousel = (RecyclerView) view(R.id.recyclerView);
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        assertEquals(R.id.remoteFragment, nav().getCurrentDestination().getId());
        assertEquals(activity.getString(R.string.connected) + " | " + NAME,
                ((TextView) view(R.id.txt_connection_status_line)).getText().toString());

        ImageView image = (ImageView) view(R.id.remote_image_view);
        waitFor("remote picture", () -> image.getDrawable() != null && image.getWidth() > 0, 8000);
        idle();
        float x = 40f * image.getWidth() / 200, y = 292f * image.getHeight() / 545;
        long now = SystemClock.uptimeMillis();
        view(R.id.remote_buttons_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor("VOLUME_UP posted", () -> payloadSent("POST /apps/vr/remote <?xml version=\"1.0\" ?><remote><key code=\"1016\"/></remote>"), 5000);
    }
}
