/* Stand-in for the Bluetooth HID host (the TV or computer the phone pairs with as mouse and keyboard): a Robolectric shadow of BluetoothHidDevice that answers registerApp, connect and disconnect through the app's callback as a host would, and records each report it receives. */
package com.pelsalio.philips_remote.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Register with @Config(shadows = ShadowBluetoothHidDevice.class) and call install before the app
 * starts. Callbacks go through the executor the app registered with (the main executor: run the
 * main looper to deliver them).
 */
@Implements(value = BluetoothHidDevice.class, minSdk = Build.VERSION_CODES.P)
public class ShadowBluetoothHidDevice {

    /** One report as the host received it: its report id and a copy of its bytes. */
    public static class Report {
        public final int id;
        public final byte[] data;

        Report(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(id + ":");
            for (byte b : data) {
                text.append(String.format(" %02x", b));
            }
            return text.toString();
        }
    }

    /** Every report received while connected, in order. */
    public final List<Report> reports = new ArrayList<>();
    /** The addresses the app asked to connect to, in order. */
    public final List<String> connectRequests = new ArrayList<>();
    private Executor executor;
    private BluetoothHidDevice.Callback callback;
    private BluetoothDevice connected;

    /**
     * Makes BluetoothAdapter.getProfileProxy(ctx, listener, HID_DEVICE) hand the app a
     * BluetoothHidDevice backed by this host; returns the host.
     */
    public static ShadowBluetoothHidDevice install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothHidDevice proxy = ReflectionHelpers.callConstructor(BluetoothHidDevice.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(BluetoothAdapter.class, adapter));
        Shadows.shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy);
        return Shadow.extract(proxy);
    }

    /** The host the app is connected to, or null. */
    public BluetoothDevice getConnected() {
        return connected;
    }

    @Implementation
    protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings inQos,
                                  BluetoothHidDeviceAppQosSettings outQos, Executor executor,
                                  BluetoothHidDevice.Callback callback) {
        if (this.callback != null) {
            return false;
        }
        this.executor = executor;
        this.callback = callback;
        executor.execute(() -> callback.onAppStatusChanged(null, true));
        return true;
    }

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        if (callback == null) {
            return false;
        }
        connectRequests.add(device.getAddress());
        executor.execute(() -> {
            callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTING);
            connected = device;
            callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED);
        });
        return true;
    }

    /** The host connects to the registered app by itself, as a paired host may. */
    public void connectFromHost(BluetoothDevice device) {
        executor.execute(() -> {
            connected = device;
            callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED);
        });
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        if (callback == null || connected == null || !connected.equals(device)) {
            return false;
        }
        executor.execute(() -> {
            connected = null;
            callback.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED);
        });
        return true;
    }

    @Implementation
    protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
        if (connected == null || !connected.equals(device)) {
            return false;
        }
        reports.add(new Report(id, data.clone()));
        return true;
    }
}
