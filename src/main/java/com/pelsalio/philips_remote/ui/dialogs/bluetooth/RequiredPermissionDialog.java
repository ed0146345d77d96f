/*
 * A dialog fragment that asks for the BLUETOOTH_CONNECT permission before opening the
 * mouse/keyboard screen. The dialog's positive button and the Next button in the layout both call
 * requestPermission. That method launches the system request only when the permission is missing
 * on API 31 or later, and otherwise goes straight to handlePermissionGranted. The request result
 * comes back through checkPermission. A grant initializes Bluetooth on the controller, dismisses
 * the dialog and navigates. A denial raises a counter kept in shared preferences and shows an
 * error.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.Controller;

import java.util.Objects;

public class RequiredPermissionDialog extends DialogFragment {
    public static final String TAG = "RequiredPermissionDialog";
    private Context context;
    private Controller remoteControl;
    private NavController navController;
    private int denyCount;
    private ActivityResultLauncher<String> requestBluetooth;
    private TextView error;
    private TextView content;
    private Button btnNext;

    /**
     * Used by the fragment manager when it rebuilds the dialog (the activity was recreated):
     * onCreateDialog takes the activity's controller and navigation.
     */
    public RequiredPermissionDialog() {
    }

    public RequiredPermissionDialog(Context context, Controller remoteControl, NavController navController) {
        this.context = context;
        this.remoteControl = remoteControl;
        this.navController = navController;
        // The denial count is read from preferences, so it carries over between dialog instances;
        // nothing here resets it.
        this.denyCount = SharedPrefHelper.getInstance(context).getInt("DENIED_REQUIRED_PERMISSION_COUNTER", 0);
    }

    public void checkPermission(boolean isGranted) {
        if (isGranted) {
            handlePermissionGranted();
        } else {
            // Example: with a stored count of 0, the first denial stores 1 and only shows the
            // error. The second stores 2, swaps the text for manual-grant instructions and hides
            // the layout's Next button.
            denyCount++;
            SharedPrefHelper.getInstance(this.context).setIntValue("DENIED_REQUIRED_PERMISSION_COUNTER", denyCount);
            // After repeated denials, ask the user to grant the permission manually
            if (denyCount >= 2) {
                content.setText(getString(R.string.allow_permission_manually));
                btnNext.setVisibility(View.GONE);
            }
            error.post(() -> error.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Shared end point for a grant and for devices that need no runtime request. The controller is
     * optional and skipped when null.
     */
    private void handlePermissionGranted() {
        if (remoteControl != null) {
            remoteControl.initBluetooth();
        }
        dismiss();
        onDismiss(Objects.requireNonNull(getDialog()));
        navController.navigate(R.id.mouseKeyboardFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher must be registered before the fragment is started, as the activity-result
        // API requires; registering it after that throws IllegalStateException.
        requestBluetooth = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::checkPermission);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null context means the no-argument constructor was used, so the controller, navigation
        // and stored count come from the hosting activity instead.
        if (context == null) {
            context = requireContext();
            remoteControl = ((Orchestrator) requireActivity()).getRemoteControl();
            navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            denyCount = SharedPrefHelper.getInstance(context).getInt("DENIED_REQUIRED_PERMISSION_COUNTER", 0);
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_required_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(getResources().getString(R.string.next), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null);

        AlertDialog dialog = builder.create();
        error = view.findViewById(R.id.required_permission_error);
        content = view.findViewById(R.id.required_permission_content);
        btnNext = view.findViewById(R.id.btn_next);

        // The positive button exists only once the dialog is shown. Replacing its click listener
        // here keeps the dialog open after Next, so the error can appear after a denial.
        dialog.setOnShowListener(dialogInterface -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> requestPermission());
        });

        // The in-layout Next button triggers the same request as the positive button;
        // checkPermission hides it after repeated denials.
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(v -> requestPermission());

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    public void requestPermission() {
        // The runtime permission only needs requesting when missing on API 31+
        if (!Utils.checkPermission(context, "android.permission.BLUETOOTH_CONNECT")) {

            // Below API 31 this is not a runtime permission, so a missing grant there is treated
            // as granted.
            if (Utils.verifyMinApiVersion(VERSION_CODES.S)) {
                requestBluetooth.launch("android.permission.BLUETOOTH_CONNECT");
            } else {
                handlePermissionGranted();
            }

        } else {
            handlePermissionGranted();
        }
    }
}
