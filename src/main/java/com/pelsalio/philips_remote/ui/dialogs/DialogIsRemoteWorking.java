/*
 * Runs a short "is the remote working?" questionnaire inside one dialog, with each step held as an
 * overlay in a single inflated layout. onAttach takes the host activity as an Orchestrator, and
 * onCreateDialog gets the Controller from it. The view fields are then filled, all overlays are
 * hidden except the starting one, and every button listener is wired up front. Clicks only switch
 * which overlay is visible or persist SharedPrefHelper flags. The flag
 * SHOWED_IS_REMOTE_WORKING_DIALOG picks the starting overlay the next time the dialog opens.
 */
package com.pelsalio.philips_remote.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.google.android.material.snackbar.Snackbar;

public class DialogIsRemoteWorking extends DialogFragment {

    /**
     * The host activity, cast in onAttach. It is used only to reach the Controller when the dialog
     * is built.
     */
    private Orchestrator orchestrator;
    private Controller remoteControl;

    private LinearLayout remoteNotWorkingOverlay01;
    private LinearLayout exitLayoutOverlay;
    private LinearLayout remoteNotWorkingOverlay02;
    private LinearLayout smartRemoteNotWorkingOverlay;
    private TextView trySmartDeviceText;
    private TextView exitMessageText;
    private ImageView starsImage;

    private Button yesRemoteWork;
    private Button noRemoteWork;
    private Button rateUsRemoteWork;
    private Button closeRemoteWork;
    private Button okSecondScreen;
    private Button okSmartDevice;

    private LinearLayout remoteNotWorkingOverlay03;
    private Button yesRemoteWork02;
    private Button noRemoteWork02;

    /**
     * Saved in onAttach. Every listener passes it to SharedPrefHelper.getInstance to read or write
     * flags.
     */
    private Context context;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireActivity throws if the fragment is not attached, so the builder always gets a
        // live activity.
        final FragmentActivity activity = requireActivity();

        // Inflated with no parent because the AlertDialog hosts the view. All later findViewById
        // calls search this view.
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_is_remote_working, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(view);
        AlertDialog dialog = alertBuilder.create();

        // Depends on onAttach having already set orchestrator. The fragment lifecycle calls
        // onAttach before onCreateDialog, so the order is kept.
        remoteControl = this.orchestrator.getRemoteControl();
        // The view lookup must come before configUI, because configUI and the listener setup use
        // every field it fills.
        fetchLayoutsFromView(view);
        configUI();

        return dialog;

    }

    /**
     * Starts from a known state by hiding all five overlays, then reveals exactly one as the
     * starting screen.
     */
    private void configUI() {
        remoteNotWorkingOverlay01.setVisibility(View.GONE);
        remoteNotWorkingOverlay03.setVisibility(View.GONE);
        exitLayoutOverlay.setVisibility(View.GONE);
        remoteNotWorkingOverlay02.setVisibility(View.GONE);
        smartRemoteNotWorkingOverlay.setVisibility(View.GONE);

        // The flag defaults to false. The first time, overlay 01 appears; after any OK, close or
        // rate button has saved the flag as true, overlay 03 appears instead.
        if (SharedPrefHelper.getInstance(context).isFlagEnabled("SHOWED_IS_REMOTE_WORKING_DIALOG", false)) {
            remoteNotWorkingOverlay03.setVisibility(View.VISIBLE);
        } else {
            remoteNotWorkingOverlay01.setVisibility(View.VISIBLE);
        }


        trySmartDeviceText.setVisibility(View.VISIBLE);


        // All listeners are attached at once, whatever overlay is showing. A button can only be
        // clicked while its own overlay is visible, so the setup order does not matter.
        configFirstScreenButtons();
        configRemoteWorksScreenButtons();
        configSecondScreenButtons();
        configSmartDeviceNotWorkingScreenButtons();
        configIsItWorkingNowScreenButtons();


    }

    /**
     * Buttons of the follow-up screen (overlay 03). Yes goes straight to the exit overlay; no
     * builds a diagnostic message first.
     */
    private void configIsItWorkingNowScreenButtons() {
        yesRemoteWork02.setOnClickListener(view -> {
            remoteNotWorkingOverlay03.setVisibility(View.GONE);
            exitLayoutOverlay.setVisibility(View.VISIBLE);
        });

        noRemoteWork02.setOnClickListener(view -> {
            remoteNotWorkingOverlay03.setVisibility(View.GONE);

            String exitMessageString;

            // The head of the message depends on the remote state: connected gives string 1, an
            // Undefined infrared transmitter type gives strings 2, 3 and 6, and any other
            // transmitter type gives strings 4, 5 and 6.
            if (remoteControl.isConnected()) {
                exitMessageString = getResources().getString(R.string.exitMessageString_1);
            } else if (TransmitterType.Undefined.equals(remoteControl.getInfraredRemote().getTransmitterType())) {
                exitMessageString = getResources().getString(R.string.exitMessageString_2) + getResources().getString(R.string.exitMessageString_3) + getResources().getString(R.string.exitMessageString_6);
            } else {
                exitMessageString = getResources().getString(R.string.exitMessageString_4) + getResources().getString(R.string.exitMessageString_5) + getResources().getString(R.string.exitMessageString_6);
            }

            // Strings 7, 8 and 9 are appended in every branch, so each exit message ends the same
            // way.
            exitMessageString += getResources().getString(R.string.exitMessageString_7);
            exitMessageString += getResources().getString(R.string.exitMessageString_8);
            exitMessageString += getResources().getString(R.string.exitMessageString_9);

            exitMessageText.setText(exitMessageString);
            exitLayoutOverlay.setVisibility(View.VISIBLE);
        });


    }

    /**
     * Only the first flag is set here, unlike the close and rate buttons, which also set
     * SHOWED_IS_REMOTE_WORKING_DIALOG02.
     */
    private void configSmartDeviceNotWorkingScreenButtons() {
        okSmartDevice.setOnClickListener(view -> {
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);

            dismiss();
        });
    }

    private void configSecondScreenButtons() {
        okSecondScreen.setOnClickListener(view -> {
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);
            dismiss();
        });
    }

    /**
     * The three ways out of the "it works" screen (close, rate button, stars image) all set both
     * flags before dismissing.
     */
    private void configRemoteWorksScreenButtons() {
        closeRemoteWork.setOnClickListener(view -> {
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG02", true);
            dismiss();
        });

        rateUsRemoteWork.setOnClickListener(view -> {
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG02", true);
            dismiss();
            // dismiss runs before the store intent. startRateUsIntent therefore handles
            // getActivity returning null by showing a snackbar on the clicked view.
            startRateUsIntent(view);

        });

        starsImage.setOnClickListener(view -> {
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);
            SharedPrefHelper.getInstance(context).setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG02", true);
            dismiss();
            startRateUsIntent(view);
        });
    }

    /**
     * Opens the store page for this app's own package name, taken from the activity.
     */
    private void startRateUsIntent(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Snackbar.make(view, getResources().getString(R.string.something_went_wrong), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
        } else {
            final String appPackageName = activity.getPackageName();
            try {
                // Tries the market: scheme first, which an installed store app handles.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                // When no activity handles market: URIs, the same page is opened through the web
                // URL instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }


    private void configFirstScreenButtons() {

        yesRemoteWork.setOnClickListener(view -> {
            remoteNotWorkingOverlay01.setVisibility(View.GONE);
            exitLayoutOverlay.setVisibility(View.VISIBLE);
        });

        // A connected controller leads to the smart-device overlay; otherwise the infrared overlay
        // 02 is shown.
        noRemoteWork.setOnClickListener(view -> {
            remoteNotWorkingOverlay01.setVisibility(View.GONE);

            if (remoteControl.isConnected()) {
                smartRemoteNotWorkingOverlay.setVisibility(View.VISIBLE);
            } else {
                remoteNotWorkingOverlay02.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Every ID must exist in dialog_is_remote_working. A missing one leaves its field null, and
     * configUI or the listener setup would then throw.
     */
    private void fetchLayoutsFromView(View view) {
        remoteNotWorkingOverlay01 = view.findViewById(R.id.remote_not_working_overlay_01);
        exitLayoutOverlay = view.findViewById(R.id.exit_message_layout_overlay);
        remoteNotWorkingOverlay02 = view.findViewById(R.id.remote_not_working_overlay_02);
        smartRemoteNotWorkingOverlay = view.findViewById(R.id.smart_remote_not_working_overlay);
        remoteNotWorkingOverlay03 = view.findViewById(R.id.remote_not_working_overlay_03);

        trySmartDeviceText = view.findViewById(R.id.try_smart_device_text);
        exitMessageText = view.findViewById(R.id.exit_message_text);
        starsImage = view.findViewById(R.id.stars_image);


        yesRemoteWork = view.findViewById(R.id.yes_remote_work);
        noRemoteWork = view.findViewById(R.id.no_remote_work);
        rateUsRemoteWork = view.findViewById(R.id.rate_us_remote_work);
        closeRemoteWork = view.findViewById(R.id.close_remote_work);
        okSecondScreen = view.findViewById(R.id.ok_second_screen);
        okSmartDevice = view.findViewById(R.id.ok_smart_device);
        yesRemoteWork02 = view.findViewById(R.id.yes_remote_work02);
        noRemoteWork02 = view.findViewById(R.id.no_remote_work02);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The cast is the only check on the host. Any activity showing this dialog must implement
        // Orchestrator.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }


}
