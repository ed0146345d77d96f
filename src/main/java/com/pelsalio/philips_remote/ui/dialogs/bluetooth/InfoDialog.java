/*
 * Shows one stored host in an alert dialog built from the dialog_info layout: its name, address
 * and last connection time. Remove deletes the host from the handler's device storage, and Close
 * only closes. Dismissal in either case goes to an optional listener.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A stored host's name, address and last connection, with Remove.
 */
public class InfoDialog extends DialogFragment {
    private final BluetoothHandler bluetooth;
    private final HostDevice device;
    private DialogInterface.OnDismissListener onDismissListener;

    public InfoDialog(BluetoothHandler bluetooth, HostDevice device) {
        this.bluetooth = bluetooth;
        this.device = device;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null parent is passed because the AlertDialog gives the view its own container through
        // setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);
        ((TextView) view.findViewById(R.id.info_name)).setText(device.getName());
        ((TextView) view.findViewById(R.id.info_address)).setText(getString(R.string.info_address, device.getAddress()));
        // Same text as the list row: "never" for -1, else the date
        String last = device.getLastConnected() == -1 ? getString(R.string.connect_select_item_never)
                : new SimpleDateFormat(getString(R.string.connect_select_item_last_format), Locale.US).format(new Date(device.getLastConnected()));
        ((TextView) view.findViewById(R.id.info_last)).setText(getString(R.string.connect_select_item_last, last));

        // AlertDialog closes itself after either button, so onDismiss runs after Remove as well as
        // after Close.
        return new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setNegativeButton(R.string.remove, (dialog, which) -> bluetooth.getDevicesStorage().removeDevice(device))
                .setPositiveButton(R.string.close, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
