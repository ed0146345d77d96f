/* Stand-in for Google Mobile Ads (not served by any registry): loads succeed, show() reports shown then dismissed. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
