package app.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import app.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * AdMob helpers: ad unit ids (string resources), requests and the filling of native ad views.
 */
public final class AdMob {

    public static final AdSize BANNER_AD_SIZE = AdSize.BANNER;

    /**
     * Always: the Mobile Ads SDK needs API 14, below the app's minimum (16).
     */
    public static boolean isSupported(@NonNull Context context) {
        return true;
    }

    @NonNull
    public static AdRequest newAdRequest() {
        return new AdRequest.Builder().build();
    }

    @NonNull
    public static String getBannerAdUnitId(@NonNull Context context) {
        return context.getString(R.string.google_ad_mob__banner_ad_unit_id);
    }

    @NonNull
    public static String getInterstitialAdUnitId(@NonNull Context context) {
        return context.getString(R.string.google_ad_mob__interstitial_ad_unit_id);
    }

    @NonNull
    public static String getNativeAdAdvancedAdUnitId(@NonNull Context context) {
        return context.getString(R.string.google_ad_mob__native_ad_advanced_ad_unit_id);
    }

    /**
     * @return {@code null} when the resource is empty: the app has no rewarded videos then.
     */
    @Nullable
    public static String getRewardedVideoAdUnitId(@NonNull Context context) {
        String result = context.getString(R.string.google_ad_mob__rewarded_video_ad_unit_id);
        return TextUtils.isEmpty(result) ? null : result;
    }

    @NonNull
    public static NativeAdOptions buildNativeAdAdvancedOptions() {
        return new NativeAdOptions.Builder().build();
    }

    /**
     * Shows the ad's headline in the view's {@code R.id.ad__headline} and registers the ad with it.
     */
    public static void populateNativeAdAdvancedAppInstallAdView(@NonNull NativeAppInstallAd ad,
                                                                @NonNull NativeAppInstallAdView view) {
        TextView headline = view.findViewById(R.id.ad__headline);
        headline.setText(ad.getHeadline());
        view.setHeadlineView(headline);
        view.setNativeAd(ad);
    }

    /**
     * Same as {@link #populateNativeAdAdvancedAppInstallAdView} for a content ad.
     */
    public static void populateNativeAdAdvancedContentAdView(@NonNull NativeContentAd ad,
                                                             @NonNull NativeContentAdView view) {
        TextView headline = view.findViewById(R.id.ad__headline);
        headline.setText(ad.getHeadline());
        view.setHeadlineView(headline);
        view.setNativeAd(ad);
    }

    private AdMob() {}
}
