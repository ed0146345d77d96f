/*
 * Decides when to ask for an app rating and shows the request. It prefers Google Play's in-app
 * review flow and falls back to a custom dialog that links to the store. showRateDialog checks for
 * an exact counter match and a stored opt-out flag. doShow then requests the review flow
 * asynchronously, and its failure branch builds the static dialog. The in-app launch, the store
 * link and the decline button each set rc_opt_out, which blocks later prompts. A weak reference to
 * the static dialog stops a second copy from appearing and lets the button handlers dismiss it.
 */
package com.pelsalio.philips_remote.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.pelsalio.philips_remote.MainApplication;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.lang.ref.WeakReference;

public class RateAppService {

    private static final String TAG = RateAppService.class.getSimpleName();

    /**
     * Used for dialogs, preferences and starting activities. doShow casts it to Activity, so it
     * must be one.
     */
    private final Context context;
    private final EventsService eventsService;
    /**
     * Holds the static dialog weakly. It is null before the first static dialog, and its referent
     * is cleared on dismiss.
     */
    private WeakReference<AlertDialog> rateDialogReference = null;

    /**
     * Only applicationContext is used to reach the app container; the UI context is stored
     * separately.
     */
    public RateAppService(Context context, Context applicationContext) {
        this.context = context;
        MainApplication app = (MainApplication) applicationContext.getApplicationContext();
        eventsService = app.appContainer.getEventsService();
    }

    public void showRateDialog(int currentEntitiesCounter, int showDialogEntitiesNumber) {
        // Exact equality: with a threshold of 5, a counter of 5 prompts while 4 or 6 do not.
        if (currentEntitiesCounter != showDialogEntitiesNumber) {
            return;
        }

        // Defaults to false, so a device with no stored flag is not opted out.
        boolean isRateOpt = SharedPrefHelper.getInstance(context)
                .isFlagEnabled("rc_opt_out", false);

        //return if rate dialog was opted out
        if (isRateOpt) {
            return;
        }

        doShow();
    }

    private void doShow() {
        // Built before the async request so the failure branch can pass it to the static dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        final ReviewManager manager = ReviewManagerFactory.create(context);
        // The result arrives later in the listener; nothing is shown until then.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // Casts context to Activity; a non-Activity context would throw ClassCastException
                // here.
                Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Log.d(TAG, "Continue app flow after rate dialog call.");
                    // Logged with success true whatever the flow's outcome.
                    eventsService.saveLogEvent(new Bundle(), EventsService.EVENT_RATE_APP, "dynamic rate", true);
                });

                //save flag with ignore
                setIgnoreRateDialog();

            } else {
                // There was some problem, log or handle the error code.
                Log.w(TAG, "Couldn't show rate dialog. show static rate instead.");
                // Also logged with success true, the same as the dynamic path; only the msg tells
                // the two apart.
                eventsService.saveLogEvent(new Bundle(), EventsService.EVENT_RATE_APP, "static rate", true);

                //static rate us
                showStaticRateUsDialog(builder);
            }
        });
    }

    private void showStaticRateUsDialog(AlertDialog.Builder builder) {

        // Returns early while a static dialog is still reachable, so repeated failures don't stack
        // dialogs.
        if (rateDialogReference != null && rateDialogReference.get() != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        final View rateView = inflater.inflate(R.layout.dialog_rate_us, null);
        builder.setView(rateView);
        builder.setCancelable(true);

        final Button rateNowBtn = rateView.findViewById(R.id.rate_now_btn);
        final Button rateNoBtn = rateView.findViewById(R.id.rate_no_btn);
        final ImageView starsImage = rateView.findViewById(R.id.stars_image);

        starsImage.setOnClickListener((v) -> {
            openPlayStoreRate();
        });

        rateNowBtn.setOnClickListener((v) -> {
            openPlayStoreRate();
        });

        rateNoBtn.setOnClickListener((v) -> {
            setIgnoreRateDialog();
            //close
            final AlertDialog dialog = rateDialogReference.get();
            // The field is assigned as soon as builder.show() returns, before any click can
            // arrive, so it is non-null here. The dialog it points to may already be gone, which
            // is why the result is checked.
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Clearing the reference makes get() return null, which lets the guard at the top allow a
        // new dialog later.
        builder.setOnDismissListener(dialog -> {
            this.rateDialogReference.clear();
        });

        // show() creates, displays and returns the dialog. Because it is stored only now, the
        // listeners above read the field when clicked rather than when they are created.
        rateDialogReference = new WeakReference<>(builder.show());
    }

    private void openPlayStoreRate() {
        final String appPackageName = context.getPackageName();
        try {
            // The market: scheme opens the Play Store app. If no activity handles it,
            // ActivityNotFoundException sends the same request to the web URL instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        // The opt-out is set after either link attempt, so the prompt won't return even if the
        // user leaves the store without rating.
        setIgnoreRateDialog();

        //close
        final AlertDialog dialog = rateDialogReference.get();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Stores rc_opt_out as true, which showRateDialog checks before any prompt.
     */
    private void setIgnoreRateDialog() {
        //save flag with ignore
        SharedPrefHelper.getInstance(context)
                .setFlag("rc_opt_out", true);
    }
}
