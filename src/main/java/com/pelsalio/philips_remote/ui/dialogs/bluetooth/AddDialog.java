package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelsalio.philips_remote.IListenerAddedHidDevice;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;

/**
 * Adds a HID host: permission, Bluetooth setting, manual name and MAC, already-added steps.
 */
public class AddDialog extends DialogFragment {
    private final BluetoothHandler bluetooth;
    private final Context context;
    private DialogInterface.OnDismissListener onDismissListener;
    private IListenerAddedHidDevice onAddListener;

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
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
