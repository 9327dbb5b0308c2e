// Stand-in for Google Mobile Ads' NativeAppInstallAdView: the root view of an app-install ad layout.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAppInstallAdView extends FrameLayout {
    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {}

    public void setNativeAd(NativeAppInstallAd ad) {}
}
