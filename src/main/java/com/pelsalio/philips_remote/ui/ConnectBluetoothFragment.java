/*
 * Runs the Bluetooth host setup screen, showing one of three sub-layouts (not supported, enable
 * Bluetooth, or device list with a scan button) based on the BluetoothHandler taken from the
 * Orchestrator's Controller. Saved hosts, plus the controller's own known host, fill a list whose
 * rows call connect or info. The scan button opens AddDialog, and a device added there is
 * connected at once through the same doConnect path. doConnect opens the progress dialog and hands
 * the connection to BluetoothHandler with a callback that reports success or failure in that
 * dialog. Enabling Bluetooth uses two launchers: a permission request on Android 12 and later,
 * then the system enable prompt.
 */
package com.pelsalio.philips_remote.ui;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.ICallback;
import com.pelsalio.philips_remote.IListenerAddedHidDevice;
import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.adapters.BluetoothDeviceListAdapter;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.DeviceStorage;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;
import com.pelsalio.philips_remote.ui.dialogs.bluetooth.AddDialog;
import com.pelsalio.philips_remote.ui.dialogs.bluetooth.DialogConnectionBluetoothProgress;
import com.pelsalio.philips_remote.ui.dialogs.bluetooth.InfoDialog;
import com.pelsalio.philips_remote.ui.dialogs.bluetooth.RequiredPermissionDialog;

import java.util.ArrayList;
import java.util.List;

/*
 * Fragment for setting up the bluetooth devices.
 */
public class ConnectBluetoothFragment extends Fragment {

    private static final String TAG = ConnectBluetoothFragment.class.getSimpleName();

    private NavController navController;

    // Launchers
    private ActivityResultLauncher<String> requestBluetooth;
    /**
     * Opens the system enable-Bluetooth prompt; what happens after it closes is set by the lambda
     * registered in onCreate.
     */
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;

    /**
     * Set in onAttach only while still null, then replaced in onViewCreated; the callbacks and
     * dialogs below read it.
     */
    private Context context;
    private BluetoothHandler bluetooth;
    private Controller remoteControl;
    private Orchestrator orchestrator;

    // Sub fragments
    private View subFragEnableBluetooth;
    private View subFragAddBleDevice;
    private View subFragNotSupportedBluetooth;

    // bluetooth adapter
    private BluetoothDeviceListAdapter adapter;

    // Bluetooth connection progress dialog
    private DialogConnectionBluetoothProgress connectionProgressDialog;

    // Callback to display success or failure
    private ICallback connectionDialogMessageCallback;

    // Connects to a newly added HID host
    private IListenerAddedHidDevice addedHidDeviceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called before the fragment is created; registering later, for example in a click
        // handler, throws IllegalStateException. The permission result arrives in checkPermission
        // as a boolean.
        requestBluetooth = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::checkPermission);

        // The result code is not read: once the prompt closes, the handler is re-initialized and
        // the device list layout is shown.
        enableBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Re-init and display
                    bluetooth.reInit();
                    displayScanForDevicesLayout();
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_bluetooth, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.orchestrator = (Orchestrator) context;
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireContext();
        FragmentActivity activity = requireActivity();

        // The bluetooth field must be set here first, because the progress dialog, the device list
        // and configLayout all read it.
        remoteControl = orchestrator.getRemoteControl();

        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        bluetooth = remoteControl.getBluetooth();

        subFragEnableBluetooth = view.findViewById(R.id.subfrag_enable_bluetooth);
        subFragAddBleDevice = view.findViewById(R.id.subfrag_add_ble_device);
        subFragNotSupportedBluetooth = view.findViewById(R.id.subfrag_not_supported_bluetooth);

        // One progress dialog per view is shared by every connection attempt; the callback built
        // next only drives this instance, so it has to exist first.
        connectionProgressDialog = new DialogConnectionBluetoothProgress(activity, bluetooth, navController);
        connectionDialogMessageCallback = getConnectionDialogMessageCallback();

        // Built once so every AddDialog opened from the scan button gets the same listener.
        addedHidDeviceListener = getAddedHidDeviceListener();

        Button scanButton = view.findViewById(R.id.scan_bluetooth);
        scanButton.setOnClickListener(v -> add());
        // The list is built before configLayout picks the visible sub-layout, so it exists even
        // while hidden.
        configDevicesListLayout(view);

        configLayout(view);
    }

    @NonNull
    private ICallback getConnectionDialogMessageCallback() {
        return new ICallback() {
            @Override
            public void onSuccess() {
                // On success the message is set first and the dialog is finished afterwards; on
                // failure the dialog is stopped first and the failure text is set last.
                connectionProgressDialog.updateMessage(context.getResources().getString(R.string.connection_succeeded));
                connectionProgressDialog.finish();
            }

            @Override
            public void onFailure() {
                connectionProgressDialog.stop();
                connectionProgressDialog.updateMessage(context.getResources().getString(R.string.failed_to_connect));
            }
        };
    }

    private void configDevicesListLayout(View view) {
        // get list of bluetooth devices
        DeviceStorage devicesStorage = bluetooth.getDevicesStorage();
        List<HostDevice> devices;
        // A null storage is handled by starting from an empty list; the hasDevice check below then
        // treats the controller's host as not stored.
        if (devicesStorage != null) {
            devices = devicesStorage.getDevicesList();
        } else {
            // no storage available, start with an empty list
            devices = new ArrayList<>();
        }

        // add the controller's own host if it is known but not stored yet
        String macAddress = remoteControl.getMacAddress();
        // The controller's host is added only when both its MAC address and friendly name are
        // non-empty and storage does not already hold that MAC, so it does not appear twice.
        if (!TextUtils.isEmpty(macAddress)) {
            String deviceName = remoteControl.getFriendlyName();
            if (!TextUtils.isEmpty(deviceName)) {
                if (devicesStorage == null || !devicesStorage.hasDevice(macAddress)) {
                    devices.add(new HostDevice(remoteControl.getMacAddress(), remoteControl.getFriendlyName()));
                }
            }
        }

        // Set device list adapter
        adapter = new BluetoothDeviceListAdapter(devices);

        // Connect listener
        adapter.setConnectListener(this::connect);
        // Info listener
        adapter.setInfoListener(this::info);

        RecyclerView recycler = view.findViewById(R.id.connect_select_items);
        recycler.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
    }

    private void configLayout(View view) {
        // Order matters: a phone without Bluetooth HID support reports it as disabled too, so
        // support is checked before the enable prompt.
        boolean isSupported = bluetooth.isSupported();
        if (!isSupported) {
            displayNotSupportedLayout();
            return;
        }

        boolean isEnabled = bluetooth.isEnabled();
        if (!isEnabled) {
            displayEnableBluetoothLayout(view, bluetooth);
            return;
        }

        // A host still connected when this screen opens is disconnected, and then the device list
        // is shown.
        boolean isConnected = bluetooth.isConnected();
        if (isConnected) {
            Log.d(TAG, "bluetooth is connected, disconnecting it.");
            bluetooth.disconnect();
            displayScanForDevicesLayout();
            return;
        }

        displayScanForDevicesLayout();
    }

    private void displayEnableBluetoothLayout(View view, BluetoothHandler bluetooth) {
        subFragEnableBluetooth.setVisibility(View.VISIBLE);
        subFragAddBleDevice.setVisibility(View.GONE);
        subFragNotSupportedBluetooth.setVisibility(View.GONE);
        TextView refreshFrag = view.findViewById(R.id.refresh_bluetooth_frag);
        Button enableButton = view.findViewById(R.id.enable_bluetooth);
        // The enable button and the refresh text run the same check, so tapping refresh after
        // Bluetooth was switched on elsewhere goes straight to the device list.
        enableButton.setOnClickListener(v -> doEnableBluetooth(bluetooth));
        refreshFrag.setOnClickListener(v -> doEnableBluetooth(bluetooth));
    }

    private void doEnableBluetooth(BluetoothHandler bluetooth) {
        if (bluetooth.isEnabled()) {
            displayScanForDevicesLayout();
        } else {
            // From Android 12 (API S), BLUETOOTH_CONNECT is a runtime permission, so it is
            // requested first and checkPermission launches the enable prompt once it is granted.
            if (Utils.verifyMinApiVersion(Build.VERSION_CODES.S)) {
                requestBluetooth.launch(permission.BLUETOOTH_CONNECT);
            } else {
                // Old way would not normally request permissions, only normal hardware permissions, if any
                enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }
    }

    private void displayScanForDevicesLayout() {
        subFragEnableBluetooth.setVisibility(View.GONE);
        subFragAddBleDevice.setVisibility(View.VISIBLE);
        subFragNotSupportedBluetooth.setVisibility(View.GONE);
    }

    private void displayNotSupportedLayout() {
        subFragEnableBluetooth.setVisibility(View.GONE);
        subFragAddBleDevice.setVisibility(View.GONE);
        subFragNotSupportedBluetooth.setVisibility(View.VISIBLE);
    }

    // Info listener, display the info dialog
    public void info(HostDevice device) {
        InfoDialog dialog = new InfoDialog(bluetooth, device);
        // notifyDataSetChanged rebinds every row from the adapter's list once the dialog closes.
        dialog.setOnDismissListener(d -> adapter.notifyDataSetChanged());
        dialog.show(getParentFragmentManager(), null);
    }

    @NonNull
    private IListenerAddedHidDevice getAddedHidDeviceListener() {
        // Newly added hosts go straight into doConnect, skipping the log line that connect writes
        // for a list tap.
        return this::doConnect;
    }

    // Connect listener
    public void connect(HostDevice device) {
        Log.d(TAG, "Connecting to host: " + device.getName());
        doConnect(device);
    }

    private void doConnect(HostDevice device) {
        // The message is set and the dialog started before bluetooth.connect is called; the
        // callback passed there then moves the dialog to success or failure.
        connectionProgressDialog.updateMessage(context.getResources().getString(R.string.trying_to_connect_to) + " " + device.getName());
        connectionProgressDialog.start();
        bluetooth.connect(device, connectionDialogMessageCallback);
    }

    // Add a bluetooth device
    private void add() {
        AddDialog dialog = new AddDialog(bluetooth, context);
        // The list is refreshed when the dialog closes, and a device added in it goes to the
        // listener, which connects it right away.
        dialog.setOnDismissListener(d -> adapter.notifyDataSetChanged());
        dialog.setOnAddListener(addedHidDeviceListener);
        dialog.show(getParentFragmentManager(), null);
    }

    public void checkPermission(boolean isGranted) {
        if (isGranted) {
            // If Bluetooth is already on when permission is granted, nothing else happens here and
            // the current layout stays.
            if (!bluetooth.isEnabled()) {
                enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        } else {
            Log.e(TAG, "Permissions are missing for some reason... ask again.");

            // A denied permission opens RequiredPermissionDialog each time, and the enable prompt
            // is not launched.
            RequiredPermissionDialog dialog = new RequiredPermissionDialog(context, remoteControl, navController);
            dialog.show(getParentFragmentManager(), null);
        }
    }
}
