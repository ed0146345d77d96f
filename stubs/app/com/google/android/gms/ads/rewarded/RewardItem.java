/* Stand-in for Google Mobile Ads (not served by any registry): loads succeed, show() reports shown then dismissed. */
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants; the app reads nothing from it. */
public class RewardItem {
}
