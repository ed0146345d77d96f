/*
 * Lets the phone act as a Bluetooth HID device for a stored host. configure fetches the adapter
 * and asks for the HID_DEVICE profile proxy, which arrives later on a callback; only then does a
 * HidDevice exist. Until then, connect fails, reports return false, and the state queries return
 * false or an empty name. The two DeviceStorage instances, one for known hosts and one for
 * connected hosts, are created once and handed to the HidDevice, which also reads the known hosts
 * for getCurrentDeviceName.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.pelsalio.philips_remote.ICallback;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDevice;

/**
 * The phone as a Bluetooth HID device (mouse, keyboard, consumer keys). configure gets the
 * adapter and the HID_DEVICE profile proxy; the HidDevice made from it does the work.
 */
public class BluetoothHandler {
    private static final String TAG = BluetoothHandler.class.getSimpleName();
    private static final String DEVICES_KEY = "ble_devices";
    private static final String CONNECTED_DEVICES_KEY = "ble_connected_devices";

    private Activity activity;
    private Context context;
    private BluetoothAdapter adapter;
    private HidDevice hidDevice;
    private DeviceStorage devicesStorage;
    private DeviceStorage connectedDevicesStorage;

    public void configure(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // The storages are made on the first call only, so later calls reuse the instances the
        // HidDevice already holds.
        if (devicesStorage == null) {
            devicesStorage = new DeviceStorage(context, DEVICES_KEY);
            connectedDevicesStorage = new DeviceStorage(context, CONNECTED_DEVICES_KEY);
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        // With no adapter, or when the API 28 (P) check fails, no proxy is requested and hidDevice
        // stays null.
        if (adapter == null || !Utils.verifyMinApiVersion(Build.VERSION_CODES.P)) {
            Log.w(TAG, "Bluetooth HID device is not supported.");
            return;
        }
        // The proxy arrives asynchronously, so hidDevice is still null when configure returns for
        // the first time.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HID_DEVICE) {
                    // configure runs again on each visit to the mouse page and after the permission
                    // is granted: the HidDevice made first keeps its registration and connection.
                    if (hidDevice == null) {
                        hidDevice = new HidDevice((BluetoothHidDevice) proxy, BluetoothHandler.this, context,
                                devicesStorage, connectedDevicesStorage);
                    }
                    // register runs on every proxy connection, including for a reused HidDevice.
                    hidDevice.register();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HID_DEVICE) {
                    // Dropping it makes reInitRequired true and makes sends return false until
                    // configure runs again.
                    hidDevice = null;
                }
            }
        }, BluetoothProfile.HID_DEVICE);
    }

    public boolean isSupported() {
        return adapter != null && Utils.verifyMinApiVersion(Build.VERSION_CODES.P);
    }

    @SuppressLint("MissingPermission")
    public boolean isEnabled() {
        if (adapter == null) {
            return false;
        }
        // From API 31 (S) on, without BLUETOOTH_CONNECT it returns false instead of querying the
        // adapter.
        if (Utils.verifyMinApiVersion(Build.VERSION_CODES.S)
                && !Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }
        return adapter.isEnabled();
    }

    public boolean isConnected() {
        return hidDevice != null && hidDevice.isConnected();
    }

    public boolean isConnecting() {
        return hidDevice != null && hidDevice.isConnecting();
    }

    /**
     * The HID proxy is missing until Bluetooth is on and the profile service answered.
     */
    public boolean reInitRequired() {
        return hidDevice == null;
    }

    public void reInit() {
        configure(activity);
    }

    public void connect(HostDevice host, ICallback callback) {
        if (hidDevice == null) {
            Log.w(TAG, "No HID device yet: reinitialising.");
            // The proxy comes back asynchronously, so this attempt fails at once and the caller
            // has to connect again later.
            reInit();
            callback.onFailure();
            return;
        }
        hidDevice.connect(host, callback);
    }

    public void disconnect() {
        if (hidDevice != null) {
            hidDevice.disconnect();
        }
    }

    /**
     * Relative move: each axis is clamped to the report's -127..127.
     */
    public boolean sendMouseEvent(int x, int y) {
        // Example: x 300 and y -500 give the bytes 0x00, 127, -127. The first byte is always 0x00.
        byte[] report = {0x00, (byte) Math.max(-127, Math.min(127, x)), (byte) Math.max(-127, Math.min(127, y))};
        return sendBluetoothReport(report, HidDescriptor.DescriptorType.ID_MOUSE);
    }

    public boolean sendBluetoothReport(byte[] report, HidDescriptor.DescriptorType type) {
        // Returns false when there is no HidDevice; otherwise it returns HidDevice's own result.
        return hidDevice != null && hidDevice.sendReport(report, type);
    }

    public boolean sendBluetoothReport(int modifier, int keyCode, HidDescriptor.DescriptorType type) {
        return hidDevice != null && hidDevice.sendReport(modifier, keyCode, type);
    }

    @SuppressLint("MissingPermission")
    public String getCurrentDeviceName() {
        if (hidDevice == null || hidDevice.getDevice() == null) {
            return "";
        }
        HostDevice host = devicesStorage.getDevice(hidDevice.getDevice().getAddress());
        // A host that is not in devicesStorage is shown by its address.
        return host != null ? host.getName() : hidDevice.getDevice().getAddress();
    }

    public BluetoothDevice fromHostDevice(HostDevice host) {
        // Needs an adapter, so it only works after configure has found one.
        return adapter.getRemoteDevice(host.getAddress());
    }

    public DeviceStorage getDevicesStorage() {
        return devicesStorage;
    }
}
