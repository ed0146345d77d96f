/*
 * Shows a confirm dialog whose title and text come from constructor arguments. The chosen checkbox
 * state is stored under a caller-given SharedPrefHelper key. "Yes" dismisses and navigates the
 * activity's nav_host_fragment controller to the given destination id, and "No" only dismisses.
 * Without complete arguments the layout is shown with no texts or listeners set.
 */
package com.pelsalio.philips_remote.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;

/**
 * Confirms a redirect to another navigation destination and persists a checkbox flag. The
 * arguments are also kept in the fragment's arguments, so a fragment rebuilt through the no-arg
 * constructor takes them back in onCreate.
 */
public class RedirectDialogToSearchDevice extends DialogFragment {

    private Context context;
    private int redirectDestination;
    private String checkboxFlag;
    private String dialogTitle;
    private String dialogInfo;


    /**
     * Used when the framework recreates the fragment. Setting 1 here matches the default read in
     * onCreate when no arguments are present.
     */
    public RedirectDialogToSearchDevice() {

        this.redirectDestination = 1;
    }

    public RedirectDialogToSearchDevice(int redirectDestination,
                                        String checkboxFlag, String dialogTitle, String dialogInfo) {

        this.redirectDestination = redirectDestination;
        this.checkboxFlag = checkboxFlag;
        this.dialogTitle = dialogTitle;
        this.dialogInfo = dialogInfo;
        // Saved in the arguments bundle, so a recreated instance can read the values back in
        // onCreate.
        Bundle args = new Bundle();
        args.putInt("redirectDestination", redirectDestination);
        args.putString("checkboxFlag", checkboxFlag);
        args.putString("dialogTitle", dialogTitle);
        args.putString("dialogInfo", dialogInfo);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives 1, which onCreateDialog treats as "no destination".
            redirectDestination = args.getInt("redirectDestination", 1);
            checkboxFlag = args.getString("checkboxFlag");
            dialogTitle = args.getString("dialogTitle");
            dialogInfo = args.getString("dialogInfo");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.dialog_redirect_discover_devices, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(requireActivity());
        alertBuilder.setView(view);
        AlertDialog dialog = alertBuilder.create();

        // A destination of 1 marks a dialog created without arguments
        if (redirectDestination == 1 || checkboxFlag == null || dialogTitle == null || dialogInfo == null) {
            // In this branch the layout still shows, but the buttons have no listeners and the
            // texts are not set.
            Log.w("TAG", "ignore");
        } else {
            final CheckBox checkBox = view.findViewById(R.id.checkBox);
            Button yesBtn = view.findViewById(R.id.redirect_yes);
            Button noBtn = view.findViewById(R.id.redirect_no);
            TextView dialogInfoTitle = view.findViewById(R.id.redirect_dialog_title);
            TextView dialogInfoText = view.findViewById(R.id.redirect_dialog_info);

            dialogInfoTitle.setText(dialogTitle);
            dialogInfoText.setText(dialogInfo);

            // Saves the flag on every toggle, so the choice is kept even if the dialog is closed
            // without pressing a button.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> SharedPrefHelper.getInstance(context).setFlag(checkboxFlag, isChecked));
            // Looked up when the dialog is built, while the activity is attached. The click
            // listener reuses it after dismiss.
            final NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);

            yesBtn.setOnClickListener(v -> {
                // Both buttons write the checkbox state again before dismissing, so the stored
                // flag always ends up matching what the user sees.
                SharedPrefHelper.getInstance(context).setFlag(checkboxFlag, checkBox.isChecked());
                dismiss();
                navController.navigate(redirectDestination);
            });

            noBtn.setOnClickListener(v -> {
                SharedPrefHelper.getInstance(context).setFlag(checkboxFlag, checkBox.isChecked());
                dismiss();
            });
        }

        return dialog;

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so the checkbox and button listeners can reach SharedPrefHelper.
        this.context = context;
    }


}
