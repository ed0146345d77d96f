/*
 * Info screen that shows the installed app version and opens a privacy-policy dialog when its link
 * text is tapped. onViewCreated fills in the version first and then wires the dialog.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;

public class NotWorkingFragment extends Fragment {
    private final static String TAG = NotWorkingFragment.class.getSimpleName();

    public NotWorkingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_not_working, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setAppVersionText(view);
        setPrivacyPolicyDialog(view);
    }

    private void setPrivacyPolicyDialog(@NonNull View view) {
        // The dialog is built once per view creation and reused for every tap.
        AlertDialog dialogPrivacyPolicy = getPrivacyPolicyDialog(getActivity());
        TextView txtSeePrivacyPolicy = view.findViewById(R.id.txt_see_privacy_policy);

        txtSeePrivacyPolicy.setOnClickListener(v -> dialogPrivacyPolicy.show());
    }

    private AlertDialog getPrivacyPolicyDialog(Context context) {
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_policy, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        // The neutral button just cancels the dialog; being cancelable, it can also be dismissed
        // with back or an outside tap.
        builder.setNeutralButton(context.getResources().getString(R.string.ok), (dialogInterface, i) -> dialogInterface.cancel());
        builder.setCancelable(true);
        builder.setView(layout);

        return builder.create();
    }

    private void setAppVersionText(@NonNull View view) {
        // Get version name and put in app info text string
        try {
            TextView txtAppVersion = view.findViewById(R.id.app_version);
            FragmentActivity fragmentActivity = requireActivity();
            // Flags 0 request the basic package info, which is enough for versionName.
            PackageInfo pInfo = fragmentActivity.getPackageManager().getPackageInfo(fragmentActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            // A versionName of 1.2 is shown as "v1.2".
            txtAppVersion.setText("v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, only a warning is logged and the text view keeps its layout default.
            Log.w(TAG, "Can't get app version.");
        }
    }
}
