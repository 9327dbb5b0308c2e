// Stand-in for Google Mobile Ads' RewardedVideoAdListener: callbacks of a rewarded video ad.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem reward);
    void onRewardedVideoAdFailedToLoad(int errorCode);
    void onRewardedVideoAdLoaded();
    void onRewardedVideoAdOpened();
    void onRewardedVideoStarted();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAdLeftApplication();
}
