package app.utils;

import android.content.Context;
import android.text.TextUtils;

import app.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class for Google Analytics.
 */
public final class GoogleAnalytics {

    public static final String SCREEN_APP_WIDGET_SETTINGS       = "App Widget Settings";
    public static final String SCREEN_FAVORITE_RADIO_CHANNELS   = "Favorite Radio Channels";
    public static final String SCREEN_HOME                      = "Home";
    public static final String SCREEN_RADIO_CHANNELS            = "Radio Channels";
    public static final String SCREEN_RADIO_CHANNEL_SEARCH      = "Radio Channel Search";
    public static final String SCREEN_RADIO_REGIONS             = "Radio Regions";
    public static final String SCREEN_PODCASTS                  = "Podcasts";
    public static final String SCREEN_RADIO_PLAYER              = "Radio Player";
    public static final String SCREEN_NEWS                      = "News";

    /**
     * Holds one tracker shared across calls; it stays null while Analytics is disabled, so the
     * checks below run again on every call.
     */
    private static final AtomicReference<Tracker> tracker = new AtomicReference<>();

    /**
     * Gets the default tracker.
     *
     * @param context the context.
     * @return the default tracker, or {@code null} if Analytics is disabled.
     */
    @Nullable
    public static Tracker getTracker(@NonNull final Context context) {
        // Fast check
        Tracker result = tracker.get();
        // Once a tracker is cached, later changes to the resources are not looked at again.
        if (result != null) return result;

        // We've done the fast check, this time we can proceed

        if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
            return null;

        final String trackingId = context.getString(R.string.google_analytics__tracking_id);
        if (TextUtils.isEmpty(trackingId))
            return null;

        // Uses the application context so the cached tracker keeps no reference to an Activity.
        result = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext())
                .newTracker(trackingId);

        // Two threads can each build a tracker at the same time. Only the first one stored is
        // kept, and the other thread returns the stored tracker, so every caller ends up with the
        // same instance.
        return tracker.compareAndSet(null, result)
                ? result
                : tracker.get();
    }//getTracker()

    /**
     * Sends a screen view.
     * <p>
     * This method will call {@link #getTracker(Context)} to get the default tracker. If the default tracker is
     * {@code null}, this method will do nothing.
     * </p>
     *
     * @param context    the context.
     * @param screenName a human-readable name by which this screen will be identified. The screen name will appear in the Screens report in
     *                   Google Analytics.
     */
    public static void sendScreenView(@NonNull final Context context,
                                      @NonNull final String screenName) {
        // The value returned by getTracker; may be null.
        final Tracker defaultTracker = getTracker(context);
        if (defaultTracker != null) {
            // The screen name is set on the shared tracker, so it stays in place for later hits
            // until it is set again.
            defaultTracker.setScreenName(screenName);
            defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }//sendScreenView()

    private GoogleAnalytics() {}

}
