/*
 * Robolectric tests that drive the schedule list and editor screens and the scheduling jobs,
 * alarms, boot broadcast and reminder notification, then check the results. They check rows of the
 * schedules content provider and the shadow AlarmManager's scheduled alarms. The insert, rows and
 * alarm helpers reach the provider and alarm list directly, so a test can seed state without the
 * UI and verify it afterwards. Each user action or job start is followed by Host.settle or idle
 * before anything is asserted. The editor tests rebuild the phone life cycle by hand: the editor
 * is stopped while another screen covers it, then restarted and handed that screen's result.
 */
package app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;

import static app.Host.click;
import static app.Host.find;
import static app.Host.idle;
import static app.Host.launchInTirana;
import static app.Host.next;
import static app.Host.open;
import static app.Host.playerState;
import static app.Host.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Schedules (list, editor, alarms, boot) and the app-use reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    /** The data of a schedule's alarm (CommandReceiver) is this plus the schedule's id. */
    private static final String ALARM = "wls:2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99.";
    /**
     * One day in milliseconds. It wraps time_in_day values and builds the 2-day and 7-day
     * intervals and the next-day alarm times below.
     */
    private static final long DAY = 86_400_000L;

    @After
    public void stopPlayback() throws Exception {
        // JUnit runs this after every test, including a failing one, so no test leaves the player
        // to the next.
        Host.pause();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void schedulesItemListsSchedulesOrEmptyText() throws Exception {
        Activity s = open(launchInTirana(), R.id.action__schedules).get();
        assertTrue(Host.texts(s).contains("NO SCHEDULES"));
        // Enabled, 8 h = 28,800,000 ms, days 1|4 = 5 (listed as Mon, Wed), stop after 600,000 ms
        // (10 minutes).
        insert(1, 8 * 3600_000L, 1 | 4, 600_000L);
        Host.settle(3000);
        List<String> t = Host.texts(s);
        assertTrue(t.toString(), t.contains("TIRANA CLASSIC") && t.contains("MON, WED") && t.contains("10 MINUTES"));
        // The expected time label is built like the screen's, from today's midnight plus the
        // stored 8 h, and upper-cased to match the other list texts.
        assertTrue(t.contains(DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + 8 * 3600_000L).toUpperCase()));
        assertFalse(t.contains("NO SCHEDULES"));
    }

    @Test
    public void addSetsEveryFieldAndSaveInsertsAndArmsAlarm() throws Exception {
        Activity s = open(launchInTirana(), R.id.action__schedules).get();
        // true only if the toolbar had an enabled Add action that ran.
        assertTrue(menu(s, R.id.action__add));
        // The editor that Add started comes back as a controller, so the test can drive its life
        // cycle.
        ActivityController<DialogWhenLargeActivity> ec = next(s);
        Activity e = ec.get();
        // An empty form cannot be saved; it stays unsavable until a channel is picked.
        assertFalse(save(e).isEnabled());
        // A new schedule starts enabled.
        assertTrue(((CompoundButton) e.findViewById(R.id.fragment__schedule_item__switch__enabled)).isChecked());

        e.findViewById(R.id.fragment__schedule_item__view_group__time_in_day).performClick();
        android.app.TimePickerDialog tp = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 becomes 7 × 3,600,000 + 30 × 60,000 = 27,000,000 ms, the time_in_day checked after
        // saving.
        tp.updateTime(7, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A time alone is not enough to save.
        assertFalse(save(e).isEnabled());

        e.findViewById(R.id.fragment__schedule_item__view_group__days_in_week).performClick();
        // Items 0 and 2 are stored as days_in_week 1|4 = 5, so list position p maps to bit 1 << p.
        choose(0, 2);
        assertEquals("Mon, Wed", text(e, R.id.fragment__schedule_item__text__days_in_week));

        // The channel comes from the search screen, which covers the editor meanwhile.
        e.findViewById(R.id.fragment__schedule_item__view_group__radio_channel).performClick();
        // Tapping the channel row starts the search screen; its intent is kept to build that
        // screen and to route its result back.
        Intent req = shadowOf(e).getNextStartedActivity();
        // Stopped as it would be when covered by the search screen.
        ec.pause().stop();
        Activity p = Robolectric.buildActivity(DialogWhenLargeActivity.class, req).setup().get();
        Host.settle(3000);
        click(p.getWindow().getDecorView(), "Tirana Classic");
        // Picking a channel ends the search screen with a result.
        assertTrue(p.isFinishing());
        // The picker's result code and data go back to the editor, which must then show the
        // channel and allow saving.
        back(ec, req, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("Tirana Classic", text(e, R.id.fragment__schedule_item__text__radio_channel));
        assertTrue(save(e).isEnabled());

        e.findViewById(R.id.fragment__schedule_item__view_group__backup_music).performClick();
        req = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        ec.pause().stop();
        // The document picker is answered with a content URI; the editor labels it with the last
        // path segment.
        back(ec, req, Activity.RESULT_OK, new Intent(null, Uri.parse("content://media.test/audio/morning.ogg")));
        assertEquals("morning.ogg", text(e, R.id.fragment__schedule_item__text__backup_music));
        // The channel survives the second cover-and-return.
        assertEquals("Tirana Classic", text(e, R.id.fragment__schedule_item__text__radio_channel));

        e.findViewById(R.id.fragment__schedule_item__view_group__stop_after).performClick();
        // Position 2 of the stop-after list is 10 minutes, stored as 600,000 ms.
        choose(2);
        assertEquals("10 minutes", text(e, R.id.fragment__schedule_item__text__stop_after));

        assertTrue(save(e).isEnabled() && menu(e, R.id.action__save));
        // Longer settle: saving writes the row and the alarm before the editor finishes.
        Host.settle(5000);
        assertTrue(e.isFinishing());
        ContentValues row = rows().get(0);
        assertEquals(1, (int) row.getAsInteger("enabled"));
        assertEquals(27_000_000L, (long) row.getAsLong("time_in_day"));
        assertEquals(1 | 4, (int) row.getAsInteger("days_in_week"));
        // 101 is the channel id the list shows as Tirana Classic, the same id insert() uses.
        assertEquals(101L, (long) row.getAsLong("channel_id"));
        assertEquals("content://media.test/audio/morning.ogg", row.getAsString("backup_media_uri"));
        assertEquals(600_000L, (long) row.getAsLong("stop_after"));
        Calendar at = Calendar.getInstance();
        // The schedule's alarm is found by its intent data, ALARM followed by the new row id.
        at.setTimeInMillis(alarm(ALARM + row.getAsLong("_id")).triggerAtTime);
        // Only the local clock time is compared: 450 minutes past midnight. The day can be today
        // or tomorrow, depending on when the test runs.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void editingAScheduleUpdatesIt() throws Exception {
        Activity s = open(launchInTirana(), R.id.action__schedules).get();
        // Enabled at 08:00, no days, no stop-after, so the editor shows "None" for stop-after.
        long id = insert(1, 8 * 3600_000L, 0, 0);
        Host.settle(3000);
        // Tapping the list row opens that schedule in the editor.
        click(s.getWindow().getDecorView(), "Tirana Classic");
        ActivityController<DialogWhenLargeActivity> ec = next(s);
        Activity e = ec.get();
        // Back to the front, the loaders hand their cursors again.
        ec.pause().stop().start().resume();
        Host.settle(3000);
        assertEquals("Tirana Classic", text(e, R.id.fragment__schedule_item__text__radio_channel));
        assertEquals("None", text(e, R.id.fragment__schedule_item__text__stop_after));
        // A stored schedule already has a channel, so it can be saved at once.
        assertTrue(save(e).isEnabled());
        // Turns the schedule off; the row must then hold enabled = 0.
        e.findViewById(R.id.fragment__schedule_item__switch__enabled).performClick();
        e.findViewById(R.id.fragment__schedule_item__view_group__stop_after).performClick();
        // Position 1 of the stop-after list is stored as 300,000 ms (5 minutes), next to position
        // 2's 600,000.
        choose(1);
        assertTrue(menu(e, R.id.action__save));
        Host.settle(5000);
        List<ContentValues> rows = rows();
        // Still one row with the same id: saving an opened schedule updates it rather than
        // inserting a copy.
        assertEquals(1, rows.size());
        assertEquals(id, (long) rows.get(0).getAsLong("_id"));
        assertEquals(0, (int) rows.get(0).getAsInteger("enabled"));
        assertEquals(300_000L, (long) rows.get(0).getAsLong("stop_after"));
        // Fields not touched in the editor keep their stored values.
        assertEquals(8 * 3600_000L, (long) rows.get(0).getAsLong("time_in_day"));
        assertEquals(101L, (long) rows.get(0).getAsLong("channel_id"));
    }

    @Test
    public void listSwitchEnablesAndDisablesAndMenuDeletes() throws Exception {
        Activity s = open(launchInTirana(), R.id.action__schedules).get();
        // Starts disabled, so the list switch starts unchecked.
        long id = insert(0, 8 * 3600_000L, 0, 0);
        Host.settle(3000);
        CompoundButton sw = s.findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled);
        assertFalse(sw.isChecked());
        sw.performClick();
        Host.settle(3000);
        assertEquals(1, (int) rows().get(0).getAsInteger("enabled"));
        // Enabling arms its alarm.
        assertNotNull(alarm(ALARM + id));
        // The view is looked up again rather than reusing sw, since the list may have rebound its
        // rows after the update.
        s.findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled).performClick();
        Host.settle(3000);
        assertEquals(0, (int) rows().get(0).getAsInteger("enabled"));

        // The row's overflow image opens a popup menu, read through the application shadow's
        // latest popup window.
        s.findViewById(R.id.fragment__schedules__list_item__schedule__image__menu).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // The popup's first entry is built through the adapter to read its label.
        assertEquals("Delete", ((TextView) find(items.getAdapter().getView(0, null, items), TextView.class)).getText().toString());
        items.performItemClick(null, 0, 0);
        Host.settle(3000);
        assertEquals(0, rows().size());
        // After the delete the list falls back to the empty text.
        assertTrue(Host.texts(s).contains("NO SCHEDULES"));
    }

    @Test
    public void alarmPlaysChannelWithStopAfterAndDisablesOneTimeSchedule() throws Exception {
        launchInTirana();
        // An alarm two minutes from now: time since midnight plus 120,000 ms, wrapped by DAY. At
        // 23:59:00 that is 86,340,000 + 120,000 = 86,460,000, which wraps to 60,000 (00:01). days
        // 0 makes it a one-time schedule.
        long id = insert(1, (System.currentTimeMillis() - DateTime.beginOfToday().getTimeInMillis() + 120_000L) % DAY, 0, 600_000L);
        // Starts the alarms updater directly instead of waiting for a UI save.
        JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(RuntimeEnvironment.getApplication()).start();
        Host.settle(3000);
        ScheduledAlarm alarm = alarm(ALARM + id);
        // Fires every alarm due by this one's trigger time, which includes the schedule's own
        // alarm.
        Host.fireAlarmsDueBy(alarm.triggerAtTime);
        Host.settle(5000);
        Bundle st = playerState();
        assertEquals(101, st.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals("RADIO_STATE_PLAYING", String.valueOf(st.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE)));
        // The long values widen to doubles, and the 15 s delta covers the time spent settling. The
        // stop time must be about ten minutes after playback began.
        assertEquals(System.currentTimeMillis() + 600_000L, st.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME), 15_000);
        // A one-time schedule turns itself off after it runs.
        assertEquals(0, (int) rows().get(0).getAsInteger("enabled"));
    }

    @Test
    public void bootArmsSchedulesUpdateAndReminderWhichOpensApp() throws Exception {
        // The app context is started without any activity, as after a reboot.
        Context c = Host.start();
        long id = insert(1, 6 * 3600_000L, 0, 0);
        // Three days ago, so the reminder lands 7 − 3 = 4 days from now.
        long lastUse = System.currentTimeMillis() - 3 * DAY;
        AppSettings.setUserLastAppUse(c, lastUse);
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle(5000);

        long today = DateTime.beginOfToday().getTimeInMillis(), six = today + 6 * 3600_000L;
        // Next 06:00: today's if it is still ahead, otherwise the same time one DAY later.
        assertEquals(six > System.currentTimeMillis() ? six : six + DAY, alarm(ALARM + id).triggerAtTime);
        // The channel update alarm is matched by its intent action. It must come at the next 05:00
        // and repeat every two days.
        ScheduledAlarm update = alarm("app.receivers.CommonReceiver.INTERNAL.UPDATE_RADIO_CHANNELS");
        long five = today + 5 * 3600_000L;
        assertEquals(five > System.currentTimeMillis() ? five : five + DAY, update.triggerAtTime);
        assertEquals(2 * DAY, update.interval);
        ScheduledAlarm remind = alarm(JobService.ACTION_REMIND_USER_TO_USE_APP);
        assertEquals(lastUse + 7 * DAY, remind.triggerAtTime);
        assertEquals(7 * DAY, remind.interval);

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may exist before the reminder alarm fires.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Fires only the reminder, not every due alarm.
        shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).fireAlarm(remind);
        Host.settle(5000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(c.getString(R.string.app_name)));
        // Sending the notification's content intent must start MainActivity.
        n.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- rules

    /** A disabled schedule gets no alarm; a repeating one skips the days it does not name and stays enabled. */
    @Test
    public void disabledAndOtherDaySchedulesDoNotPlay() throws Exception {
        Context c = launchInTirana();
        // Disabled, 01:00, no days.
        long off = insert(0, 3600_000L, 0, 0);
        // Calendar.DAY_OF_WEEK runs Sunday = 1 to Saturday = 7. (d + 5) % 7 turns that into a
        // Monday-first index: Monday 2 → 0, Sunday 1 → 6. The entry at that index is today's day
        // value.
        int today = Schedules.DAYS_IN_WEEK[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7];
        // 127 has the seven low bits set. Clearing today's value leaves a repeating schedule for
        // every other day.
        long other = insert(1, 3600_000L, 127 & ~today, 0);
        JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(c).start();
        Host.settle(3000);
        // Only the enabled schedule gets an alarm; the disabled one has none.
        assertNull(alarm(ALARM + off));
        assertNotNull(alarm(ALARM + other));
        // Both runners are started directly by id, so the rules are tested in the runner itself
        // and not only through alarms.
        JobService.IntentBuilder.newRadioScheduleRunner(c, off).start();
        JobService.IntentBuilder.newRadioScheduleRunner(c, other).start();
        Host.settle(5000);
        // Neither run starts playback: the player state still carries channel id -1.
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        // rows() sorts by _id, so index 1 is the second insert. It stays enabled because only
        // one-time schedules turn themselves off.
        assertEquals(1, (int) rows().get(1).getAsInteger("enabled"));
    }

    // ---------------------------------------------------------------- helpers

    /** The covered editor restarts and gets the result before it resumes, as on a phone. */
    private static void back(ActivityController<?> c, Intent req, int code, Intent data) throws Exception {
        c.restart();
        // The result reaches the activity between restart and resume; a resumed editor would see
        // it in a different life-cycle order.
        shadowOf(c.get()).receiveResult(req, code, data);
        c.resume();
        // Gives the editor's loaders and views time to apply the result before the caller reads
        // them.
        Host.settle(3000);
    }

    /** Taps a toolbar action (a disabled one does nothing). */
    private static boolean menu(Activity a, int id) {
        idle();
        // performIdentifierAction gives false when no enabled item with this id ran, which lets
        // callers assert that an action happened.
        return find(a.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(id, 0);
    }

    private static android.view.MenuItem save(Activity e) {
        idle();
        // The item is returned without being clicked, so tests can check isEnabled before saving.
        return find(e.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action__save);
    }

    /** Taps the given items of the latest list dialog, then OK. */
    private static void choose(int... positions) {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each position is clicked in turn; in a multi-choice list every click toggles that item,
        // so choose(0, 2) ticks two days.
        for (int p : positions) d.getListView().performItemClick(null, p, p);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Writes a row straight into the provider, bypassing the UI. The channel is always 101 and no
     * backup media is set. Returns the new id parsed from the returned row URI.
     */
    private static long insert(int enabled, long timeInDay, int days, long stopAfter) {
        ContentValues v = new ContentValues();
        v.put("enabled", enabled);
        v.put("time_in_day", timeInDay);
        v.put("days_in_week", days);
        v.put("channel_id", 101);
        v.put("stop_after", stopAfter);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri(Schedules.class), v));
    }

    private static List<ContentValues> rows() {
        List<ContentValues> result = new ArrayList<>();
        // Sorted by _id, so list indexes follow insertion order; try-with-resources closes the
        // cursor even if copying fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri(Schedules.class), null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                // Copies every column of the current row into one ContentValues.
                DatabaseUtils.cursorRowToContentValues(c, v);
                result.add(v);
            }
        }
        return result;
    }

    /** The alarm whose intent has this data or action, or null. */
    private static ScheduledAlarm alarm(String dataOrAction) {
        // Walks every alarm the shadow AlarmManager holds, in its own order, and returns the first
        // match.
        for (ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The PendingIntent's saved intent carries the action or data that identifies the
            // alarm.
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Schedule alarms match by data (ALARM plus id); the update and reminder alarms match
            // by action.
            if (dataOrAction.equals(i.getAction()) || dataOrAction.equals(i.getDataString())) return a;
        }
        // null lets tests assert that a schedule got no alarm.
        return null;
    }

    private static String text(Activity a, int id) {
        idle();
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
