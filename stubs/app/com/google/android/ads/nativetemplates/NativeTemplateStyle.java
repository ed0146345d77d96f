/* Stand-in for the Google native ad templates (not served by any registry): shows the native ad headline. */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    private final ColorDrawable callToActionBackgroundColor;

    private NativeTemplateStyle(ColorDrawable callToActionBackgroundColor) {
        this.callToActionBackgroundColor = callToActionBackgroundColor;
    }

    public ColorDrawable getCallToActionBackgroundColor() {
        return callToActionBackgroundColor;
    }

    /**
     * This builder keeps only the call-to-action background, whereas the real style also takes
     * fonts and text colours.
     */
    public static class Builder {
        private ColorDrawable callToActionBackgroundColor;

        public Builder withCallToActionBackgroundColor(ColorDrawable color) {
            this.callToActionBackgroundColor = color;
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle(callToActionBackgroundColor);
        }
    }
}
