package bratania.android.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.AlarmManagerCompat;

import bratania.android.underdogs.NonNull;

import java.util.UUID;

/**
 * Fires scheduled commands: the alarm set by {@link #scheduleCommand} reaches this receiver, which
 * holds a partial wake lock and sends the command's pending intent.
 */
public final class CommandReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommandReceiver.class.getName();
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";
    private static final String EXTRA_WAKE_LOCK_TIME = CLASSNAME + ".WAKE_LOCK_TIME";

    /**
     * See {@link #scheduleCommand(Context, PendingIntent, String, long, long)}.
     */
    public static void scheduleCommand(@NonNull Context context, @NonNull PendingIntent command,
                                       @NonNull UUID id, long triggerAtMillis, long wakeLockTime) {
        scheduleCommand(context, command, id.toString(), triggerAtMillis, wakeLockTime);
    }

    /**
     * Sends {@code command} at {@code triggerAtMillis} (wall clock, wakes the device), keeping the
     * CPU awake for {@code wakeLockTime} ms meanwhile. A command scheduled under the same id
     * replaces this one.
     */
    public static void scheduleCommand(@NonNull Context context, @NonNull PendingIntent command,
                                       @NonNull String id, long triggerAtMillis, long wakeLockTime) {
        final Intent intent = new Intent(context, CommandReceiver.class)
                .setData(Uri.fromParts("wls", id, null))
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_WAKE_LOCK_TIME, wakeLockTime);
        AlarmManagerCompat.setExactAndAllowWhileIdle(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                AlarmManager.RTC_WAKEUP, triggerAtMillis,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLockService.acquirePartialWakeLock(context, CLASSNAME, intent.getLongExtra(EXTRA_WAKE_LOCK_TIME, 0));
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_COMMAND)).send();
        } catch (PendingIntent.CanceledException e) {
            // cancelled meanwhile
        }
    }
}
