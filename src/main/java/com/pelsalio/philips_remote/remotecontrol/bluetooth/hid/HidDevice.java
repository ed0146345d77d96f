/*
 * Registers the app with the Android Bluetooth HID Device profile using HidDescriptor's report
 * map, keeps one host connection, and sends input reports to that host. When the app is already
 * registered, connect() connects at once. Otherwise it calls register() and sets the connecting
 * flag, and onAppStatusChanged makes the pending connection once registration is confirmed.
 * onConnectionStateChanged updates the flags, records the host in both DeviceStorage lists and
 * reports the outcome to the callback given to connect(). Every send method returns false unless
 * the device is connected and BLUETOOTH_CONNECT is granted.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth.hid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.pelsalio.philips_remote.ICallback;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothReportHelper;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.DeviceStorage;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

public class HidDevice extends BluetoothHidDevice.Callback {
    private static final String TAG = HidDevice.class.getSimpleName();

    /**
     * These three strings make up the SDP record built in createSDP.
     */
    private static final String NAME = "BLE Remote Control";
    private static final String PROVIDER = "Remote Provider";
    private static final String DESCRIPTION = "Remote Control with Mouse and Keyboard";

    private final Context context;
    private final BluetoothHidDevice service;
    private final BluetoothHandler bluetooth;
    private final DeviceStorage devices;
    private final DeviceStorage connectedDevices;

    /**
     * The host that reports go to. connect sets it, and it is replaced by whichever host actually
     * connects.
     */
    private BluetoothDevice device;
    /**
     * Replaced on each connect call. It gets onSuccess on connection and onFailure on
     * disconnection.
     */
    private ICallback connectionCallback;

    /**
     * Set only from onAppStatusChanged, not from register(), because registration finishes
     * asynchronously.
     */
    private boolean registered;
    private boolean connected;
    /**
     * True from a connect request until the next connected or disconnected state arrives, or until
     * disconnect() is called.
     */
    private boolean connecting;

    public HidDevice(BluetoothHidDevice service, BluetoothHandler bluetooth, Context context, DeviceStorage devices, DeviceStorage connectedDevices) {
        this.service = service;
        this.context = context;
        this.bluetooth = bluetooth;
        this.devices = devices;
        this.connectedDevices = connectedDevices;
    }


    /**
     * The arguments are name, description, provider, the subclass byte and the full report
     * descriptor, which declares report IDs 1 to 3.
     */
    private BluetoothHidDeviceAppSdpSettings createSDP() {
        return new BluetoothHidDeviceAppSdpSettings(
                NAME,
                DESCRIPTION,
                PROVIDER,
                (byte) 0x00,
                HidDescriptor.DESCRIPTOR_DATA
        );
    }

    @SuppressLint("MissingPermission")
    public void register() {
        if (!registered) {
            if (context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                // Callbacks to this object run on the main executor. Both QoS settings are null.
                service.registerApp(
                        this.createSDP(),
                        null,
                        null,
                        this.context.getMainExecutor(),
                        this
                );
            }
        } else {
            Log.d(TAG, "The Device is already registered!");
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onAppStatusChanged(BluetoothDevice pluggedDevice, boolean registered) {
        this.registered = registered;

        // Finishes a connection that connect() left pending because the app was not yet
        // registered.
        if (registered && connecting && service != null && device != null && context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            service.connect(device);
        }

        Log.d(TAG, "The hid device is now " + (registered ? "registered" : "NOT registered" ));
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnectionStateChanged(BluetoothDevice device, int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                if (connectionCallback != null) connectionCallback.onSuccess();
                connecting = false;
                connected = true;

                // Reports go to the host that connected, also when it connected by itself or
                // was not the one requested.
                this.device = device;

                //Store device if it's new
                final String address = device.getAddress();
                // The host is added to storage only the first time, but its last-connected time is
                // updated and saved on every connection.
                if (!devices.hasDevice(address)) {
                    devices.addDevice(new HostDevice(address, device.getName()));
                }
                devices.getDevice(address).setLastConnected(System.currentTimeMillis());
                devices.save();

                if (!connectedDevices.hasDevice(address)) {
                    // The same HostDevice instance from devices is shared with connectedDevices.
                    connectedDevices.addDevice(devices.getDevice(address));
                }

                //Device connected
                Log.d(TAG, "HID Host connected.");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                if (connectionCallback != null) connectionCallback.onFailure();
                connecting = false;
                connected = false;
                //Device disconnected
                Log.d(TAG, "HID Host disconnected.");
                break;
            default:
                // Intermediate states such as connecting or disconnecting change no flags here.
                super.onConnectionStateChanged(device, state);
                break;
        }
    }

    /**
     * Connects to the given host, registering the app first if needed.
     */
    @SuppressLint("MissingPermission")
    public void connect(HostDevice hostDevice, ICallback connectionCallback) {
        if (bluetooth.reInitRequired()) return;

        bluetooth.disconnect();

        this.connectionCallback = connectionCallback;

        // Only this path calls service.connect directly. The connecting flag is set even if the
        // permission check skips the call.
        if (registered && !connected && !connecting) {
            this.device = bluetooth.fromHostDevice(hostDevice);
            if (context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                service.connect(this.device);
            }
            connecting = true;
            return;
        }

        // register() returns before registration is confirmed, so the connection is left to
        // onAppStatusChanged, which checks connecting and device.
        if (!registered) {
            register();
            this.device = bluetooth.fromHostDevice(hostDevice);
            connecting = true;
        } else {
            Log.e(TAG, "Cannot connect to host whilst connecting or being connected and must be registered");
            connectionCallback.onFailure();
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // Only a fully established connection is disconnected. In every case connecting is cleared
        // afterwards, which cancels a connection still waiting for registration.
        if (registered && connected && !connecting && context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.d(TAG,"Disconnecting!");
            service.disconnect(this.device);
        } else {
            Log.d(TAG, "Cannot disconnect from host while connecting or not being connected.");
        }
        connecting = false;
    }

    @SuppressLint("MissingPermission")
    public boolean sendReport(byte[] report, HidDescriptor.DescriptorType type) {
        if (service != null && connected && context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            // Remote-control reports are followed by an all-zero report. Because &&
            // short-circuits, that key-up is sent only if the first report succeeds.
            if (HidDescriptor.DescriptorType.ID_REMOTE_CONTROL.equals(type)) { //Send KeyUp for RemoteControl
                return service.sendReport(device, type.getValue(), report) && sendKeyUp(type);
            } else {
                return service.sendReport(device, type.getValue(), report);
            }
        }
        return false;
    }

    /**
     * Both results are stored before they are combined, so the key-up is sent even when the
     * key-down fails.
     */
    public boolean sendReport(final int modifier, final int keyCode, final HidDescriptor.DescriptorType type) {
        final boolean keyDown = sendKeyDown(modifier, keyCode, type);
        final boolean keyUp = sendKeyUp(type);
        return keyDown && keyUp;
    }

    @SuppressLint("MissingPermission")
    public boolean sendKeyDown(final int modifier, final int keyCode, final HidDescriptor.DescriptorType type) {
        if (service != null && connected && context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            return service.sendReport(device, type.getValue(), BluetoothReportHelper.getReport(modifier, keyCode, type));
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public boolean sendKeyUp(final HidDescriptor.DescriptorType type) {
        if (service != null && connected && context != null && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            // Modifier 0 with key code 0 builds a report with nothing pressed, which releases the
            // previous key.
            return service.sendReport(device, type.getValue(), BluetoothReportHelper.getReport(0, 0x00, type));
        }
        return false;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
