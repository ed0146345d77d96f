/*
 * PIN entry screen for pairing with the remote. It gets the Controller from the host Orchestrator
 * and takes the shared progress dialog through a weak reference, hiding it on entry. If the
 * Controller is already connected, or no connection is in progress, it navigates to the remote
 * chooser and skips the rest of setup. Otherwise it focuses the PIN field and asks for the soft
 * keyboard. Submit shows the progress dialog and sends the PIN; cancel asks the Controller to
 * abort pairing.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.ui.dialogs.DialogConnectionProgress;

import java.lang.ref.WeakReference;

public class PairingFragment extends Fragment {
    private Controller remoteControl;
    private DialogConnectionProgress dialogConnectionProgress;
    private Orchestrator orchestrator;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator, otherwise this cast throws.
        orchestrator = ((Orchestrator) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pairing, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        remoteControl = orchestrator.getRemoteControl();

        setDialogConnectionProgress();

        NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);

        if (dialogConnectionProgress != null) {
            // Hides any progress left over from the connection attempt that led to this screen.
            dialogConnectionProgress.hide();
        }

        // The screen stays only while a connection is underway and not yet made.
        if(remoteControl.isConnected() || !remoteControl.isConnecting()){
            navController.navigate(R.id.chooseRemoteFragment);
            return;
        }

        // configure Views
        EditText pairingPinTextView = view.findViewById(R.id.pairing_pin);
        pairingPinTextView.requestFocus();
        Context context = getContext();
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as a hint; the system may decline to show it.
            inputManager.showSoftInput(pairingPinTextView, InputMethodManager.SHOW_IMPLICIT);
        }

        Button pairingSubmitView = view.findViewById(R.id.pairing_submit);
        pairingSubmitView.setOnClickListener(v -> {
            if (dialogConnectionProgress != null) {
                dialogConnectionProgress.show();
            }
            // The field's text is passed as typed, including when it is empty.
            remoteControl.connectWithPin(pairingPinTextView.getText().toString());
        });

        Button pairingCancelView = view.findViewById(R.id.pairing_cancel);
        pairingCancelView.setOnClickListener(v -> remoteControl.cancelPairing());
    }

    private void setDialogConnectionProgress() {
        // Reset first, so a missing or cleared reference leaves the field null instead of holding
        // an old dialog.
        dialogConnectionProgress = null;
        WeakReference<DialogConnectionProgress> dialog = DialogConnectionProgress.getDialog();
        if (dialog != null) {
            // get() returns null once the dialog has been collected, which is why every use checks
            // for null.
            dialogConnectionProgress = dialog.get();
        }
    }
}
