/* Stand-in for the Google native ad templates (not served by any registry): shows the native ad headline. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/** A FrameLayout holding one text line: the ad headline on the style's call-to-action colour. */
public class TemplateView extends FrameLayout {
    private final TextView headlineView;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headlineView = new TextView(context);
        headlineView.setGravity(Gravity.CENTER);
        headlineView.setTextColor(Color.WHITE);
        addView(headlineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getCallToActionBackgroundColor() != null) {
            headlineView.setBackground(styles.getCallToActionBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        headlineView.setText(nativeAd == null ? "" : nativeAd.getHeadline());
    }
}
