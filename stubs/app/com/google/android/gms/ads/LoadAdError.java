/* Stand-in for Google Mobile Ads (not served by any registry): loads succeed, show() reports shown then dismissed. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
