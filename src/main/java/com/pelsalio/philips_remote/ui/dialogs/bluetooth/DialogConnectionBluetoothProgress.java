/*
 * A non-cancelable progress dialog shown while a Bluetooth connection is attempted. The
 * constructor inflates the layout, builds the dialog and records itself as the latest instance in
 * a static weak reference, which getDialog exposes without keeping it alive. start shows it with a
 * spinner and a cancel button that disconnects. finish then turns the button into a continue
 * action that opens the mouse/keyboard screen, while stop relabels it as close. updateMessage,
 * start, finish and stop post their view changes to the UI thread; show and hide run on the
 * caller's thread.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;

import java.lang.ref.WeakReference;

public class DialogConnectionBluetoothProgress {
    private static final String TAG = DialogConnectionBluetoothProgress.class.getSimpleName();
    /**
     * Holds only the most recently constructed instance. It is null until one exists and clears
     * once that instance is garbage-collected.
     */
    private static WeakReference<DialogConnectionBluetoothProgress> dialog;
    private final FragmentActivity activity;
    private final BluetoothHandler bluetooth;
    private final NavController navController;
    private final View view;
    private final TextView txtConnectionStatusMessage;
    private final ProgressBar connectionProgressBar;
    private final Button btnConnectionProgress;
    private AlertDialog connectionProgressDialog;

    public DialogConnectionBluetoothProgress(FragmentActivity activity, BluetoothHandler bluetooth, NavController navController) {
        this.activity = activity;
        this.bluetooth = bluetooth;
        this.navController = navController;

        this.view = LayoutInflater.from(activity).inflate(R.layout.dialog_trying_connect_bluetooth, null);
        this.txtConnectionStatusMessage = view.findViewById(R.id.txt_connection_status_message);
        this.connectionProgressBar = view.findViewById(R.id.connection_progress_bar);
        this.btnConnectionProgress = view.findViewById(R.id.btn_connection_progress);
        this.create();
    }

    public static WeakReference<DialogConnectionBluetoothProgress> getDialog() {
        return dialog;
    }

    private void create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        // Back presses and outside taps do not close the dialog; only the button, or hide, does.
        builder.setCancelable(false);
        builder.setView(view);

        this.connectionProgressDialog = builder.create();

        dialog = new WeakReference<>(this);
        initLayout();
    }

    /**
     * Resets the dialog to its connecting state. start calls it again, so a dialog reused after
     * finish or stop gets its spinner and cancel listener back.
     */
    private void initLayout() {
        connectionProgressBar.setVisibility(View.VISIBLE);
        btnConnectionProgress.setText(activity.getResources().getString(R.string.cancel_connection));

        btnConnectionProgress.setOnClickListener(view -> {
            connectionProgressDialog.cancel();
            connectionProgressDialog.dismiss();
            // Only a connection still in progress is torn down, so pressing the button after the
            // attempt has settled leaves the link alone.
            if (this.bluetooth.isConnecting()) {
                this.bluetooth.disconnect();
            }
        });
    }

    public void updateMessage(String message) {
        if (txtConnectionStatusMessage != null) {
            activity.runOnUiThread(() -> {
                txtConnectionStatusMessage.setText(message);
            });
        } else {
            Log.e(TAG, "txtConnectionStatusMessage is null.");
        }
    }

    public void start() {
        if (this.connectionProgressDialog != null && !this.connectionProgressDialog.isShowing()) {
            activity.runOnUiThread(() -> {
                initLayout();
                this.connectionProgressDialog.show();
            });
        }
    }

    public void finish() {
        activity.runOnUiThread(() -> {
            connectionProgressBar.setVisibility(View.GONE);
            btnConnectionProgress.setText(activity.getResources().getString(R.string.continue_dialog));

            btnConnectionProgress.setOnClickListener(view -> {
                connectionProgressDialog.cancel();
                connectionProgressDialog.dismiss();
                // Pops back to the remote chooser, keeping it on the stack, then opens the
                // mouse/keyboard screen, so going back from there returns to the chooser.
                navController.popBackStack(R.id.chooseRemoteFragment, false);
                navController.navigate(R.id.mouseKeyboardFragment);
            });
        });
    }

    /**
     * Keeps the cancel listener from initLayout and only relabels the button. The close button
     * therefore still dismisses the dialog and disconnects if a connection is pending.
     */
    public void stop() {
        activity.runOnUiThread(() -> {
            connectionProgressBar.setVisibility(View.GONE);
            btnConnectionProgress.setText(activity.getResources().getString(R.string.close));
        });
    }

    public void show() {
        if (this.connectionProgressDialog != null && !this.connectionProgressDialog.isShowing()) {
            this.connectionProgressDialog.show();
        }
    }

    public void hide() {
        if (this.connectionProgressDialog != null && this.connectionProgressDialog.isShowing()) {
            this.connectionProgressDialog.cancel();
            this.connectionProgressDialog.dismiss();
        }
    }
}
