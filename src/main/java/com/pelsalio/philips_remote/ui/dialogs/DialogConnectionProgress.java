/*
 * Wraps a non-cancelable AlertDialog that shows connection progress for a Controller. start shows
 * it with a spinner and a cancel button, updateMessage changes its text, stop turns the spinner
 * off and relabels the button as close, and hide dismisses it. Each new instance records itself in
 * a static weak reference, so getDialog returns the latest one without keeping it or its activity
 * alive. start, stop and updateMessage post their view work to the activity's UI thread; show and
 * hide act on the calling thread.
 */
package com.pelsalio.philips_remote.ui.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.Controller;

import java.lang.ref.WeakReference;

public class DialogConnectionProgress {

    private final static String TAG = DialogConnectionProgress.class.getSimpleName();
    private final Controller remoteControl;
    /**
     * Points at the most recently created instance; creating another replaces it, even if the
     * earlier dialog is still showing.
     */
    private static WeakReference<DialogConnectionProgress> dialog;
    private final TextView txtConnectionStatusMessage;
    private final ProgressBar connectionProgressBar;
    private final Button btnCancelConnectionProgress;
    private AlertDialog connectionProgressDialog;
    private final View view;
    private final FragmentActivity activity;

    public static WeakReference<DialogConnectionProgress> getDialog() {
        return dialog;
    }

    /**
     * Views are inflated and looked up once here and reused by every later call. The dialog is
     * built at once but not shown.
     */
    public DialogConnectionProgress(FragmentActivity activity, Controller remoteControl) {

        this.activity = activity;
        this.remoteControl = remoteControl;

        // create the dialog
        this.view = LayoutInflater.from(activity).inflate(R.layout.dialog_trying_connect, null);

        // get the UI views on the dialog
        this.txtConnectionStatusMessage = view.findViewById(R.id.txt_connection_status_message);
        this.connectionProgressBar = view.findViewById(R.id.connection_progress_bar);
        this.btnCancelConnectionProgress = view.findViewById(R.id.btn_connection_progress);

        connectionProgressBar.setVisibility(View.VISIBLE);
        btnCancelConnectionProgress.setText(activity.getResources().getString(R.string.cancel_connection));

        create();
    }

    private void create() {

        // implement view in dialog
        AlertDialog.Builder connectionProgressbuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        // Back presses and outside touches cannot close it, so the button and hide are the only
        // ways out.
        connectionProgressbuilder.setCancelable(false);
        connectionProgressbuilder.setView(view);

        // create the dialog
        this.connectionProgressDialog = connectionProgressbuilder.create();
        dialog = new WeakReference<>(this);

        // set button Cancel (and all its listeners)
        btnCancelConnectionProgress.setOnClickListener(view -> {
            connectionProgressDialog.cancel();
            connectionProgressDialog.dismiss();
            if (remoteControl.isConnecting()) {
                // cancel the connection procedure
                remoteControl.closeConnectionProcedure();
                // set remote control disconnect
                remoteControl.disconnect();
            }
        });
    }

    public void updateMessage(String text) {
        // run this part of the code on the UI thread which has access to ui elements.
        if (txtConnectionStatusMessage != null) {
            activity.runOnUiThread(() -> txtConnectionStatusMessage.setText(text));
        } else {
            Log.e(TAG, "txtConnectionStatusMessage is null.");
        }
    }

    public void start() {
        // Restores the spinner and label because an earlier stop may have changed them; does
        // nothing while the dialog is already showing.
        if (connectionProgressDialog != null && !connectionProgressDialog.isShowing()) {
            activity.runOnUiThread(() -> {
                connectionProgressBar.setVisibility(View.VISIBLE);
                btnCancelConnectionProgress.setText(activity.getResources().getString(R.string.cancel_connection));
                connectionProgressDialog.show();
            });
        }
    }

    public void stop() {
        activity.runOnUiThread(() -> {
            connectionProgressBar.setVisibility(View.GONE);
            btnCancelConnectionProgress.setText(activity.getResources().getString(R.string.close));
        });
    }

    /**
     * Unlike start, this neither resets the views nor switches threads, so it has to be called on
     * the UI thread.
     */
    public void show() {

        if (connectionProgressDialog != null && !connectionProgressDialog.isShowing()) {
            connectionProgressDialog.show();
        }
    }

    public void hide() {

        if (connectionProgressDialog != null && connectionProgressDialog.isShowing()) {
            connectionProgressDialog.cancel();
            connectionProgressDialog.dismiss();
        }
    }
}
