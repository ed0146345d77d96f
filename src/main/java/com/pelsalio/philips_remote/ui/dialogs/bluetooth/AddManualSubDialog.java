/*
 * A fragment page for entering a Bluetooth device by hand, with a name field and a MAC address
 * field. onViewCreated looks up both input layouts and fills in the context if the constructor
 * gave none, so check and createDevice work only after the view exists. check validates both
 * fields and shows inline errors. createDevice then turns the raw text into a discovered-device
 * entry.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothDiscoverer;
import com.google.android.material.textfield.TextInputLayout;

public class AddManualSubDialog extends Fragment {
    private Context context;
    TextInputLayout nameLayout;
    TextInputLayout macLayout;

    /**
     * Used by the fragment manager when it rebuilds the fragment; onViewCreated then takes the
     * context.
     */
    public AddManualSubDialog() {
        super(R.layout.subdialog_add_manual);
    }

    public AddManualSubDialog(Context context) {
        super(R.layout.subdialog_add_manual);
        this.context = context;
    }

    /**
     * Checks both fields instead of stopping at the first failure, so each bad field shows its
     * error at once. It returns true only when both pass.
     */
    public boolean check() {
        boolean isValid = true;
        EditText name = nameLayout.getEditText();
        if (name == null || name.getText() == null || "".equals(name.getText().toString())) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(context.getString(R.string.please_enter_device_name));
            isValid = false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        EditText mac = macLayout.getEditText();
        // Six hex pairs joined by five separators, each ':' or '-' chosen on its own:
        // "0a:1B:2c:3D:4e:5F" passes, while "0a:1B:2c:3D:4e" or a trailing space fails.
        if (mac == null || mac.getText() == null || !mac.getText().toString().matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
            macLayout.setErrorEnabled(true);
            macLayout.setError(context.getString(R.string.please_enter_valid_mac));
            isValid = false;
        } else {
            macLayout.setErrorEnabled(false);
        }
        return isValid;
    }

    /**
     * Reads the text without validating it, using an empty string for a missing field; check is
     * what rejects bad input. The device class is always uncategorized.
     */
    public BluetoothDiscoverer.DiscoveredDevice createDevice() {
        EditText nameEt = nameLayout.getEditText();
        EditText macEt = macLayout.getEditText();
        String name = nameEt != null && nameEt.getText() != null ? nameEt.getText().toString() : "";
        String mac = macEt != null && macEt.getText() != null ? macEt.getText().toString() : "";
        return new BluetoothDiscoverer.DiscoveredDevice(
                name, mac, BluetoothClass.Device.Major.UNCATEGORIZED);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context == null) {
            context = requireContext();
        }
        nameLayout = view.findViewById(R.id.add_manual_name);
        macLayout = view.findViewById(R.id.add_manual_mac);
    }
}
