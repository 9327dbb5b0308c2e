package app.activities;

import android.os.Bundle;
import android.view.View;

import app.R;
import app.ads.AdMob;
import app.services.JobService;
import app.utils.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.underdogs.Nullable;

/**
 * An activity with ads: an AdMob interstitial, loaded at start and again after each showing, and
 * the banner of its layout ({@code R.id.activity__ads}). On resume it syncs the ad
 * settings with the web service when the last sync is older than
 * {@link AppSettings.Ads#SERVER_SYNC_MIN_PERIOD}.
 */
public abstract class BaseAdsActivity extends ActivityWithFragments {

    private InterstitialAd interstitialAd;

    /**
     * Run once the interstitial shown for the second provider has closed.
     */
    private Runnable onSecondInterstitialAdClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdMob.getInterstitialAdUnitId(this));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onInterstitialAdClosed();
            }
        });
        interstitialAd.loadAd(AdMob.newAdRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (System.currentTimeMillis() - AppSettings.Ads.getLastServerSynced(this)
                > AppSettings.Ads.SERVER_SYNC_MIN_PERIOD)
            JobService.IntentBuilder.newAdSettingsUpdater(this).start();
    }

    public boolean isInterstitialAdLoaded() {
        return interstitialAd.isLoaded();
    }

    /**
     * @return {@code true} if the interstitial was loaded and is now shown;
     * {@link #onInterstitialAdClosed()} follows when it closes.
     */
    protected boolean showInterstitialAd() {
        if (!isInterstitialAdLoaded())
            return false;
        interstitialAd.show();
        return true;
    }

    /**
     * Loads the next interstitial. Subclasses call {@code super}.
     */
    protected void onInterstitialAdClosed() {
        interstitialAd.loadAd(AdMob.newAdRequest());
        Runnable task = onSecondInterstitialAdClosed;
        onSecondInterstitialAdClosed = null;
        if (task != null)
            task.run();
    }

    /**
     * The player screen's interstitial of the second provider ({@link AppSettings.Ads#getSecondProviderId}),
     * if enabled in the ad settings. The second providers' SDKs are not in this build, so the AdMob
     * interstitial is shown in its place.
     *
     * @param onClosed run once the ad has closed; may be {@code null}.
     * @return {@code true} if an ad is shown.
     */
    public boolean showSecondInterstitialAdsOnPlayerScreen(@Nullable Runnable onClosed) {
        if (!AppSettings.Ads.isSecondInterstitialAdEnabledOnPlayerScreen(this) || !showInterstitialAd())
            return false;
        onSecondInterstitialAdClosed = onClosed;
        return true;
    }

    /**
     * A native ad shown when the user leaves, which would then finish the activity if asked to. The
     * app's only native ads are AdMob's, and they get no fill in this build.
     *
     * @return {@code false}: no ad is shown, so the caller handles leaving itself.
     */
    public boolean showNativeAdFragmentForLeaving(boolean finishActivityOnClose) {
        return false;
    }

    /**
     * Shows or hides the activity's banner, e.g. hidden while the soft keyboard is up.
     */
    public void showBannerAdContainer(boolean show) {
        findViewById(R.id.activity__ads).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
