/*
 * Drives the phone as a Bluetooth HID mouse, keyboard and remote against a shadowed HID service
 * that records connect requests, the connected host and each report sent. Before each test, setUp
 * takes the application and its Bluetooth adapter and installs that recorder, while the config
 * fixes the screen size. The tests walk from the choose screen through the permission and redirect
 * dialogs to the connect screen, keep hosts in DeviceStorage under "ble_devices", and compare
 * reports as strings of a report id followed by bytes. openConnectScreen and
 * openConnectedMousePage build the shared starting states. click and touch idle the main looper
 * after each event, so handlers have run before any assert.
 */
package com.pelsalio.philips_remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsalio.philips_remote.AppTestBase;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.devices.ShadowBluetoothHidDevice;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.DeviceStorage;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The phone as a Bluetooth mouse and keyboard, from the choose screen, with the HID host
 * stand-in.
 */
@Config(shadows = ShadowBluetoothHidDevice.class, qualifiers = "w411dp-h891dp")
public class BluetoothHidTest extends AppTestBase {
    /**
     * One address is used for storing, connecting and looking up the host.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * This records connectRequests and reports, exposes getConnected(), and can start a connection
     * from the host side with connectFromHost.
     */
    private ShadowBluetoothHidDevice host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests switch this adapter on and off through its Robolectric shadow to reach the enable
        // and add-device states.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        host = ShadowBluetoothHidDevice.install(app);
    }

    @Test
    public void mouseKeyboardAsksPermissionFirstAndLeadsToConnectScreenAskingToEnable() {
        // Bluetooth starts off, so the connect screen later shows its enable section.
        shadowOf(adapter).setEnabled(false);
        startApp();
        click(activity.findViewById(R.id.layout_btn_use_mouse_keyboard));
        // The screen has not changed yet, because the permission dialog comes before any
        // navigation.
        assertEquals(R.id.chooseRemoteFragment, destination());
        Dialog permission = ShadowDialog.getLatestDialog();

        // The permission is granted before Next, so the click can go on to the mouse/keyboard
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(permission.findViewById(R.id.btn_next));
        assertEquals(R.id.mouseKeyboardFragment, destination());
        // The latest dialog is now the redirect shown on that screen, and its Yes leads to the
        // connect screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.redirect_yes));
        assertEquals(R.id.connectBluetoothFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subfrag_enable_bluetooth).getVisibility());

        click(activity.findViewById(R.id.enable_bluetooth));
        // The enable button starts ACTION_REQUEST_ENABLE for a result; the test switches the
        // adapter on and sends back RESULT_OK as the system would.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subfrag_add_ble_device).getVisibility());
    }

    @Test
    public void addingAHostChecksTheMacStoresItAndConnectsWithProgress() {
        openConnectScreen();
        click(activity.findViewById(R.id.scan_bluetooth));
        Dialog add = ShadowDialog.getLatestDialog();
        TextInputLayout name = add.findViewById(R.id.add_manual_name);
        TextInputLayout mac = add.findViewById(R.id.add_manual_mac);
        name.getEditText().setText("TV");
        // "GG" is not hexadecimal, so the address check fails, only the MAC field shows an error,
        // and the dialog stays open.
        mac.getEditText().setText("00:11:22:33:44:GG");
        click(add.findViewById(R.id.add_dialog_next));
        assertEquals(app.getString(R.string.please_enter_valid_mac), String.valueOf(mac.getError()));
        assertNull(name.getError());
        assertTrue(add.isShowing());

        mac.getEditText().setText(MAC);
        click(add.findViewById(R.id.add_dialog_next));
        // A valid address gives exactly one connect request, for that address.
        assertEquals(List.of(MAC), host.connectRequests);
        TextView progressButton = ShadowDialog.getLatestDialog().findViewById(R.id.btn_connection_progress);
        assertEquals(app.getString(R.string.continue_dialog), progressButton.getText().toString());
        HostDevice stored = new DeviceStorage(app, "ble_devices").getDevice(MAC);
        assertEquals("TV", stored.getName());
        // Storing the host also records a positive last-connected time.
        assertTrue(stored.getLastConnected() > 0);

        click(progressButton);
        assertEquals(R.id.mouseKeyboardFragment, destination());
        assertEquals("Connected | TV", text(R.id.txt_connection_status_line));
    }

    @Test
    public void listShowsHostAndLastConnectionAndInfoRemovesIt() {
        // The deprecated Date constructor takes the year minus 1900 and a month counted from zero,
        // in the default time zone.
        long when = new Date(2026 - 1900, 11, 17, 10, 30).getTime();
        storeHost(when);
        openConnectScreen();
        RecyclerView list = activity.findViewById(R.id.connect_select_items);
        View row = list.getChildAt(0);
        // The expected text is formatted from the same instant in the same default time zone, so
        // it matches wherever the test runs.
        String last = "Last connected: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(when));
        assertEquals("TV", ((TextView) row.findViewById(R.id.connect_select_list_item_name)).getText().toString());
        assertEquals(last, ((TextView) row.findViewById(R.id.connect_select_list_item_last)).getText().toString());

        click(row.findViewById(R.id.connect_select_list_item_settings));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Address: " + MAC, ((TextView) info.findViewById(R.id.info_address)).getText().toString());
        assertEquals(last, ((TextView) info.findViewById(R.id.info_last)).getText().toString());
        // The negative button removes the host from both the list and storage.
        click(info.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(new DeviceStorage(app, "ble_devices").getDevice(MAC));
    }

    @Test
    public void mousePadDragSendsRelativeMovesAndTapALeftClick() {
        openConnectedMousePage();
        View pad = activity.findViewById(R.id.mouse_layout);
        long down = SystemClock.uptimeMillis();
        // A drag of 100 px right and 100 px down from the centre.
        touch(pad, MotionEvent.ACTION_DOWN, down, pad.getWidth() / 2f, pad.getHeight() / 2f);
        touch(pad, MotionEvent.ACTION_MOVE, down, pad.getWidth() / 2f + 100, pad.getHeight() / 2f + 100);
        ShadowBluetoothHidDevice.Report move = host.reports.get(0);
        assertEquals(3, move.id);
        // Report id 3, with the first byte zero and both following bytes positive, matching the
        // down-right move.
        assertTrue(move.toString(), move.data[0] == 0 && move.data[1] > 0 && move.data[2] > 0);
        touch(pad, MotionEvent.ACTION_UP, down, pad.getWidth() / 2f + 100, pad.getHeight() / 2f + 100);
        // An idle second lets any delayed work from the drag finish before the reports are
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        host.reports.clear();
        down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, down, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap with no movement gives a report with first byte 01, then an all-zero report that
        // releases it.
        assertEquals("[3: 01 00 00, 3: 00 00 00]", host.reports.toString());
    }

    @Test
    public void joystickSendsMovesWhileHeld() {
        openConnectedMousePage();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The second tab's page needs a layout pass before the joystick has its size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View stick = activity.findViewById(R.id.joystickView);
        long down = SystemClock.uptimeMillis();
        // Holding at the right edge, halfway down, asks for movement to the right only.
        touch(stick, MotionEvent.ACTION_DOWN, down, stick.getWidth() - 1, stick.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<ShadowBluetoothHidDevice.Report> held = new ArrayList<>(host.reports);
        // At least five reports in 100 ms of looper time shows the reports repeat while the stick
        // is held.
        assertTrue(held.toString(), held.size() >= 5);
        for (ShadowBluetoothHidDevice.Report r : held) {
            assertTrue(r.toString(), r.id == 3 && r.data[0] == 0 && r.data[1] > 0 && r.data[2] == 0);
        }
        touch(stick, MotionEvent.ACTION_UP, down, stick.getWidth() - 1, stick.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No report arrives after the release, so the count stays as it was while held.
        assertEquals(held.size(), host.reports.size());
    }

    @Test
    public void typingSendsKeyboardReportsEachFollowedByKeyUp() {
        openConnectedMousePage();
        EditText keyboard = activity.findViewById(R.id.keyboard_control);
        keyboard.append("a");
        keyboard.append("B");
        // typed between them: the inserted character goes, not the last one
        keyboard.getText().insert(1, "c");
        // Each character sends one report followed by "1: 00 00"; the third pair belongs to "c",
        // inserted at index 1, rather than to "B", the last character.
        assertEquals("[1: 00 04, 1: 00 00, 1: 02 05, 1: 00 00, 1: 00 06, 1: 00 00]", host.reports.toString());
    }

    @Test
    public void dpadSendsConsumerReports() {
        openConnectedMousePage();
        click(activity.findViewById(R.id.dpad_up_btn));
        click(activity.findViewById(R.id.dpad_home_btn));
        click(activity.findViewById(R.id.dpad_left_btn));
        click(activity.findViewById(R.id.dpad_right_btn));
        // consumer usages: menu up 0x42, AC home 0x223, menu left 0x44, menu right 0x45
        assertEquals("[2: 42 00, 2: 00 00, 2: 23 02, 2: 00 00, 2: 44 00, 2: 00 00, 2: 45 00, 2: 00 00]",
                host.reports.toString());
    }

    @Test
    public void aHostThatConnectsByItselfIsStoredAndGetsTheReports() {
        openConnectScreen();
        // Here the host starts the connection with no request from the app; idle() delivers the
        // callback.
        host.connectFromHost(adapter.getRemoteDevice(MAC));
        idle();
        assertTrue(activity.getRemoteControl().isBLEControlConnected());
        assertEquals(MAC, new DeviceStorage(app, "ble_devices").getDevice(MAC).getAddress());

        // The page is reached by direct navigation, since no progress dialog is shown for a
        // connection the host started.
        nav().navigate(R.id.mouseKeyboardFragment);
        idle();
        click(activity.findViewById(R.id.dpad_up_btn));
        assertEquals("[2: 42 00, 2: 00 00]", host.reports.toString());
    }

    @Test
    public void permissionAndAddDialogsWorkAfterTheActivityIsRecreated() {
        shadowOf(adapter).setEnabled(true);
        startApp();
        click(activity.findViewById(R.id.layout_btn_use_mouse_keyboard));
        // The activity is recreated while the permission dialog is open; the dialog found next
        // still has to work.
        recreate();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_next));
        assertEquals(R.id.mouseKeyboardFragment, destination());

        click(ShadowDialog.getLatestDialog().findViewById(R.id.redirect_yes));
        click(activity.findViewById(R.id.scan_bluetooth));
        // The activity is recreated while the add dialog is open; the name and MAC typed
        // afterwards still have to be stored.
        recreate();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextInputLayout) add.findViewById(R.id.add_manual_name)).getEditText().setText("TV");
        ((TextInputLayout) add.findViewById(R.id.add_manual_mac)).getEditText().setText(MAC);
        click(add.findViewById(R.id.add_dialog_next));
        assertEquals("TV", new DeviceStorage(app, "ble_devices").getDevice(MAC).getName());
    }

    @Test
    public void switchDisconnects() {
        openConnectedMousePage();
        click(activity.findViewById(R.id.switch_connect_remote));
        // After the switch is pressed no host stays connected, the status line says not connected,
        // and a D-pad press sends nothing.
        assertNull(host.getConnected());
        assertEquals(app.getString(R.string.you_are_not_connected), text(R.id.txt_connection_status_line));
        click(activity.findViewById(R.id.dpad_up_btn));
        assertEquals(0, host.reports.size());
    }

    private void storeHost(long lastConnected) {
        HostDevice tv = new HostDevice(MAC, "TV");
        tv.setLastConnected(lastConnected);
        new DeviceStorage(app, "ble_devices").addDevice(tv);
    }

    /** With the permission granted and Bluetooth on: choose screen, mouse/keyboard, the redirect's Yes. */
    private void openConnectScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        startApp();
        click(activity.findViewById(R.id.layout_btn_use_mouse_keyboard));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.redirect_yes));
        assertEquals(R.id.connectBluetoothFragment, destination());
    }

    /** The stored host tapped in the list, then Continue on the progress dialog. */
    private void openConnectedMousePage() {
        // A stored host is needed, so the connect list has a first row to tap.
        storeHost(-1);
        openConnectScreen();
        click(((RecyclerView) activity.findViewById(R.id.connect_select_items)).getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_connection_progress));
        assertEquals(R.id.mouseKeyboardFragment, destination());
        // Connected with no reports yet, so later asserts count reports from the first one.
        assertTrue(host.getConnected() != null && host.reports.isEmpty());
    }

    private int destination() {
        return nav().getCurrentDestination().getId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // The down time is kept from the gesture's start while the event time is now; recycle()
        // hands the event back to the pool once dispatch returns.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
