/*
 * Runs background jobs chosen by intent action: downloading ad settings, playing a radio schedule,
 * re-arming the radio schedule alarms, and showing the app-use reminder and arming its alarm.
 * onStartCommand maps each action to a CommandHandler and hands it to executeCommand, while the
 * static IntentBuilder factories build the matching intents for callers and for pending intents.
 * The jobs chain through alarms: AlarmsUpdaterForRadioSchedules schedules one RadioScheduleRunner
 * per enabled schedule, plus itself at the earliest of those times. AppUseReminderUpdater arms a
 * repeating alarm that later delivers AppUseReminder.
 */
package app.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.DateTime;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Service to execute the back-end tasks.
 */
public final class JobService extends WakeLockService {

    private static final String CLASSNAME = JobService.class.getName();

    /**
     * onStartCommand and the IntentBuilder factories both use these constants, so an action string
     * only has to change here.
     */
    public static final String ACTION_UPDATE_APP_USE_REMINDER = CLASSNAME +
            ".UPDATE_APP_USE_REMINDER";
    public static final String ACTION_REMIND_USER_TO_USE_APP = CLASSNAME +
            ".REMIND_USER_TO_USE_APP";
    public static final String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = CLASSNAME +
            ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    public static final String ACTION_RUN_RADIO_SCHEDULE = CLASSNAME + ".RUN_RADIO_SCHEDULE";
    public static final String ACTION_UPDATE_AD_SETTINGS = CLASSNAME + ".UPDATE_AD_SETTINGS";

    /**
     * RadioScheduleRunner reads this with -1 as the missing value, so a schedule ID of -1 is
     * treated as absent.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_RADIO_SCHEDULE_ID = CLASSNAME + ".RADIO_SCHEDULE_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it is left to the base service.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        if (ACTION_UPDATE_APP_USE_REMINDER.equals(action))
            executeCommand(new AppUseReminderUpdater(intent, flags, startId));
        else if (ACTION_REMIND_USER_TO_USE_APP.equals(action))
            executeCommand(new AppUseReminder(intent, flags, startId));
        else if (ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES.equals(action))
            executeCommand(new AlarmsUpdaterForRadioSchedules(intent, flags, startId));
        else if (ACTION_RUN_RADIO_SCHEDULE.equals(action))
            executeCommand(new RadioScheduleRunner(intent, flags, startId));
        else if (ACTION_UPDATE_AD_SETTINGS.equals(action))
            executeCommand(new AdSettingsUpdater(intent, flags, startId));
        else
            return super.onStartCommand(intent, flags, startId);
        // Handled actions return START_NOT_STICKY, so the system does not recreate the service
        // with a null intent after killing it. Unknown actions return whatever the base class
        // decides.
        return START_NOT_STICKY;
    }

    /**
     * Update settings for Ad.
     */
    private final class AdSettingsUpdater extends CommandHandler {

        private final Go go = App.newGo("AdSettingsUpdater");

        public AdSettingsUpdater(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                // With no network nothing is fetched, but the finally block below still sends the
                // post pending intents unless the handler was interrupted or cancelled.
                if (!Networks.isNetworkAvailable(getContext())) return;
                final RadioWebService.Server server = RadioWebService.ServerFactory.getServer(
                        getContext());
                final String webServiceUrl = new Uri.Builder()
                        .scheme(server.getScheme())
                        .encodedAuthority(String.format(Locale.US, "%s:%d",
                                server.getHost(),
                                server.getPort()))
                        .encodedPath(server.getUriPathForAds())
                        .build().toString();
                go.d(webServiceUrl);
                final HttpURLConnection conn = RadioWebService.setupConnection(server,
                        Networks.openHttpConnection(webServiceUrl));
                // Adds HTTP Basic authentication: "username:password" is Base64-encoded with
                // NO_WRAP so no line break ends up inside the header value.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        String.format("%s:%s",
                                server.getUsername(),
                                new String(server.getPassword()))
                                .getBytes(),
                        Base64.NO_WRAP));
                try {
                    conn.connect();
                    // The response code is only logged; for error codes getInputStream throws, and
                    // the outer catch logs that failure.
                    go.d("responseCode=" + conn.getResponseCode());
                    final StringBuilder responseMsg = new StringBuilder();
                    final InputStream is = conn.getInputStream();
                    final byte[] buf = new byte[Networks.IO_BUFFER_SIZE];
                    // Reading stops at end of stream, on interruption or cancellation, or once
                    // more than 1024 characters are collected. The limit is checked before each
                    // read, so the text can exceed 1024 by up to one buffer.
                    while (responseMsg.length() <= 1024 && !isInterrupted() && !isCancelled()) {
                        final int read = is.read(buf);
                        if (read < 0) break; // end of the stream
                        responseMsg.append(new String(buf, 0, read));
                    }
                    go.d("responseMsg => " + responseMsg);
                    // A cut-off or non-JSON body throws here, which skips every setting below,
                    // including the last-synced time.
                    final JSONObject jo = new JSONObject(responseMsg.toString());
                    // optBoolean and optInt give false and 0 for absent keys, so a key missing
                    // from the response resets that setting rather than keeping the old value.
                    AppSettings.Ads.setPopupNativeEnabled(getContext(), jo.optBoolean(
                            "ads_popup_native_enabled"));
                    AppSettings.Ads.setInterstitialStartAt(getContext(), jo.optInt(
                            "ads_interstitial_start_at"));
                    AppSettings.Ads.setInterstitialFrequency(getContext(), jo.optInt(
                            "ads_interstitial_frequency"));
                    AppSettings.Ads.setPopupEnabledForBackButtonExit(getContext(), jo.optBoolean(
                            "back_button_exit__popup__enabled"));
                    AppSettings.Ads.setPopupEnabledForExitMenuItem(getContext(), jo.optBoolean(
                            "exit_menu_item__popup__enabled"));
                    AppSettings.Ads.setSecondInterstitialAdEnabledOnPlayerScreen(getContext(),
                            jo.optBoolean(
                                    "second_provider__interstitial_on_player_screen"));
                    AppSettings.Ads.setSecondInterstitialAdStartAt(getContext(), jo.optInt(
                            "second_provider__interstitial__start_at"));
                    AppSettings.Ads.setSecondInterstitialAdFrequency(getContext(), jo.optInt(
                            "second_provider__interstitial__frequency"));
                    // The rewarded period in the next call is converted from hours to milliseconds
                    // and defaults to 1 hour, or 3,600,000 ms; a value of 24 gives 86,400,000 ms.
                    AppSettings.Ads.setNoAdsRewardedVideosEnabled(getContext(), jo.optBoolean(
                            "no_ads_rewarded_videos__enabled", false));
                    // The period is given in hours
                    AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(getContext(),
                            jo.optLong("no_ads_rewarded_videos__rewarded_period", 1L) * 3600 * 1000);
                    String secondProvider = null;
                    // A country-specific key takes priority over the plain second_provider key.
                    // The pattern must match the whole key, ignores case, and quotes the country
                    // code so its characters count literally; with code xx, the key
                    // SECOND_PROVIDER_FOR_XX matches.
                    final String SECOND_PROVIDER_REGEXP = "(?i)^second_provider_for_" +
                            Pattern.quote(AppSettings.getWebServiceCountryCode(getContext())) + "$";
                    final Iterator<String> keys = jo.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        if (key != null && key.matches(SECOND_PROVIDER_REGEXP)) {
                            secondProvider = jo.optString(key);
                            break;
                        }
                    }
                    // optString returns an empty string for an absent key, so the value is never
                    // null after this line. An empty or unrecognised value matches neither pattern
                    // below and leaves the stored provider id unchanged.
                    if (secondProvider == null) secondProvider = jo.optString("second_provider");
                    if (secondProvider != null) {
                        // Accepts "startapp" or "start-app" in any letter case.
                        if (secondProvider.matches("(?i)^start-?app$")) AppSettings.Ads
                                .setSecondProviderId(getContext(),
                                        getResources().getInteger(R.integer.ads__providers__start_app));
                        else if (secondProvider.matches("(?i)^facebook$")) AppSettings.Ads
                                .setSecondProviderId(getContext(),
                                        getResources().getInteger(R.integer.ads__providers__facebook));
                        // NOTE: to add more Ad networks, add a condition block here
                    }
                    // Recorded only after the whole response has been parsed and applied.
                    AppSettings.Ads.setLastServerSynced(getContext(), System.currentTimeMillis());
                } finally {
                    // Runs even when reading or parsing throws, so the connection is always
                    // released.
                    conn.disconnect();
                }
            } catch (Throwable t) {
                // Every failure, including runtime errors, is logged and swallowed here; the post
                // pending intents are still sent unless interrupted or cancelled.
                go.e(t);
            } finally {
                if (!isInterrupted() && !isCancelled())
                    sendPostPendingIntents();
            }
        }
    }// AdSettingsUpdater

    /**
     * Run the radio schedule with the given ID.
     */
    private final class RadioScheduleRunner extends CommandHandler {

        public RadioScheduleRunner(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                // -1 means the extra is missing; returning leaves ok false, so no post pending
                // intents are sent.
                final long radioScheduleId = getIntent().getLongExtra(EXTRA_RADIO_SCHEDULE_ID, -1);
                if (radioScheduleId == -1) return;
                final Uri uri = SimpleContract.getContentItemUri(getContext(),
                        RadioChannelsProvider.class,
                        RadioChannelsProvider.Schedules.class,
                        radioScheduleId);
                final Cursor data = getContentResolver().query(uri, null, null, null, null);
                if (data != null) {
                    try {
                        if (data.moveToFirst()) {
                            // A disabled schedule, or a repeating one whose day mask excludes
                            // today, ends the job without playing and without post intents.
                            if (data.getInt(data.getColumnIndex("enabled")) == 0) return;
                            final int daysInWeek = data.getInt(
                                    data.getColumnIndex("days_in_week"));
                            // A mask of 0 marks a one-time schedule, which plays on whatever day
                            // it fires.
                            if (daysInWeek != 0 && !RadioChannelsProvider.Schedules
                                    .daysInWeekIncludesTodayCalendar(daysInWeek))
                                return;
                            final long channelId = data.getLong(data.getColumnIndex(
                                    "channel_id"));
                            final String backupMediaUri = data.getString(data.getColumnIndex(
                                    "backup_media_uri"));
                            // stop_after is a duration in ms added to the current time when
                            // positive. For example, 1,800,000 stops playback half an hour after
                            // it starts, while 0 or less gives no stop time.
                            final long stopAfter = data.getLong(data.getColumnIndex(
                                    "stop_after"));

                            /* Start to play. */
                            RadioChannelPlayerService
                                    .IntentBuilder.newChannelPlayer(getContext(), channelId)
                                    .setBackupMediaUri(TextUtils.isEmpty(backupMediaUri)
                                            ? null
                                            : Uri.parse(
                                            backupMediaUri)
                                    )
                                    .setStopTime(stopAfter > 0
                                            ? System.currentTimeMillis() + stopAfter
                                            : 0L)
                                    .start();

                            /* Disable this schedule if it runs only once. */
                            if (daysInWeek == 0) {
                                // Runs after playback has started and writes enabled = 0 to the
                                // same item URI through a batch on that URI's authority. This
                                // takes the schedule out of the enabled query used by
                                // AlarmsUpdaterForRadioSchedules.
                                CPOExecutor.IntentBuilder
                                        .newBatchOperations(getContext(), null, uri.getAuthority())
                                        .addOperations(CPOBuilder
                                                .newUpdate(uri)
                                                .withValue("enabled", 0)
                                                .build())
                                        .start();
                            }

                            // Reached only when the row existed and playback was started; a
                            // missing row or a null cursor keeps ok false.
                            ok = true;
                        }
                    } finally {
                        // Closes the cursor on every path, including the early returns above.
                        data.close();
                    }
                }
            } finally {
                if (ok && !isInterrupted() && !isCancelled())
                    sendPostPendingIntents();
            }
        }
    }// RadioScheduleRunner

    /**
     * Perform an update on all schedules in the Schedules table and use
     * {@link android.app.AlarmManager} to schedule to start players.
     */
    private final class AlarmsUpdaterForRadioSchedules extends CommandHandler {

        /**
         * A fixed prefix for command ids. The updater itself is scheduled under this value, and
         * each runner under this value plus "." plus its schedule id, so every schedule and the
         * updater each get a distinct id.
         */
        private final String UUID = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99";

        private final Go go = App.newGo("AlarmsUpdaterForRadioSchedules");

        public AlarmsUpdaterForRadioSchedules(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                // runJob returns true on every path that finishes without throwing, so only an
                // exception skips the post intents.
                if (runJob()) ok = true;
            } finally {
                if (ok && !isInterrupted() && !isCancelled())
                    sendPostPendingIntents();
            }
        }

        /**
         * Really run the job.
         *
         * @return {@code true} if success.
         */
        private boolean runJob() {
            // Stays at Long.MAX_VALUE only when no row is read, and that case returns before the
            // value is used.
            long nearestAlarmTime = Long.MAX_VALUE;
            // We are going to get all enabled schedules
            final Cursor data = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class),
                    null,
                    Strings.join("enabled", '=', 1),
                    null,
                    null);
            // A null cursor skips all scheduling and still reports success.
            if (data != null) {
                try {
                    if (data.moveToFirst()) {
                        // time_in_day is an offset in milliseconds from the start of today,
                        // compared against how far into today the current time is.
                        final long beginOfToday = DateTime.beginOfToday().getTimeInMillis();
                        do {
                            final long radioScheduleId = data.getLong(data.getColumnIndex(
                                    "_id"));
                            final long timeInDay = data.getLong(data.getColumnIndex(
                                    "time_in_day"));
                            // A time still ahead today fires today; otherwise it fires tomorrow.
                            // At 10:00, a 12:00 schedule (43,200,000) fires today and an 08:00 one
                            // (28,800,000) fires tomorrow; a time exactly equal to now also moves
                            // to tomorrow.
                            final long time = timeInDay >
                                    System.currentTimeMillis() - beginOfToday ?
                                    beginOfToday + timeInDay :
                                    beginOfToday + timeInDay + 24 * 3600 * 1000;
                            // This updater runs again at the nearest alarm time.
                            nearestAlarmTime = Math.min(nearestAlarmTime, time);
                            go.i("#runJob() >> scheduling RadioScheduleRunner for radio schedule #" +
                                    radioScheduleId + ", at: " + new Date(time));
                            final PendingIntent cmdRadioScheduleRunner =
                                    JobService.IntentBuilder.newRadioScheduleRunner(getContext(), radioScheduleId)
                                            .buildPendingIntent(0,
                                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            // Each enabled schedule gets its own runner command for its computed
                            // time, keyed by its own id.
                            CommandReceiver.scheduleCommand(getContext(),
                                    cmdRadioScheduleRunner,
                                    UUID + "." + radioScheduleId,
                                    time,
                                    5000);
                        } while (data.moveToNext());
                    } else {
                        // No enabled schedules, nothing to schedule
                        return true;
                    }
                } finally {
                    data.close();
                }
                // Reached only when at least one row was read. When the updater runs again at the
                // earliest fire time, that schedule's time has passed, so the recomputation moves
                // it to the next day and keeps the chain going. With no enabled schedules the
                // early return above skips this step, and nothing re-arms the updater until
                // another caller, such as the boot receiver, starts it.
                go.i("#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: " +
                        new Date(nearestAlarmTime));
                final PendingIntent cmdAlarmsUpdaterForRadioSchedules = JobService.IntentBuilder.
                        newAlarmsUpdaterForRadioSchedules(getContext()).buildPendingIntent(0,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                CommandReceiver.scheduleCommand(getContext(),
                        cmdAlarmsUpdaterForRadioSchedules,
                        UUID,
                        nearestAlarmTime,
                        5000);
            }
            return true;
        }
    }// AlarmsUpdaterForRadioSchedules

    /**
     * A task reminds users to use our app. We use {@link android.app.NotificationManager}.
     */
    private final class AppUseReminder extends CommandHandler {

        /**
         * getClass() here is this inner class, so the tag is its class name. With the fixed id 0,
         * each new reminder replaces the previous notification instead of stacking.
         */
        private final String CLASSNAME = getClass().getName();
        private final String NOTIFICATION_TAG = CLASSNAME;
        private final int NOTIFICATION_ID = 0;

        private final Go go = App.newGo("AppUseReminder");

        public AppUseReminder(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                try {
                    final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);
                    /*
                    Clicking the notification restarts the app's task.
                     */
                    final PendingIntent piNotifContent = new MainActivity.IntentBuilder(getContext())
                            .makeRestartTask()
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The app name fills the placeholder in the reminder text, which serves as
                    // both the ticker and the body.
                    final String message = getString(R.string.ps__remind_user_to_use_app,
                            getString(R.string.app_name));
                    final NotificationCompat.Builder notifBuilder =
                            new NotificationCompat.Builder(getContext())
                                    .setTicker(message)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentText(message)
                                    .setSmallIcon(R.drawable.ic__stat__main)
                                    .setLargeIcon(largeIcon)
                                    .setWhen(System.currentTimeMillis())
                                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setVibrate(new long[]{0, 500})
                                    .setAutoCancel(true)
                                    .setContentIntent(piNotifContent)
                                    ;
                    final Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager
                            .TYPE_NOTIFICATION);
                    // A sound is set only when the device reports a default notification sound.
                    if (notifSound != null) notifBuilder.setSound(notifSound);
                    final NotificationManager notifMan = (NotificationManager) getSystemService
                            (NOTIFICATION_SERVICE);
                    notifMan.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notifBuilder.build());

                    // The bitmap is recycled once the notification has been built and posted.
                    largeIcon.recycle();

                    ok = true;
                } catch (Throwable t) {
                    // Any failure while building or posting leaves ok false, so no post intents
                    // are sent.
                    go.e(t);
                }
            } finally {
                // Unlike the ad and radio schedule handlers, cancellation is not checked here, only
                // interruption.
                if (ok && !isInterrupted()) sendPostPendingIntents();
            }
        }
    }

    /**
     * Set/update an alarm to remind users to use our app.
     */
    private final class AppUseReminderUpdater extends CommandHandler {

        private final Go go = App.newGo("AppUseReminderUpdater");

        public AppUseReminderUpdater(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                try {
                    final long lastAppUse = AppSettings.getUserLastAppUse(getContext());
                    // A value of zero or less means no use has been recorded, so no alarm is armed
                    // and no post intents are sent.
                    if (lastAppUse <= 0) return;
                    final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Remind after one week
                    final long time = lastAppUse + AppSettings.APP_USE_REMINDER_PERIOD;
                    go.i("setting an alarm to remind user to use app at: " + new Date(time));
                    // First fires one reminder period after the last use, then repeats each
                    // period: a last use at T gives reminders at T + P, T + 2P and so on.
                    am.setRepeating(AlarmManager.RTC_WAKEUP,
                            time,
                            AppSettings.APP_USE_REMINDER_PERIOD,
                            JobService.IntentBuilder.newAppUseReminder(getContext())
                                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                    ok = true;
                } catch (Throwable t) {
                    go.e(t);
                }
            } finally {
                if (ok && !isInterrupted()) sendPostPendingIntents();
            }
        }
    }

    /**
     * Builds intents for this service.
     */
    public static final class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newAppUseReminderUpdater(@NonNull Context context) {
            // Every factory fixes the action and passes no data URI; only the runner factory adds
            // an extra.
            return new IntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        @NonNull
        public static IntentBuilder newAppUseReminder(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

        @NonNull
        public static IntentBuilder newAlarmsUpdaterForRadioSchedules(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES, null);
        }

        @NonNull
        public static IntentBuilder newRadioScheduleRunner(@NonNull Context context,
                                                           long radioScheduleId) {
            // The schedule id goes in as a long extra, which RadioScheduleRunner reads back with
            // -1 as the default.
            return new IntentBuilder(context, ACTION_RUN_RADIO_SCHEDULE, null)
                    .setRadioScheduleId(radioScheduleId);
        }

        @NonNull
        public static IntentBuilder newAdSettingsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_AD_SETTINGS, null);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action,
                              @Nullable Uri data) {
            super(context, JobService.class, action, data);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Returns this same builder cast to the type the caller expects, so calls can be chained;
         * T is inferred at the call site.
         */
        public <T extends IntentBuilder> T setRadioScheduleId(long radioScheduleId) {
            getIntent().putExtra(JobService.EXTRA_RADIO_SCHEDULE_ID, radioScheduleId);
            return (T) this;
        }
    }
}
