/*
 * Shows a setup-instructions dialog whose text is picked by an adapter tag, and stores its
 * checkbox state as the SHOW_CONFIGURE_CHECKBOX flag through SharedPrefHelper. The tag travels in
 * the fragment arguments, so a dialog rebuilt by the framework through the no-argument constructor
 * recovers it in onCreate, before onCreateDialog reads it. The flag is written on every checkbox
 * change, and again when either button closes the dialog.
 */
package com.pelsalio.philips_remote.ui.dialogs;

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

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.adapters.firetv.FiretvAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.lg.LgAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.mqtttv.MqttAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.philips.PhilipsAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.roku.RokuAdapter;

public class ConfigureRemoteControlDialog extends DialogFragment {

    private Context context;
    /**
     * An empty or unmatched tag selects no branch, so the layout's default texts stay.
     */
    private String adapterTag;

    // have an empty constructor for handling activity stops or restarts
    public ConfigureRemoteControlDialog() {
        // A dialog recreated through this constructor takes its tag back from the arguments in
        // onCreate.
        this.adapterTag = "";
    }

    /**
     * Putting the tag into the arguments is what lets it survive recreation; the field alone would
     * be lost.
     */
    public ConfigureRemoteControlDialog(String adapterTag) {
        this.adapterTag = adapterTag;
        Bundle args = new Bundle();
        args.putString("adapterTag", adapterTag);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to an empty string when the key is absent, which matches no adapter
            // branch.
            adapterTag = getArguments().getString("adapterTag", "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // create the view
        View view = getLayoutInflater().inflate(R.layout.dialog_configure_remote_control, null);

        // implement view in dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);

        // create the dialog
        AlertDialog dialog = builder.create();

        // get the UI views on the dialog
        TextView txtConfigurationInstructions = view.findViewById(R.id.txt_configuration_instructions);
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        Button btnNext = view.findViewById(R.id.btn_next);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // Each comparison calls equals on the constant, so a null tag cannot throw. The Fire TV
        // branch leaves the checkbox with its layout text.
        if (LgAdapter.TAG.equals(adapterTag)) {
            txtConfigurationInstructions.setText(getString(R.string.lgtv_configuration_instructions));
            checkBox.setText(getString(R.string.do_not_show_this_dialog_again));
        } else if (PhilipsAdapter.TAG.equals(adapterTag)) {
            txtConfigurationInstructions.setText(getString(R.string.philipstv_configuration_instructions));
            checkBox.setText(getString(R.string.do_not_show_this_dialog_again));
        } else if (RokuAdapter.TAG.equals(adapterTag)) {
            txtConfigurationInstructions.setText(getString(R.string.rokutv_configuration_instructions));
            checkBox.setText(getString(R.string.do_not_show_this_dialog_again));
        } else if (MqttAdapter.TAG.equals(adapterTag)) {
            txtConfigurationInstructions.setText(getString(R.string.hisensetv_configuration_instructions));
            checkBox.setText(getString(R.string.do_not_show_this_dialog_again));
        } else if (FiretvAdapter.TAG.equals(adapterTag)) {
            txtConfigurationInstructions.setText(getString(R.string.firetv_configuration_instructions));
        }

        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // SET PREF
            SharedPrefHelper.getInstance(context).setFlag("SHOW_CONFIGURE_CHECKBOX", isChecked);
        });

        // Next and Cancel both store the current checkbox value and close, so Cancel keeps the
        // user's choice.
        btnNext.setOnClickListener(v -> {
            // SET PREF
            SharedPrefHelper.getInstance(context).setFlag("SHOW_CONFIGURE_CHECKBOX", checkBox.isChecked());

            dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            // SET PREF
            SharedPrefHelper.getInstance(context).setFlag("SHOW_CONFIGURE_CHECKBOX", checkBox.isChecked());

            dismiss();
        });

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Stored for the SharedPrefHelper calls made from the click listeners.
        this.context = context;
    }
}
