/* Stand-in for Google Mobile Ads (not served by any registry): loads succeed, show() reports shown then dismissed. */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
