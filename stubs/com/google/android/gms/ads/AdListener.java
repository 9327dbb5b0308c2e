// Stand-in for Google Mobile Ads' AdListener: callbacks of banners, interstitials and ad loaders.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}
}
