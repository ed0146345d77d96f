/*
 * Shows an app open ad when the app returns to the foreground, and loads one ahead of time on the
 * first start. It listens to process ON_START events, and to activity starts to track the activity
 * to show on; a loaded ad expires after four hours. Before showing, it navigates to the splash
 * destination and records the one it left; when the ad closes it pops back to that recorded
 * destination. The shown and redirected flags it sets are read and cleared by MainActivity's
 * destination listener. setNavController must be called before any ad is shown.
 */
package com.pelsalio.philips_remote;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.service.EventsService;
import com.pelsalio.philips_remote.service.FBRemoteConfig;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;
import java.util.Random;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {
    public static int SPLASH_FRAGMENT_ID = R.id.splashFragment;
    private static final String TAG = "AppOpenManager";
    private static final int AD_LIFETIME_HOURS = 4;
    /**
     * Static, so shared by every instance; true while the ad is on screen, which blocks new shows
     * and freezes currentActivity.
     */
    private static boolean isShowingAd = false;
    private Activity currentActivity;
    private final MainApplication application;
    private final EventsService eventsService;
    private AppOpenAd appOpenAd = null;
    /**
     * Static guard against overlapping loads; both load callbacks clear it.
     */
    private static boolean isLoadingAd = false;
    /**
     * Epoch milliseconds of the last successful load; stays 0 until an ad loads.
     */
    private long loadTime = 0;
    /**
     * Destination to return to after the ad; recorded just before redirecting to the splash.
     */
    private int lastViewedFragId = 0;
    private final String appOpenAdId;
    private final Random rand = new Random();
    /**
     * Counts process ON_START events; only the first one loads without trying to show.
     */
    private int onStartCounter = 0;

    private NavController navController;

    /**
     * Set when an ad appears on screen; MainActivity clears it on the next destination change and
     * skips that change's interstitial.
     */
    private boolean isAdWasShown = false;
    private AdmobCustomService admobCustomService;

    /**
     * Set before every redirect made by this class; MainActivity clears it and lowers its
     * navigation counter.
     */
    private boolean isRedirectedFromSplash = false;

    private FBRemoteConfig remoteConfig;


    /**
     * Reads the events service from the application's container, so appContainer must already be
     * assigned when this runs.
     */
    public AppOpenManager(MainApplication myApplication) {
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);

        this.appOpenAdId = this.application.getString(R.string.ad_unit_id_app_open_ad);

        this.eventsService = this.application.appContainer.getEventsService();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Process-level ON_START arrives each time the app comes to the foreground; other events
        // are ignored.
        if (Lifecycle.Event.ON_START.equals(event)) {
            onStartCounter++;
            saveLogOnStartEvent();

            // Later starts are returns from the background, where a preloaded ad may be shown; on
            // the first start nothing is loaded yet.
            if (onStartCounter > 1) {
                Log.d(TAG, "Try show app open ad.");
                showAdIfAvailable();
            } else {
                Log.d(TAG, "First open, fetch ad.");
                fetchAd();
            }
        }
    }


    /**
     * nextInt(100) yields 0..99, so with chance 30 only 70..99 pass, which is 30 of 100 rolls;
     * chance 0 never passes and 100 always does.
     */
    private boolean isShowAdCondition() {
        return rand.nextInt(100) >= (100 - getNormalChanceAppOpenAd());
    }

    /**
     * Uses the remote value once setRemoteConfig has been called; otherwise it parses the string
     * form of the default map entry.
     */
    private int getNormalChanceAppOpenAd() {
        if (remoteConfig != null) {
            return remoteConfig.getIntValue("chance_for_aoa");
        } else {
            return Integer.parseInt(String.valueOf(FBRemoteConfig.DEFAULTS.get("chance_for_aoa")));
        }
    }

    public void showAdIfAvailable() {
        if (shouldSkipAppOpenAd()) return;

        if (isAdAvailable()) {
            Log.d(TAG, "Will show ad.");

            // Moves to the splash first, recording the current destination, so the ad covers the
            // splash and dismissal can pop back to where the user was.
            redirectFragment(true, SPLASH_FRAGMENT_ID);

            // Attached before show so the shown, dismissed and failed events all reach this
            // manager.
            appOpenAd.setFullScreenContentCallback(getFullScreenContentCallback());

            appOpenAd.show(currentActivity);
        } else {
            Log.d(TAG, "Can not show ad.");
            fetchAd();
        }
    }

    @NonNull
    private FullScreenContentCallback getFullScreenContentCallback() {
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Drops the used ad, starts loading the next one and returns to the recorded
                // destination.
                appOpenAd = null;
                isShowingAd = false;

                fetchAd();
                redirectFragment(false, lastViewedFragId);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // Clears the ad without reloading; the next show attempt finds nothing available
                // and fetches then.
                appOpenAd = null;
                isShowingAd = false;
                Log.e(TAG, adError.getMessage());
                redirectFragment(false, lastViewedFragId);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Marks the show so the next destination change skips its interstitial.
                isShowingAd = true;
                setAdWasShown(true);
            }
        };
    }

    /**
     * Rolls the random chance first, then skips when another full-screen ad is up, when the user
     * is ads-free, or when this ad is already showing.
     */
    private boolean shouldSkipAppOpenAd() {
        if (!isShowAdCondition()) {
            Log.w(TAG, "not showing ad.");
            return true;
        }
        if (admobCustomService != null && (admobCustomService.isShowingInterstitial() || admobCustomService.isShowingReward())) {
            Log.w(TAG, "Already showing fullscreen ad. skip app open ad.");
            return true;
        }
        if (admobCustomService != null && admobCustomService.userHasAdsFree()) {
            return true;
        }
        if (isShowingAd) {
            Log.d(TAG, "The app open ad is already showing.");
            return true;
        }
        return false;
    }

    private void setCurrentDestFragId(NavDestination navDestination) {
        if (navDestination != null) {
            lastViewedFragId = navDestination.getId();
        } else {
            // With no current destination, the choose-remote screen becomes the return target.
            lastViewedFragId = R.id.chooseRemoteFragment;
        }
    }

    /**
     * With saveLast true, it records the current destination and navigates forward to the target;
     * with false, it pops the back stack to the target, keeping the target itself.
     */
    private void redirectFragment(boolean saveLast, int goToFragment) {
        Log.d(TAG, "Redirecting to relevant fragment.");

        NavDestination navDestination = navController.getCurrentDestination();

        boolean isSplash;
        
        if (saveLast) {
            setCurrentDestFragId(navDestination);
            isSplash = false;
        } else {
            isSplash = true;
        }

        // Navigates only when the current destination differs from the target; a null current
        // destination always navigates.
        if (navDestination != null) {
            if (navDestination.getId() != goToFragment) {
                navigateToDestination(isSplash, goToFragment);
            }
        } else {
            navigateToDestination(isSplash, goToFragment);
        }
    }

    private void navigateToDestination(boolean isSplash, int goToFragment) {
        // Set before navigating so the destination listener already sees it when the change is
        // dispatched.
        setRedirectedFromSplash(true);
        
        if (isSplash) {
            // Posts through the known activity's UI thread; without one, it calls the controller
            // on the current thread.
            if (currentActivity != null) {
                currentActivity.runOnUiThread(() -> navController.popBackStack(goToFragment, false));
            } else {
                navController.popBackStack(goToFragment, false);
            }
        } else {
            if (currentActivity != null) {
                currentActivity.runOnUiThread(() -> navController.navigate(goToFragment));
            } else {
                navController.navigate(goToFragment);
            }
        }
    }

    public void fetchAd() {
        // Nothing to do while a load is running or a fresh ad is held.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        isLoadingAd = true;

        AdRequest request = getAdRequest();

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // Start of the four-hour lifetime checked by isAdAvailable.
                        loadTime = (new Date()).getTime();
                        Log.d(TAG, "App open ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isLoadingAd = false;
                        Log.d(TAG, "failed to load");
                    }
                };
        AppOpenAd.load(
                application, appOpenAdId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * The limit is 3,600,000 × 4 = 14,400,000 ms; an ad loaded 5 hours ago gives 18,000,000, which
     * fails.
     */
    private boolean wasLoadTimeLessThanNHoursAgo() {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * AD_LIFETIME_HOURS));
    }

    public boolean isAdAvailable() {
        // True only for a loaded ad younger than four hours.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // While an ad is on screen, activities that start are not recorded, so currentActivity
        // stays on the activity the ad was shown from.
        if (!isShowingAd) {
            currentActivity = activity;
        }
    }

    public void setAdmobCustomService(AdmobCustomService admobCustomService) {
        // Keeps the first non-null service; later calls are ignored once one is set.
        if (this.admobCustomService == null) {
            this.admobCustomService = admobCustomService;
        }
    }

    /**
     * Logs the running start count, so the first foreground start reports 1.
     */
    private void saveLogOnStartEvent() {
        Bundle info = new Bundle();
        info.putString("START_COUNT", String.valueOf(onStartCounter));

        this.eventsService.saveLogEvent(info, "event_app_start", "fetched_start_info", true);
    }

    public boolean isAdWasShown() {
        return isAdWasShown;
    }

    public void setAdWasShown(boolean adWasShown) {
        isAdWasShown = adWasShown;
    }

    public void setNavController(NavController navController) {
        this.navController = navController;
    }

    public boolean isRedirectedFromSplash() {
        return isRedirectedFromSplash;
    }

    public void setRedirectedFromSplash(boolean redirectedFromSplash) {
        isRedirectedFromSplash = redirectedFromSplash;
    }

    public int getLastViewedFragId() {
        return lastViewedFragId;
    }

    public void setRemoteConfig(FBRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

}
