/*
 * Offers a dialog that cannot be cancelled, asking the user to watch a rewarded ad, and on
 * acceptance hands playback to AdmobCustomService. The counter overload shows the dialog only when
 * the counter equals the threshold exactly. userHasAdsFree lets callers check the ad service's
 * ads-free state.
 */
package com.pelsalio.philips_remote.service;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.philips_remote.R;

@SuppressWarnings("FieldCanBeLocal")
public class WatchVideoService {
    private final FragmentActivity activity;
    private final AdmobCustomService admobCustomService;

    public WatchVideoService(FragmentActivity activity, AdmobCustomService admobCustomService) {
        this.activity = activity;
        this.admobCustomService = admobCustomService;
    }

    public void showWatchVideoDialog(int currentEntitiesCounter, int showDialogEntitiesNumber) {
        if (currentEntitiesCounter == showDialogEntitiesNumber) {
            showWatchVideoDialog();
        }
    }

    /**
     * Builds a new dialog on every call, so calling it twice shows two dialogs.
     */
    public void showWatchVideoDialog() {
        AlertDialog alert = getWatchVideoDialog(activity);
        alert.show();
        alert.setCancelable(false);
    }

    private AlertDialog getWatchVideoDialog(FragmentActivity activity) {
        @SuppressLint("InflateParams") View customView = LayoutInflater.from(activity).inflate(R.layout.dialog_watch_reward_ad, null);

        final Button watchRewardYes = customView.findViewById(R.id.watch_reward_yes);
        final Button watchRewardNo = customView.findViewById(R.id.watch_reward_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        // With cancelling disabled, the back key and outside taps don't close the dialog; only the
        // two buttons dismiss it.
        builder.setCancelable(false);

        builder.setView(customView);

        final AlertDialog dialog = builder.create();

        watchRewardYes.setOnClickListener(v -> {
            // The ad is requested first and the dialog is cancelled after it, both within the same
            // click.
            admobCustomService.showRewardedAd(activity);
            dialog.cancel();
        });

        watchRewardNo.setOnClickListener(v -> dialog.cancel());

        return dialog;
    }

    public boolean userHasAdsFree() {
        // Returns false when no ad service was supplied, instead of throwing.
        return admobCustomService != null && admobCustomService.userHasAdsFree();
    }


}
