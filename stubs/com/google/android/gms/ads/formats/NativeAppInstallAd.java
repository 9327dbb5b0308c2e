// Stand-in for Google Mobile Ads' NativeAppInstallAd: never loaded here (native ads get no fill).
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract void destroy();
}
