/*
 * Decides whether and when to show banner, native, interstitial and rewarded ads, keeping at most
 * one loaded ad of each kind in a field. The constructor starts the interstitial, rewarded and
 * native loads. SDK callbacks store each loaded ad, and the show methods either display it or,
 * when the field is null, start a fresh load and show nothing. Every show path first checks
 * userHasAdsFree: the IS_ADS_FREE_KEY preference flag, or a rewarded video watched less than an
 * hour ago. Banner and native ads also pass a random chance from remote config, and interstitials
 * also need enough navigations since the last one shown.
 */
package com.pelsalio.philips_remote.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;
import java.util.Random;

public class AdmobCustomService {
    private static final String TAG = "AdmobCustomService";
    private final Context context;
    private final FBRemoteConfig remoteConfig;
    private final String interstitialAdId;
    private InterstitialAd mInterstitialAd;
    private final Random rand = new Random();
    private RewardedAd mRewardedAd;
    private int showedInterstitialOnNavNum = 0; //navigation number at which the last interstitial was shown
    /**
     * Counts interstitials that actually reached the screen; its parity picks which remote-config
     * gap applies to the next one.
     */
    private int interstitialShowCounter = 0;
    /**
     * True from the moment the full-screen ad appears until it is dismissed or fails to show, so
     * callers can poll isShowingInterstitial.
     */
    private boolean isShowingInterstitial = false;
    private boolean isShowingReward = false;
    private final SharedPrefHelper sharedPrefInstance;
    /**
     * Set on each successful native load and cleared only by a failed load, so an earlier ad stays
     * usable while a new request is pending.
     */
    private boolean nativeAdLoaded = false;
    private boolean isPopStackNavigation = false;
    private NativeAd mNativeAd;
    /**
     * Non-null only while the current screen wants a native ad; the loaded listener binds into it
     * if a load finishes late.
     */
    private TemplateView templateView;
    private LinearLayout nativeAdContainer;
    private AdLoader nativeAdLoader;

    public AdmobCustomService(Context context, FBRemoteConfig remoteConfig) {
        this.context = context;
        this.interstitialAdId = this.context.getString(R.string.ad_unit_id_remote_activity_interstitial);
        this.remoteConfig = remoteConfig;

        loadInterstitialAd();

        loadRewardedAd();
        initNativeAd();
        loadNativeAd();
        this.sharedPrefInstance = SharedPrefHelper.getInstance(context);
    }

    /**
     * Static and independent of any instance: initializes the Mobile Ads SDK and, once it
     * finishes, logs each adapter's description and latency from the status map.
     */
    public static void start(Context context) {
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (null != status) {
                    Log.d(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });
    }

    public boolean userHasAdsFree() {
        // The flag key is the one BillingDataSource sets after a lifetime purchase, so either a
        // purchase or a recent reward makes the user ad-free.
        return sharedPrefInstance.isFlagEnabled("IS_ADS_FREE_KEY", false) || isAdsFreeFromRewardVideo();
    }

    private void initNativeAd() {
        NativeAd.OnNativeAdLoadedListener adLoadedListener = getOnNativeAdLoadedListener();
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                nativeAdLoaded = false;
            }
        };
        // One loader is built and reused; each loadAd call on it reports to the loaded listener
        // below or to onAdFailedToLoad above.
        nativeAdLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.ad_unit_id_native_choose_banner))
                .forNativeAd(adLoadedListener)
                .withAdListener(adListener)
                .build();
    }

    private NativeAd.OnNativeAdLoadedListener getOnNativeAdLoadedListener() {
        // Runs when a native load completes. If a screen already asked for a native ad
        // (templateView non-null), the ad is bound at once and the container is revealed unless
        // the user is ad-free, so a slow load still appears.
        return nativeAd -> {
            mNativeAd = nativeAd;
            nativeAdLoaded = true;
            if (templateView != null) {
                setNativeAdOnTemplateView(templateView);
                if(!userHasAdsFree()) {
                    nativeAdContainer.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void loadNativeAd() {
        nativeAdLoader.loadAd(new AdRequest.Builder().build());
    }

    public void showNativeAd (LinearLayout nativeAdContainer, TemplateView templateView) {
        this.nativeAdContainer = nativeAdContainer;
        this.templateView = templateView;
        // The random gate is rolled on every call, so the same screen can show the ad on one visit
        // and hide it on the next.
        if(!userHasAdsFree() && isShowBannerAdCondition(remoteConfig.getIntValue("chance_for_native_banner")) ) {
            this.nativeAdContainer.setVisibility(View.VISIBLE);
            if(nativeAdLoader == null) {
                initNativeAd();
                loadNativeAd();
            }
            // With no ad ready, a load starts and the container stays hidden until the loaded
            // listener binds it through the saved templateView.
            if (!nativeAdLoaded) {
                loadNativeAd();
                nativeAdContainer.setVisibility(View.GONE);
            } else {
                nativeAdContainer.setVisibility(View.VISIBLE);
                setNativeAdOnTemplateView(templateView);
            }

        } else {
            this.nativeAdContainer.setVisibility(View.GONE);
            // A load that completes later leaves this container hidden.
            this.templateView = null;
        }
    }

    private boolean isShowBannerAdCondition (int chance) {
        // nextInt(100) yields 0 to 99, so a chance of 30 passes for 70 to 99, which is 30 of 100
        // values (30%). A chance of 0 never passes and 100 always passes.
        return rand.nextInt(100) >= 100 - chance;
    }

    private void setNativeAdOnTemplateView(TemplateView templateView) {
        // Gives the call-to-action button the app's green background before the ad is attached.
        ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.green));
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withCallToActionBackgroundColor(colorDrawable).build();
        templateView.setStyles(styles);
        templateView.setNativeAd(mNativeAd);
    }


    public void loadBanner (AdView bannerAd) {
        // Uses the same ad-free check and random gate as the native ad, with its own remote-config
        // chance.
        if(!userHasAdsFree() && isShowBannerAdCondition(remoteConfig.getIntValue("chance_for_bottom_banner"))) {
            bannerAd.setVisibility(View.VISIBLE);
            bannerAd.loadAd(new AdRequest.Builder().build());
        } else {
            bannerAd.setVisibility(View.GONE);
        }
    }

    /**
     * Only consumes an already loaded ad. When none is ready it just starts a load, so the
     * earliest possible show is on a later call.
     */
    public void showInterstitialAd(int interstitialChance, int currentNavNum, Activity activity) {
        if (userHasAdsFree()) return;
        if (mInterstitialAd != null) {
            if (isShowInterstitialCondition(interstitialChance, currentNavNum)) {
                mInterstitialAd.show(activity);
                // Recorded right after show() so the navigation gap in isShowInterstitialCondition
                // is measured from this navigation.
                this.showedInterstitialOnNavNum = currentNavNum;
            }
        } else {
            loadInterstitialAd();
        }
    }

    public void showRewardedAd(Activity activityContext) {
        if (userHasAdsFree()) return;
        if (mRewardedAd != null) {
            // The reward callback stores the current time, which makes userHasAdsFree true for the
            // next hour.
            mRewardedAd.show(activityContext, (RewardItem rewardItem) -> updateLastTimeWatchedReward());
        } else {
            loadRewardedAd();
        }
    }

    private void setInterstitialCallback () {
        mInterstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "interstitial ad is dismissed.");
                        isShowingInterstitial = false;
                        // A new ad is requested only after dismissal, so a replacement is not
                        // loaded while one is still on screen.
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        isShowingInterstitial = false;
                        // With the field null, the next showInterstitialAd call starts a new load.
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "interstitial ad is showing.");
                        isShowingInterstitial = true;
                        // Cleared as soon as the ad appears so the same ad cannot be shown twice.
                        mInterstitialAd = null;
                        interstitialShowCounter++;
                    }
                });
    }

    private void loadInterstitialAd () {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.d(TAG, "Loaded new interstitial ad.");
                mInterstitialAd = interstitialAd;
                setInterstitialCallback();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    private boolean isShowInterstitialCondition (int interstitialChance, int curNavCount) {
        // Both the random roll and the navigation gap must pass. Example: last shown at navigation
        // 4, even counter and nav_screens_before_inter_one = 3 give a gap of 3, so only navigation
        // 7 or later qualifies.
        return (rand.nextInt(100) >= 100 - interstitialChance) &&
                (curNavCount >= showedInterstitialOnNavNum + getNavMinShowNum());
    }

    private int getNavMinShowNum () {
        // Counter 0, 2, 4… uses the first gap and 1, 3… the second, so the required gap alternates
        // after each shown interstitial.
        if (interstitialShowCounter % 2 == 0) {
            return getRemoteConfigParamValue("nav_screens_before_inter_one");
        } else {
            return getRemoteConfigParamValue("nav_screens_before_inter_sec");
        }
    }

    private int getRemoteConfigParamValue(String paramKey) {
        if (remoteConfig != null) {
            return remoteConfig.getIntValue(paramKey);
        }
        // Without remote config the built-in default is parsed as an int; a key absent from
        // DEFAULTS becomes "null" and parseInt throws NumberFormatException.
        return Integer.parseInt(String.valueOf(FBRemoteConfig.DEFAULTS.get(paramKey)));
    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String unitId = this.context.getString(R.string.ad_unit_id_reward_video);
        RewardedAd.load(context, unitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                Log.d(TAG, "RewardedAd was loaded.");
                mRewardedAd = rewardedAd;
                setRewardedAdCallbacks();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d(TAG, loadAdError.getMessage());
                mRewardedAd = null;
            }
        });
    }

    private void setRewardedAdCallbacks() {
        if (mRewardedAd == null) return;
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "reward ad is showing.");
                isShowingReward = true;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                isShowingReward = false;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "reward ad is dismissed.");
                isShowingReward = false;
                // The shown ad is used up, so the field is cleared and a replacement load starts.
                mRewardedAd = null;
                loadRewardedAd();
            }
        });
    }

    private void updateLastTimeWatchedReward() {
        sharedPrefInstance.setValue("LAST_WATCHED_REWARD_TIMESTAMP", System.currentTimeMillis());
    }

    private boolean isAdsFreeFromRewardVideo() {
        // Ad-free only while fewer than one whole hour has passed since the stored reward time;
        // contains() guards the case where no reward was ever watched.
        return sharedPrefInstance.contains("LAST_WATCHED_REWARD_TIMESTAMP")
                && compareHoursPassed(sharedPrefInstance.getLong("LAST_WATCHED_REWARD_TIMESTAMP", System.currentTimeMillis()), System.currentTimeMillis()) < 1;
    }

    private static long compareHoursPassed(long savedTime, long endtime) {
        long diff = endtime - savedTime;
        // Integer division truncates, so 59 minutes gives 0 (ad-free) and 61 minutes gives 1 (ads
        // return).
        return diff / (60 * 60 * 1000);
    }

    public boolean isShowingInterstitial() {
        return isShowingInterstitial;
    }

    public boolean isShowingReward() {
        return isShowingReward;
    }

    /**
     * Returns the flag set by setPopStackNavigation; nothing in this class reads it.
     */
    public boolean ignorePopStackNavigation() {
        return isPopStackNavigation;
    }

    public void setPopStackNavigation(boolean popStackNavigation) {
        isPopStackNavigation = popStackNavigation;
    }
}
