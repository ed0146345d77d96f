/*
 * Walks the user through adding a Bluetooth HID host as a series of steps, each a child fragment
 * placed in one container. showStep picks the first unmet condition: the connect permission on
 * Android 12 and later, then Bluetooth being on, and otherwise the manual form. The two result
 * launchers call showStep again on success, so the dialog moves forward by checking the conditions
 * again, with no step counter. The step field records which fragment is showing, and next acts on
 * its type. add normalizes the MAC, shows the already-added step for a duplicate, and otherwise
 * stores the host, dismisses and notifies the add listener.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.IListenerAddedHidDevice;
import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothDiscoverer;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.DeviceStorage;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

import java.util.Locale;

/**
 * Adds a HID host: permission, Bluetooth setting, manual name and MAC, already-added steps.
 * Each step is one of the Add*SubDialog fragments shown in the dialog's container; Next does the
 * step's action. The added host is stored and handed to the add listener, which connects.
 */
public class AddDialog extends DialogFragment {
    /**
     * Null after the no-argument constructor until onViewCreated takes the activity's handler.
     */
    private BluetoothHandler bluetooth;
    private Context context;
    private DialogInterface.OnDismissListener onDismissListener;
    private IListenerAddedHidDevice onAddListener;
    private ActivityResultLauncher<String> requestPermission;
    private ActivityResultLauncher<Intent> requestEnable;
    /**
     * The sub-dialog now in the container; next and both launcher callbacks decide or cast by its
     * type, so show must set it before any launch.
     */
    private Fragment step;
    private Button btnNext;

    /**
     * Used by the fragment manager when it rebuilds the dialog (the activity was recreated):
     * onViewCreated takes the activity's Bluetooth handler.
     */
    public AddDialog() {
    }

    public AddDialog(BluetoothHandler bluetooth, Context context) {
        this.bluetooth = bluetooth;
        this.context = context;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void setOnAddListener(IListenerAddedHidDevice listener) {
        this.onAddListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers must be registered before the fragment is created.
        requestPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // Only the permission step launches this request, so step is that type here and the
            // cast holds.
            if (granted) {
                // The HID profile could not register without the permission
                bluetooth.reInit();
                showStep();
            } else {
                ((AddRequestPermissionSubDialog) step).showError();
            }
        });
        requestEnable = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Re-initializes whatever the user chose in the system screen, then asks whether
            // Bluetooth is now on.
            bluetooth.reInit();
            if (bluetooth.isEnabled()) {
                showStep();
            } else {
                ((AddRequestSettingSubDialog) step).showError();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the no-argument constructor the handler comes from the hosting activity, which must
        // be an Orchestrator or the cast fails.
        if (bluetooth == null) {
            context = requireContext();
            bluetooth = ((Orchestrator) requireActivity()).getRemoteControl().getBluetooth();
        }
        btnNext = view.findViewById(R.id.add_dialog_next);
        btnNext.setOnClickListener(v -> next());
        view.findViewById(R.id.add_dialog_cancel).setOnClickListener(v -> dismiss());
        // Runs after btnNext is found, because show sets its label.
        showStep();
    }

    /**
     * Shows the first step still to do: the permission (Android 12 and later), Bluetooth on, then
     * the manual form.
     */
    private void showStep() {
        // The checks run in this order, so only one step is chosen: with both the permission
        // missing and Bluetooth off, the permission step shows first.
        if (Utils.verifyMinApiVersion(Build.VERSION_CODES.S)
                && !Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            show(new AddRequestPermissionSubDialog(), R.string.next);
        } else if (!bluetooth.isEnabled()) {
            show(new AddRequestSettingSubDialog(), R.string.next);
        } else {
            // Only the form step relabels Next as Add host.
            show(new AddManualSubDialog(context), R.string.add_host);
        }
    }

    private void show(Fragment subDialog, int nextText) {
        step = subDialog;
        btnNext.setText(nextText);
        // replace drops the previous step's fragment, so the container holds one step at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.add_dialog_container, subDialog).commit();
    }

    private void next() {
        if (step instanceof AddRequestPermissionSubDialog) {
            requestPermission.launch(Manifest.permission.BLUETOOTH_CONNECT);
        } else if (step instanceof AddRequestSettingSubDialog) {
            requestEnable.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else if (step instanceof AddManualSubDialog) {
            add((AddManualSubDialog) step);
        } else {
            dismiss();
        }
    }

    private void add(AddManualSubDialog manual) {
        // A failed form check keeps the dialog on the form.
        if (!manual.check()) {
            return;
        }
        BluetoothDiscoverer.DiscoveredDevice found = manual.createDevice();
        // BluetoothAdapter.getRemoteDevice takes only upper case digits split by ':'
        String mac = found.mac.toUpperCase(Locale.US).replace('-', ':');
        // Duplicates are checked on the normalized text, so "aa-bb-cc-dd-ee-ff" and
        // "AA:BB:CC:DD:EE:FF" count as the same host.
        DeviceStorage storage = bluetooth.getDevicesStorage();
        if (storage.hasDevice(mac)) {
            show(new AddAlreadySubDialog(), R.string.close);
            return;
        }
        HostDevice host = new HostDevice(mac, found.name);
        // The host is stored before the listener is told about it.
        storage.addDevice(host);
        dismiss();
        if (onAddListener != null) {
            onAddListener.onAdded(host);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Forwards the dismissal to the optional listener from setOnDismissListener.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
