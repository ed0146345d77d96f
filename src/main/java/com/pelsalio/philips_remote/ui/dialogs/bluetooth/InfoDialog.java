package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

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

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
