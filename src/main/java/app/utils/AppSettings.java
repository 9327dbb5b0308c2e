/*
 * Keeps the app's persisted settings as static getter/setter pairs over the SimpleSettings
 * key-value store, each setting addressed by a private dotted key. Every getter passes a default,
 * taken from a literal or a resource, which is returned when nothing is stored. Some getters and
 * setters only accept a fixed set of values and fall back or ignore the rest, and some flags are
 * ANDed with a resource-level master switch. The nested classes group related keys under their own
 * prefix. A few methods do more than store a value: they start a reminder job or send a change
 * message.
 */
package app.utils;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import app.R;
import app.services.JobService;

import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Convenient methods to access application settings.
 */
public final class AppSettings {

    public static final boolean FOR_TAKING_SCREENSHOTS = true;

    /**
     * These thresholds and periods are public for other code; nothing in this file compares them
     * with the counters it stores.
     */
    public static final int APP_FULL_FEATURES_REMINDER_AT_PLAY_COUNT         = 5;
    public static final int APP_FULL_FEATURES_REMINDER_AT_START_COUNT        = 5;
    public static final int APP_START_COUNT_ASK_USER_TO_RATE_APP_PERIOD      = 3;
    public static final int FIRST_PLAY_FOR_SHOWING_RATING_DIALOG             = 4;

    /**
     * 86,400,000 ms is one day, so this is 604,800,000 ms; the long suffix makes the product a
     * long.
     */
    public static final long APP_USE_REMINDER_PERIOD = /* 7 days */ 86_400_000L * 7;

    /**
     * The key strings are the only link to data already saved on a device. If a key is renamed,
     * the getter no longer finds the old value and returns its default.
     */
    private static final String KEY_APP_START_COUNT                      = "app.start_count";
    private static final String KEY_APP_WITH_NEW_FEATURES_START_COUNT    = "app.with_new_features.start_count";
    private static final String KEY_PODCASTS_LAST_UPDATE                 = "podcasts.last_update";
    private static final String KEY_USER_ACCEPTED_TO_RATE_APP            = "user.accepted_to_rate_app";
    private static final String KEY_USER_LAST_WORKING_RADIO_REGION_ID    = "user.last_working_radio_region_id";
    private static final String KEY_USER_CHANNEL_PLAYED_COUNT            = "user.channel_played_count";
    private static final String KEY_RADIO_CHANNELS_LAST_UPDATE           = "radio_channels.last_update";
    private static final String KEY_WEB_SERVICE_COUNTRY_CODE             = "web_service.country_code";
    private static final String KEY_USER_LAST_PLAYING_STREAM_ID          = "user.last_playing_stream_id";
    private static final String KEY_USER_LAST_PLAYER_TYPE                = "user.last_player_type";
    private static final String KEY__PLAYER_SCREEN__PLAY_TAP__COUNT      = "player_screen.play_tap.count";
    private static final String KEY_USER_LAST_APP_USE                    = "user.last_app_use";

    /**
     * Stores the value as given; no unit is enforced here.
     */
    public static void setRadioChannelsLastUpdate(@NonNull final Context context, final long time) {
        SimpleSettings.setValue(context, KEY_RADIO_CHANNELS_LAST_UPDATE, time);
    }

    /**
     * Returns 0 when no update time has ever been stored.
     */
    public static long getRadioChannelsLastUpdate(@NonNull final Context context) {
        return SimpleSettings.getLong(context, KEY_RADIO_CHANNELS_LAST_UPDATE, 0);
    }

    public static void setPodcastsLastUpdate(@NonNull final Context context, final long time) {
        SimpleSettings.setValue(context, KEY_PODCASTS_LAST_UPDATE, time);
    }

    /**
     * Returns 0 when no podcast update time has been stored.
     */
    public static long getPodcastsLastUpdate(@NonNull final Context context) {
        return SimpleSettings.getLong(context, KEY_PODCASTS_LAST_UPDATE, 0);
    }

    /**
     * Returns 0 before the first increment.
     */
    public static int getAppStartCount(@NonNull final Context context) {
        return SimpleSettings.getInt(context, KEY_APP_START_COUNT, 0);
    }

    /**
     * This is a read-modify-write step, so it is synchronized on the AppSettings class. Two
     * threads in this process calling through here cannot read the same count and both store the
     * same +1. Example: with 4 stored, it stores and returns 5.
     */
    public static synchronized int incrementAppStartCount(@NonNull final Context context) {
        int count = getAppStartCount(context) + 1;
        SimpleSettings.setValue(context, KEY_APP_START_COUNT, count);
        return count;
    }

    public static int getAppWithNewFeaturesStartCount(@NonNull final Context context) {
        return SimpleSettings.getInt(context, KEY_APP_WITH_NEW_FEATURES_START_COUNT, 0);
    }

    /**
     * Uses the same class lock as incrementAppStartCount, so the two counters' increments are
     * serialized against each other too. With nothing stored, the first call stores and returns 1.
     */
    public static synchronized int incrementAppWithNewFeaturesStartCount(@NonNull final Context context) {
        int count = getAppWithNewFeaturesStartCount(context) + 1;
        SimpleSettings.setValue(context, KEY_APP_WITH_NEW_FEATURES_START_COUNT, count);
        return count;
    }

    /**
     * Returns false until setUserAcceptedToRateApp stores true.
     */
    public static boolean didUserAcceptToRateApp(@NonNull final Context context) {
        return SimpleSettings.getBoolean(context, KEY_USER_ACCEPTED_TO_RATE_APP, false);
    }

    public static void setUserAcceptedToRateApp(@NonNull final Context context,
                                                final boolean accepted) {
        SimpleSettings.setValue(context, KEY_USER_ACCEPTED_TO_RATE_APP, accepted);
    }

    public static void setUserLastWorkingRadioRegionId(@NonNull final Context context,
                                                       final long regionId) {
        SimpleSettings.setValue(context, KEY_USER_LAST_WORKING_RADIO_REGION_ID, regionId);
    }

    /**
     * Returns -1 when no region id has been stored.
     */
    @Nullable
    public static long getUserLastWorkingRadioRegionId(@NonNull final Context context) {
        return SimpleSettings.getLong(context, KEY_USER_LAST_WORKING_RADIO_REGION_ID, -1);
    }

    public static int getUserChannelPlayedCount(@NonNull final Context context) {
        return SimpleSettings.getInt(context, KEY_USER_CHANNEL_PLAYED_COUNT, 0);
    }

    /**
     * Reads the count, adds one and stores it. Example: with 2 stored, it stores and returns 3.
     */
    public static int incrementUserChannelPlayedCount(@NonNull final Context context) {
        final int result = getUserChannelPlayedCount(context) + 1;
        SimpleSettings.setValue(context, KEY_USER_CHANNEL_PLAYED_COUNT, result);
        return result;
    }

    public static int getPlayerScreenPlayTapCount(@NonNull final Context context) {
        return SimpleSettings.getInt(context, KEY__PLAYER_SCREEN__PLAY_TAP__COUNT, 0);
    }

    /**
     * Works the same way as incrementUserChannelPlayedCount, but on the player-screen play-tap
     * key. With nothing stored, it returns 1.
     */
    public static int incrementPlayerScreenPlayTapCount(@NonNull final Context context) {
        final int result = getPlayerScreenPlayTapCount(context) + 1;
        SimpleSettings.setValue(context, KEY__PLAYER_SCREEN__PLAY_TAP__COUNT, result);
        return result;
    }

    /**
     * Returns -1L when no stream id has been stored.
     */
    public static long getUserLastPlayingStreamId(@NonNull final Context context) {
        return SimpleSettings.getLong(context, KEY_USER_LAST_PLAYING_STREAM_ID, -1L);
    }

    public static void setUserLastPlayingStreamId(@NonNull final Context context,
                                                  final long streamId) {
        SimpleSettings.setValue(context, KEY_USER_LAST_PLAYING_STREAM_ID, streamId);
    }

    /**
     * Only -1, 0 and 1 are passed through. Any other stored int, for example 7, is read as -1, so
     * callers see one of three values.
     */
    public static int getUserLastPlayerType(@NonNull final Context context) {
        final int result = SimpleSettings.getInt(context, KEY_USER_LAST_PLAYER_TYPE, -1);
        switch (result) {
            case -1:
            case 0:
            case 1:
                return result;
            default:
                return -1;
        }
    }

    /**
     * Values other than -1, 0 and 1 are dropped silently, and the previously stored type stays in
     * place.
     */
    public static void setUserLastPlayerType(@NonNull final Context context,
                                             final int type) {
        switch (type) {
            case -1:
            case 0:
            case 1:
                SimpleSettings.setValue(context, KEY_USER_LAST_PLAYER_TYPE, type);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0L when no use time has been recorded.
     */
    public static long getUserLastAppUse(@NonNull final Context context) {
        return SimpleSettings.getLong(context, KEY_USER_LAST_APP_USE, 0L);
    }

    public static void setUserLastAppUse(@NonNull final Context context,
                                         final long time) {
        SimpleSettings.setValue(context, KEY_USER_LAST_APP_USE, time);
    }

    /**
     * Writes the current wall-clock time in milliseconds first, then starts the app-use reminder
     * updater job. Calling setUserLastAppUse directly stores the time without starting that job.
     */
    public static void setUserLastAppUseNowAndUpdateReminder(@NonNull final Context context) {
        setUserLastAppUse(context, System.currentTimeMillis());

        // update the app-use reminder
        JobService.IntentBuilder.newAppUseReminderUpdater(context).start();
    }

    /**
     * Falls back to the web_service__country_code string resource when the stored value converts
     * to null or an empty string, which also covers a key that has never been set.
     */
    @NonNull
    public static String getWebServiceCountryCode(@NonNull final Context context) {
        String result = Strings.toString(SimpleSettings.getValue(context, KEY_WEB_SERVICE_COUNTRY_CODE),
                true);
        if (TextUtils.isEmpty(result))
            result = context.getString(R.string.web_service__country_code);
        return result;
    }

    /**
     * A value that converts to null or empty is not stored, so an earlier saved code is kept. To
     * go back to the resource default, the key would have to be removed.
     */
    public static void setWebServiceCountryCode(@NonNull final Context context,
                                                @NonNull final String value) {
        final String trimmedValue = Strings.toString(value);
        if (!TextUtils.isEmpty(trimmedValue))
            SimpleSettings.setValue(context, KEY_WEB_SERVICE_COUNTRY_CODE, trimmedValue);
    }

    //******************************************************************************************************************
    // Different kind of settings

    public static final class Ads {

        /**
         * All keys in Ads are built from this prefix.
         */
        private static final String KEY_PREFIX = "ads";

        private static final String KEY__LAST_SERVER_SYNCED = KEY_PREFIX + ".last_server_synced";

        private static final String KEY__POPUP_NATIVE__ENABLED                   = KEY_PREFIX + ".popup_native.enabled";
        private static final String KEY__INTERSTITIAL__START_AT                  = KEY_PREFIX + ".interstitial.start_at";
        private static final String KEY__INTERSTITIAL__FREQUENCY                 = KEY_PREFIX + ".interstitial.frequency";
        private static final String KEY__SECOND_INTERSTITIAL_AD__START_AT        = KEY_PREFIX + ".second_interstitial_ad.start_at";
        private static final String KEY__SECOND_INTERSTITIAL_AD__FREQUENCY       = KEY_PREFIX + ".second_interstitial_ad.frequency";
        private static final String KEY__BACK_BUTTON_EXIT__POPUP__ENABLED        = KEY_PREFIX + ".back_button_exit.popup.enabled";
        private static final String KEY__EXIT_MENU_ITEM__POPUP__ENABLED          = KEY_PREFIX + ".exit_menu_item.popup.enabled";
        private static final String KEY__SECOND_PROVIDER__ID                     = KEY_PREFIX + ".second_provider.id";
        private static final String KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN
                = KEY_PREFIX + ".second_provider.interstitial_on_player_screen";
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__ENABLED         = KEY_PREFIX + "no_ads_rewarded_videos.enabled";
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__ENDING          = KEY_PREFIX + "no_ads_rewarded_videos.ending";
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD = KEY_PREFIX + "no_ads_rewarded_videos.rewarded_period";

        /**
         * 1,800,000 ms is 30 × 60 × 1000, that is 30 minutes.
         */
        public static final long SERVER_SYNC_MIN_PERIOD = /* 30 minutes */ 1_800_000L;

        /**
         * Returns 0L when no sync has been recorded.
         */
        public static long getLastServerSynced(@NonNull final Context context) {
            return SimpleSettings.getLong(context, KEY__LAST_SERVER_SYNCED, 0L);
        }

        public static void setLastServerSynced(@NonNull final Context context,
                                               final long timeInMillis) {
            SimpleSettings.setValue(context, KEY__LAST_SERVER_SYNCED, timeInMillis);
        }

        /**
         * Defaults to true when nothing is stored.
         */
        public static boolean isPopupNativeEnabled(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__POPUP_NATIVE__ENABLED, true);
        }

        public static void setPopupNativeEnabled(@NonNull final Context context,
                                                 final boolean enabled) {
            SimpleSettings.setValue(context, KEY__POPUP_NATIVE__ENABLED, enabled);
        }

        /**
         * Defaults to 1 when no start point is stored.
         */
        public static int getInterstitialStartAt(@NonNull final Context context) {
            return SimpleSettings.getInt(context, KEY__INTERSTITIAL__START_AT, 1);
        }

        public static void setInterstitialStartAt(@NonNull final Context context,
                                                  final int plays) {
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__START_AT, plays);
        }

        /**
         * Defaults to 3 when no frequency is stored.
         */
        public static int getInterstitialFrequency(@NonNull final Context context) {
            return SimpleSettings.getInt(context, KEY__INTERSTITIAL__FREQUENCY, 3);
        }

        /**
         * Sets the frequency of showing interstitial ads.
         *
         * @param value the new value.
         */
        public static void setInterstitialFrequency(@NonNull final Context context,
                                                    final int value) {
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__FREQUENCY, value);
        }

        /**
         * Defaults to 3, the same as the frequency below.
         */
        public static int getSecondInterstitialAdStartAt(@NonNull final Context context) {
            return SimpleSettings.getInt(context, KEY__SECOND_INTERSTITIAL_AD__START_AT, 3);
        }

        public static void setSecondInterstitialAdStartAt(@NonNull final Context context,
                                                          final int plays) {
            SimpleSettings.setValue(context, KEY__SECOND_INTERSTITIAL_AD__START_AT, plays);
        }

        public static int getSecondInterstitialAdFrequency(@NonNull final Context context) {
            return SimpleSettings.getInt(context, KEY__SECOND_INTERSTITIAL_AD__FREQUENCY, 3);
        }

        public static void setSecondInterstitialAdFrequency(@NonNull final Context context,
                                                            final int value) {
            SimpleSettings.setValue(context, KEY__SECOND_INTERSTITIAL_AD__FREQUENCY, value);
        }

        /**
         * The resource master switch and the stored flag must both be true. When the resource is
         * false, the stored value is not even read, so setPopupEnabledForBackButtonExit cannot
         * turn the popup on.
         */
        public static boolean isPopupEnabledForBackButtonExit(@NonNull final Context context) {
            return context.getResources().getBoolean(R.bool.ads__master__popup_on_back_button_exit__enabled)
                    && SimpleSettings.getBoolean(context, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, true);
        }

        public static void setPopupEnabledForBackButtonExit(@NonNull final Context context,
                                                            final boolean enabled) {
            SimpleSettings.setValue(context, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, enabled);
        }

        /**
         * Unlike the back-button popup, this flag has no resource master switch; only the stored
         * value counts, and it defaults to true.
         */
        public static boolean isPopupEnabledForExitMenuItem(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, true);
        }

        public static void setPopupEnabledForExitMenuItem(@NonNull final Context context,
                                                          final boolean enabled) {
            SimpleSettings.setValue(context, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, enabled);
        }

        /**
         * Starts from the stored id, or from the ads__second_provider resource integer when none
         * is stored. The labeled block CASE then checks that value against the integer resources
         * listed in the array. A match breaks out of CASE and keeps the value. Anything else,
         * including an unknown stored id, is replaced by the fallback provider resource integer
         * assigned just before the block ends.
         */
        public static int getSecondProviderId(@NonNull final Context context) {
            int result = SimpleSettings.getInt(context, KEY__SECOND_PROVIDER__ID,
                    context.getResources().getInteger(R.integer.ads__second_provider));
            CASE:
            {
                for (final int id : new int[]{
                        R.integer.ads__providers__facebook,
                })
                    if (context.getResources().getInteger(id) == result) break CASE;
                result = context.getResources().getInteger(R.integer.ads__providers__start_app);
            }//CASE
            return result;
        }

        /**
         * Any int is stored as given; the check against accepted ids happens only when
         * getSecondProviderId reads it.
         */
        public static void setSecondProviderId(@NonNull final Context context,
                                               final int id) {
            SimpleSettings.setValue(context, KEY__SECOND_PROVIDER__ID, id);
        }

        /**
         * Defaults to true when nothing is stored.
         */
        public static boolean isSecondInterstitialAdEnabledOnPlayerScreen(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN,
                    true);
        }

        public static void setSecondInterstitialAdEnabledOnPlayerScreen(@NonNull final Context context,
                                                                        final boolean enabled) {
            SimpleSettings.setValue(context, KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN, enabled);
        }

        /**
         * Uses the same master-switch AND as the back-button popup. A false resource value forces
         * false whatever is stored.
         */
        public static boolean areNoAdsRewardedVideosEnabled(@NonNull final Context context) {
            return context.getResources().getBoolean(R.bool.ads__master__no_ads_rewarded_videos__enabled)
                    && SimpleSettings.getBoolean(context, KEY__NO_ADS_REWARDED_VIDEOS__ENABLED, true);
        }

        public static void setNoAdsRewardedVideosEnabled(@NonNull final Context context,
                                                         final boolean enabled) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__ENABLED, enabled);
        }

        /**
         * The default is TimeUnit.HOURS.toMillis(1), that is 3,600,000 ms.
         */
        public static long getNoAdsRewardedVideosRewardedPeriod(@NonNull final Context context) {
            return SimpleSettings.getLong(context, KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD,
                    TimeUnit.HOURS.toMillis(1));
        }

        public static void setNoAdsRewardedVideosRewardedPeriod(@NonNull final Context context,
                                                                final long millis) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD, millis);
        }

        /**
         * Returns 0L when no ending time has been stored.
         */
        public static long getNoAdsRewardedVideosEnding(@NonNull final Context context) {
            return SimpleSettings.getLong(context, KEY__NO_ADS_REWARDED_VIDEOS__ENDING, 0L);
        }

        public static void setNoAdsRewardedVideosEnding(@NonNull final Context context,
                                                        final long millis) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__ENDING, millis);
        }

        private Ads() {}

    }//class Ads

    public static final class Player {

        private static final String KEY_PREFIX = "player";

        private static final String KEY__STREAM_TYPE = KEY_PREFIX + ".stream_type";

        //******************************************************************************************
        // Gi3 MESSAGES

        private static final String UUID = "e18b3c55-6dd1-4d89-8349-47787b000567";

        /**
         * The message string is the UUID followed by a fixed suffix. It is public so that
         * receivers can match the string sent by setStreamType.
         */
        public static final String MSG__STREAM_TYPE_CHANGED = UUID + ".stream_type_changed";

        //******************************************************************************************

        /**
         * @see AudioManager
         */
        public static int getStreamType(@NonNull final Context context) {
            final int result = SimpleSettings.getInt(context, KEY__STREAM_TYPE,
                    AudioManager.STREAM_MUSIC);
            switch (result) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    return result;
                default:
                    return AudioManager.STREAM_MUSIC;
            }
        }

        /**
         * @see AudioManager
         */
        public static void setStreamType(@NonNull final Context context,
                                         final int streamType) {
            switch (streamType) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    SimpleSettings.setValue(context, KEY__STREAM_TYPE, streamType);
                    Gi3.sendBroadcast(context, MSG__STREAM_TYPE_CHANGED);
                    break;
                default:
                    break;
            }
        }

        private Player() {}

    }//class Player

    public static final class Features {

        private static final String KEY_PREFIX = "features";

        private static final String KEY__FEATURES__AUDIO_EFFECTS__ENABLED = KEY_PREFIX + ".audio_effects.enabled";
        private static final String KEY__FEATURES__SCHEDULES__ENABLED     = KEY_PREFIX + ".schedules.enabled";
        private static final String KEY__FEATURES__NEWS__ENABLED          = KEY_PREFIX + ".news.enabled";

        /**
         * When nothing is stored, the feature__audio_effects__enabled resource decides. Once a
         * value is set, the stored value wins in both directions.
         */
        public static boolean areAudioEffectsEnabled(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__FEATURES__AUDIO_EFFECTS__ENABLED,
                    context.getResources().getBoolean(R.bool.feature__audio_effects__enabled));
        }

        public static void setAudioEffectsEnabled(@NonNull final Context context,
                                                  final boolean enabled) {
            SimpleSettings.setValue(context, KEY__FEATURES__AUDIO_EFFECTS__ENABLED, enabled);
        }

        /**
         * Same rule as audio effects: the stored value overrides the feature__schedules__enabled
         * resource, which is only the default.
         */
        public static boolean areSchedulesEnabled(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__FEATURES__SCHEDULES__ENABLED,
                    context.getResources().getBoolean(R.bool.feature__schedules__enabled));
        }

        public static void setSchedulesEnabled(@NonNull final Context context,
                                               final boolean enabled) {
            SimpleSettings.setValue(context, KEY__FEATURES__SCHEDULES__ENABLED, enabled);
        }

        /**
         * Same rule again; feature__news__enabled is used only while nothing is stored.
         */
        public static boolean areNewsEnabled(@NonNull final Context context) {
            return SimpleSettings.getBoolean(context, KEY__FEATURES__NEWS__ENABLED,
                    context.getResources().getBoolean(R.bool.feature__news__enabled));
        }

        public static void setNewsEnabled(@NonNull final Context context,
                                          final boolean enabled) {
            SimpleSettings.setValue(context, KEY__FEATURES__NEWS__ENABLED, enabled);
        }

        /**
         * True only when all three features are enabled; evaluation stops at the first false.
         */
        public static boolean areAllFeaturesEnabled(@NonNull final Context context) {
            return areAudioEffectsEnabled(context)
                    && areSchedulesEnabled(context)
                    && areNewsEnabled(context);
        }

        private Features() {}

    }//class Features

    public static final class Firebase {

        private static final String KEY_PREFIX = "firebase";

        private static final String KEY__EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT
                = KEY_PREFIX + ".event_user_listened_to_radio_for_1_plus_minutes_last_sent";

        /**
         * Returns 0L when the event has never been recorded as sent.
         */
        public static long getEventUserListenedToRadioFor1PlusMinutesLastSent(@NonNull final Context context) {
            return SimpleSettings.getLong(context,
                    KEY__EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT, 0L);
        }

        public static void setEventUserListenedToRadioFor1PlusMinutesLastSent(@NonNull final Context context,
                                                                              final long millis) {
            SimpleSettings.setValue(context,
                    KEY__EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT, millis);
        }

        private Firebase() {}

    }//class Firebase

    //******************************************************************************************************************

    private AppSettings() {}

}
