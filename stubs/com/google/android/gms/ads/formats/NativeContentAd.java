// Stand-in for Google Mobile Ads' NativeContentAd: never loaded here (native ads get no fill).
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract void destroy();
}
