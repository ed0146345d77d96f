/*
 * Connects to Google Play Billing for one lifetime no-ads in-app product and turns a completed
 * purchase into the IS_ADS_FREE_KEY preference flag that the ad service checks. The single shared
 * instance opens the connection in its constructor. When setup succeeds it queries product
 * details, keeping the no-ads SkuDetails that launchBillingFlow needs, and it queries existing
 * purchases. Both that query and new purchase updates pass through processPurchaseList, which
 * acknowledges the purchase and sets the flag. A failed or lost connection is retried on the main
 * looper after a delay that doubles each time.
 */
package com.pelsalio.philips_remote.service;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the listener for purchase updates, connection state and SKU detail results,
 * so all billing callbacks arrive on this object.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "BillingDataSource";
    public static final String NOADS_LIFETIME_PURCHASE_SKU_ID = "noads.lifetime.purchase";
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * 15 minutes in milliseconds (900,000): the longest wait between reconnect attempts.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
    /**
     * Retries are posted to the main thread's looper.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingClient billingClient;
    private final List<String> knownInappSKUs;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private SkuDetails adsFreeVersionSku;
    private final SharedPrefHelper sharedPrefHelper;

    /**
     * volatile so that a thread passing the first null check in getInstance sees the fully built
     * instance.
     */
    private static volatile BillingDataSource sInstance;

    /**
     * Double-checked locking. The SKU array is used only by the first call; later calls return the
     * existing instance and ignore their arguments.
     */
    public static BillingDataSource getInstance(Application app, String[] knownInappSKUs) {
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(app, knownInappSKUs);
                }
            }
        }
        return sInstance;
    }

    private BillingDataSource(Application app, String[] knownInappSKUs) {
        if (knownInappSKUs == null) {
            this.knownInappSKUs = new ArrayList<>();
        } else {
            // Arrays.asList gives a fixed-size list view backed by the caller's array.
            this.knownInappSKUs = Arrays.asList(knownInappSKUs);
        }

        // Pending purchases are enabled, so purchases that are not yet PURCHASED can reach
        // processPurchaseList, which skips them.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
        this.sharedPrefHelper = SharedPrefHelper.getInstance(app);
    }

    @Override
    public void onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * This is the callback for when connection to the Google Billing server has been established.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            querySkuDetailsAsync();
            refreshPurchasesAsync();
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Reconnects to the billing service after a delay that doubles on each attempt, up to a maximum.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The wait used is the value before doubling: retries come after 1 s, 2 s, 4 s and so on.
        // After 512 s the next doubling (1,024 s) is capped to 900 s, and every later retry waits
        // 900 s.
        handler.postDelayed(() -> billingClient.startConnection(BillingDataSource.this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Called by the BillingLibrary when new purchases are detected.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, including a cancelled purchase, is only logged and leaves the flag
        // unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                processPurchaseList(purchases);
            } else {
                Log.d(TAG, "Null Purchase List Returned from OK response!");
            }
        } else {
            Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: "
                    + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                Log.e(TAG, "onSkuDetailsResponse: Found null or empty SkuDetails.");
            } else {
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.getSku();
                    // Only the no-ads product is kept. Other returned SKUs are logged, and a
                    // repeated entry overwrites the stored one.
                    if (NOADS_LIFETIME_PURCHASE_SKU_ID.equals(sku)) {
                        adsFreeVersionSku = skuDetails;
                    } else {
                        Log.e(TAG, "Unknown sku: " + sku);
                    }
                }
            }
        } else {
            Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * In order to make purchases, you need the {@link SkuDetails} for the item you want to
     * purchase. Google Play uses SKUs (the product IDs) to figure out what to charge you for.
     */
    private void querySkuDetailsAsync() {
        // Skipped when no SKUs were given, in which case adsFreeVersionSku stays null and
        // launchBillingFlow only logs an error.
        if (this.knownInappSKUs != null && !this.knownInappSKUs.isEmpty()) {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(this.knownInappSKUs).build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    /**
     * Fetches all the purchases from the {@link BillingClient} with a callback.
     * Use this for any client-side operation that requires purchase information.
     */
    public void refreshPurchasesAsync() {
        // Results arrive asynchronously, so the log line below runs before the purchases are
        // processed.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                processPurchaseList(list);
            }
        });
        Log.d(TAG, "Refreshing purchases started.");
    }

    private void processPurchaseList(List<Purchase> purchases) {
        if (purchases != null) {
            if (purchases.size() == 0) {
                Log.d(TAG, "Empty purchase list.");
            }
            for (Purchase purchase : purchases) {
                // Only fully completed no-ads purchases count; pending ones are skipped until a
                // later update reports them as purchased.
                if ((purchase.getSkus().contains(NOADS_LIFETIME_PURCHASE_SKU_ID)) &&
                        (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
                    // Unacknowledged purchases are acknowledged with their token; the result is
                    // only logged.
                    if (!(purchase.isAcknowledged())) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Purchase acknowledged.");
                            } else {
                                Log.e(TAG, "Purchase was not acknowledged.");
                            }
                        });
                    }
                    // The flag is set without waiting for the acknowledgement. This code only ever
                    // sets it to true; no path here clears it.
                    sharedPrefHelper.setFlag("IS_ADS_FREE_KEY", true);
                }
            }
        } else {
            Log.d(TAG, "Purchase list is null.");
        }
    }

    public void launchBillingFlow(Activity activity) {
        // Requires a successful product query first; the purchase outcome arrives later in
        // onPurchasesUpdated, not in this return value.
        if (adsFreeVersionSku != null) {
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
            billingFlowParamsBuilder.setSkuDetails(adsFreeVersionSku);

            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Billing flow is in process.");
            } else {
                Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
            }
        } else {
            Log.e(TAG, "SkuDetails not found for: adsFreeVersionSku.");
        }
    }

    /**
     * Null until a product query has returned the no-ads SKU.
     */
    public SkuDetails getAdsFreeVersionSku() {
        return adsFreeVersionSku;
    }
}
