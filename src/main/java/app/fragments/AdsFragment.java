/*
 * Puts one banner ad into the banner container of the fragment's view, choosing between a normal
 * AdView and a native content ad. The choice is made in onViewCreated. The normal AdView is
 * forwarded the fragment's resume and pause calls, and both ad objects are destroyed with the
 * view. Each ad object is held in a field only from creation until onDestroyView releases it, so a
 * newly created view gets new ads.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.ads.AdMob;
import app.ads.Ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Shows one banner ad, normal or native, in the {@code R.id.ads__banner_container} of its view.
 * On its own it inflates {@code R.layout.fragment__ads}; subclasses bring their own layout holding
 * that container. A failed ad leaves the container empty.
 */
public class AdsFragment extends BaseFragment {

    /**
     * Prefix for the keys of this class's arguments, so they cannot clash with keys of other
     * classes.
     */
    private static final String CLASSNAME = AdsFragment.class.getName();

    /**
     * Whether the fragment's content is laid out compactly (a subclass decides what that means).<br>
     * Type: {@code boolean}, optional, input, by default {@link #isUsingNativeBannerAd()}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_COMPACT_MODE = CLASSNAME + ".COMPACT_MODE";

    /**
     * Set only while a normal banner belongs to the current view; null otherwise, which makes the
     * lifecycle calls below skip it.
     */
    private AdView adView;
    /**
     * Set only once a native ad has loaded into a live view, so that onDestroyView can destroy it.
     */
    private NativeContentAd nativeContentAd;

    /**
     * By default the banner kind of the lists ({@link Ads}).
     */
    protected boolean isUsingNormalBannerAd() {
        return Ads.isUsingNormalBannerInLists(getContext());
    }

    /**
     * Asked only when isUsingNormalBannerAd returns false, since the normal banner wins when both
     * are true.
     */
    protected boolean isUsingNativeBannerAd() {
        return Ads.isUsingNativeBannerInLists(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__ads, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners below capture this container, so a late callback edits the container of
        // the view that started the load.
        final ViewGroup container = view.findViewById(R.id.ads__banner_container);
        // When neither kind is in use, no ad is requested and the container keeps whatever the
        // layout puts in it.
        if (isUsingNormalBannerAd()) {
            adView = new AdView(getContext());
            adView.setAdUnitId(AdMob.getBannerAdUnitId(getContext()));
            adView.setAdSize(AdMob.BANNER_AD_SIZE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Drops the AdView added below, so a failed load shows nothing in its place.
                    container.removeAllViews();
                }
            });
            container.addView(adView);
            // The request is sent only after the AdView is in the container, so a loaded ad is
            // shown at once.
            adView.loadAd(AdMob.newAdRequest());
        } else if (isUsingNativeBannerAd())
            new AdLoader.Builder(getContext(), AdMob.getNativeAdAdvancedAdUnitId(getContext()))
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            // The load is asynchronous and can finish after the view is gone;
                            // onDestroyView has already run then, so the ad is destroyed here or
                            // it would never be.
                            if (getView() == null) {
                                ad.destroy();
                                return;
                            }
                            nativeContentAd = ad;
                            NativeContentAdView contentAdView = (NativeContentAdView) getLayoutInflater().inflate(
                                    R.layout.google__ad_mob__native_ad_advanced__content__for__lists,
                                    container, false);
                            AdMob.populateNativeAdAdvancedContentAdView(ad, contentAdView);
                            // Clears the container before adding, so a later load replaces the
                            // earlier ad view rather than stacking a second one.
                            container.removeAllViews();
                            container.addView(contentAdView);
                        }
                    })
                    .withNativeAdOptions(AdMob.buildNativeAdAdvancedOptions())
                    .build()
                    .loadAd(AdMob.newAdRequest());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner after the fragment has resumed.
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        // Pauses the banner before the fragment pauses; this is the reverse of the order used in
        // onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            // Nulling the field keeps onResume and onPause from reaching a destroyed AdView until
            // a new view creates another.
            adView.destroy();
            adView = null;
        }
        if (nativeContentAd != null) {
            nativeContentAd.destroy();
            nativeContentAd = null;
        }
        super.onDestroyView();
    }
}
