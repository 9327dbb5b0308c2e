/*
 * Reacts to four broadcasts: boot completion, its own internal radio-channel update action,
 * package replacement and phone call state changes. On boot it arms a repeating wake-up alarm that
 * sends the internal action back to this same receiver, and it asks JobService to restore the
 * use-reminder alarm and the radio schedule alarms. The internal action and the replacement of one
 * fixed package both start the all-regions channel updater, and the package path also refreshes
 * podcasts. When the phone returns to idle, it schedules the last played channel to resume.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

/**
 * A receiver to deal with common system events.
 */
public final class CommonReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommonReceiver.class.getName();

    /**
     * Namespaced under this class name; the alarm built in scheduleToUpdateRadioChannels carries
     * this exact action back into onReceive, where it is matched.
     */
    private static final String INTERNAL_ACTION_UPDATE_RADIO_CHANNELS = CLASSNAME +
            ".INTERNAL.UPDATE_RADIO_CHANNELS";

    private final Go go = App.newGo("CommonReceiver");

    public CommonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch compares against one action, and any other action falls through with no
        // effect.
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            /* Update radio channels at 05:00 AM every two days. */
            scheduleToUpdateRadioChannels(context);

            /*
             * Update Reminder to use app.
             * If the app has never been used, nothing gets scheduled.
             */
            JobService.IntentBuilder.newAppUseReminderUpdater(context).start();

            /*
             * Recovering all alarms for radio schedules.
             */
            JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(context).start();
        } else if (INTERNAL_ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            // Holds a partial wake lock for 10,000 ms under this class's name so the CPU stays up
            // while the updater is started from the alarm wake-up. Only this alarm path forces the
            // update from the server; the package-replaced path below does not.
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 10_000);
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                    .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true).start();
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            final Uri data = intent.getData();
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name; a missing URI gives null, which fails the comparison below.
            final String packageName = data != null ? data.getSchemeSpecificPart() : null;
            // A replacement of any other package is ignored, so only this one package triggers the
            // database refresh.
            if ("com.radiogratis.Albania".equals(packageName)) {
                go.i("#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService & " +
                        "PodcastUpdaterService to update databases...");
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true)
                        .start();
                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(context).start();
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                // When a call is ringing or in progress, control falls through to the break and
                // nothing is scheduled.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes the last played channel one second from now, under a random id so
                    // each idle event schedules its own command, keeping the CPU awake for 3000 ms
                    // meanwhile.
                    CommandReceiver.scheduleCommand(context,
                            RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context)
                                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                            UUID.randomUUID(), System.currentTimeMillis() + 1000, 3000);
                    break;
            }
        }
    }

    /**
     * Schedule to update radio channels from server. It will run every two days at 5:00 AM.
     *
     * @param context context.
     */
    public static void scheduleToUpdateRadioChannels(@NonNull Context context) {
        // Builds a time of 05:00:00.000 today, in local time, starting from the current instant.
        final Calendar calendar = Calendar.getInstance();
        for (int field : new int[]{Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE})
            calendar.set(field, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        // If 05:00 today has already passed or is exactly now, the first run moves to tomorrow.
        // For example, at 14:30 the first alarm is 05:00 the next day, while at 03:10 it is 05:00
        // today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.MILLISECOND, 24 * 3600 * 1000);
        // By default, will be updated at 5:00 AM every two days.
        final PendingIntent updateRadioChannels = PendingIntent.getBroadcast(context,
                0,
                new Intent(context, CommonReceiver.class).setAction(
                        INTERNAL_ACTION_UPDATE_RADIO_CHANNELS),
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
        // before the new one is made, so repeated calls from boot do not pile up. The interval is
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                2L * 24 * 3600 * 1000, updateRadioChannels);
    }
}
