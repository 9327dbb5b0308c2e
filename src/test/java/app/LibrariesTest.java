/*
 * Robolectric tests that drive the app's provider, its batch executor service and its dialog
 * screens to pin down library behaviour the app relies on. The provider test opens two watched
 * cursors, then runs batches and single writes against them and counts the change notifications
 * each one receives. Along the way it checks the SQL string helpers, a LIMIT carried in the sort
 * order, raw statements, and the rollback of a failing batch. The executor test binds to
 * CPOExecutor, records its state changes, runs one insert batch with a post pending intent and
 * looks for the alarm it arms. The last two tests click Fad7 dialog buttons, including after
 * activity recreation.
 */
package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.fragments.ScheduleItemFragment;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.DateTime;
import bratania.android.fad7.Fad7;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the bratania.android libraries that the app's jobs rest on, through the app's own classes
 * (RadioChannelsProvider, CPOExecutor, JobService, MainActivity, ScheduleItemFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    /**
     * Query-parameter names the provider reads: RAW set to the true string makes the selection a
     * whole SQL statement, and LIMIT caps the returned rows, as the queries below use them.
     */
    private static final String RAW = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
            LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    /** Counts the changes a cursor sees, as a CursorLoader's observer does (keep the cursor referenced). */
    private static int[] watch(Cursor cursor) {
        // A one-element array, so the anonymous observer can bump a count that the caller keeps
        // reading; the returned array stays live.
        final int[] n = {0};
        // With a null handler the observer's onChange runs on the notifying thread, so the counts
        // are already updated when applyBatch or update returns.
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                n[0]++;
            }
        });
        return n;
    }

    @Test
    public void providerRawSqlLimitAndChangeNotification() throws Exception {
        final Application app = Host.start();
        final ContentResolver cr = app.getContentResolver();
        final Uri channels = Host.uri(RadioChannelsProvider.RadioChannels.class);
        // A raw query may join any table: it watches the whole provider.
        final Uri raw = Host.uri(RadioChannelsProvider.Regions.class).buildUpon()
                .appendQueryParameter(RAW, SimpleContract.TRUE_AS_STRING).build();
        // The raw cursor's URI names Regions but it reads regions, while the table cursor watches
        // radio_channels; later counts show that radio_channels writes reach the raw cursor too.
        final Cursor rawCursor = cr.query(raw, null, "SELECT * FROM regions", null, null),
                tableCursor = cr.query(channels, null, null, null, null);
        final int[] rawChanges = watch(rawCursor), tableChanges = watch(tableCursor);

        // A batch notifies once, after its commit.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Inserts three rows in region 1: channel_id 10, 20 and 30, names C1 to C3, with
        // last_played 1 to 3.
        for (int i = 1; i <= 3; i++)
            ops.add(CPOBuilder.newInsert(channels).withValue("channel_id", 10 * i).withValue("region_id", 1)
                    .withValue("display_name", "C" + i).withValue("last_played", i).build());
        cr.applyBatch(channels.getAuthority(), ops);
        // Three inserts give one notification, not three.
        assertEquals(1, tableChanges[0]);
        assertEquals(1, rawChanges[0]);

        // A write through an item URI notifies the table's and the raw query's observers.
        assertEquals(1, cr.update(ContentUris.withAppendedId(channels, 1), values("favorite", 1), null, null));
        // The update through item id 1 adds one more notification to each cursor; the count of 2
        // in the raw query below relies on that row not being channel 30.
        assertEquals(2, tableChanges[0]);
        assertEquals(2, rawChanges[0]);

        // Strings.join builds the app's SQL, and a sort order may carry a LIMIT (recent channels).
        assertEquals("last_played > 0", Strings.join("last_played", '>', 0L));
        // With a char as first argument the call gives the exact string asserted, leading spaces
        // included, so it can follow a clause directly.
        assertEquals("  AND x", Strings.join(' ', "AND", "x"));
        // All three rows pass last_played > 0; ordered by last_played descending they come C3, C2,
        // C1, and LIMIT 2 keeps two, so the first row is C3.
        Cursor c = cr.query(channels, new String[]{"display_name"}, Strings.join("last_played", '>', 0L), null,
                Strings.join("last_played", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 2));
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("C3", c.getString(0));
        // The LIMIT parameter caps an unfiltered query of three rows to one.
        c = cr.query(channels.buildUpon().appendQueryParameter(LIMIT, "1").build(), null, null, null, null);
        assertEquals(1, c.getCount());

        // Raw SQL: the selection is the whole statement, with its arguments.
        c = cr.query(raw, null, "SELECT count(*) FROM radio_channels WHERE favorite = ? OR channel_id = ?",
                new String[]{"1", "30"}, null);
        // favorite = 1 matches the updated row and channel_id = 30 matches C3, giving a count of
        // 2.
        c.moveToFirst();
        assertEquals(2, c.getInt(0));

        // A failing batch changes nothing and tells nobody.
        ops.clear();
        // The batch deletes every row, then inserts channel_id 10 twice; the test expects the
        // second insert to make the whole batch fail.
        ops.add(CPOBuilder.newDelete(channels).build());
        ops.add(CPOBuilder.newInsert(channels).withValue("channel_id", 10).withValue("region_id", 1).build());
        ops.add(CPOBuilder.newInsert(channels).withValue("channel_id", 10).withValue("region_id", 1).build());
        // Either a checked or a runtime exception is accepted as the failure.
        try {
            cr.applyBatch(channels.getAuthority(), ops);
            fail();
        } catch (OperationApplicationException | RuntimeException expected) {
        }
        // Still three rows, so the delete that ran first was undone with the rest of the batch.
        assertEquals(3, cr.query(channels, null, null, null, null).getCount());
        // No notification came from the failed batch; the count stays at the 2 from the earlier
        // writes.
        assertEquals(2, tableChanges[0]);
        rawCursor.close();
        tableCursor.close();
    }

    /**
     * Builds a single-entry ContentValues for the update above.
     */
    private static ContentValues values(String key, int value) {
        final ContentValues result = new ContentValues();
        result.put(key, value);
        return result;
    }

    @Test
    public void cpoExecutorBatchStatesAndPostIntents() throws Exception {
        final Application app = Host.start();
        final Uri schedules = Host.uri(RadioChannelsProvider.Schedules.class);
        // Binds in-process through the service instance's onBind and wraps the returned binder as
        // the AIDL interface.
        final IWakeLockService service = IWakeLockService.Stub.asInterface(
                Host.service(CPOExecutor.class).onBind(new Intent(app, CPOExecutor.class)));
        // Synchronized because the listener may be called from the service's own threads while the
        // test thread reads the list.
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        service.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onMessage(Message msg) {
            }
        });
        // The state seen while the batch writes, from the command's own thread.
        final int[] stateDuringWrite = {0};
        // Registered for the schedules URI and its descendants; with a null handler onChange runs
        // on the thread doing the write, so the state is read during the batch.
        app.getContentResolver().registerContentObserver(schedules, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    stateDuringWrite[0] = service.getServiceState();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // As ScheduleItemFragment saves: the batch, then JobService re-arms the schedules' alarms.
        final long timeInDay = 12 * 3600_000L, today = DateTime.beginOfToday().getTimeInMillis();
        // Noon today, or noon tomorrow once noon has passed: at 09:00, 43,200,000 is greater than
        // 32,400,000, so today; at 15:00 it is not, so 86,400,000 is added.
        final long alarmAt = today + timeInDay + (timeInDay > System.currentTimeMillis() - today ? 0 : 24 * 3600_000L);
        // One batch on the provider's authority: an insert, then a JobService pending intent the
        // executor sends once the batch is done, and startService dispatches it.
        CPOExecutor.IntentBuilder.newBatchOperations(app, null, schedules.getAuthority())
                .addOperations(CPOBuilder.newInsert(schedules).withValue("time_in_day", timeInDay)
                        .withValue("channel_id", 10).build())
                .addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(app)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .startService();
        Host.settle(5000);

        // Read by the schedules observer inside the write: the state there is -2.
        assertEquals(-2, stateDuringWrite[0]);
        // Exactly three transitions, from -1 to -2 and back to -1, with no extra states.
        assertEquals(Arrays.asList(-1, -2, -1), states);
        assertEquals(-1, service.getServiceState());
        // The inserted schedule row exists.
        assertEquals(1, app.getContentResolver().query(schedules, null, null, null, null).getCount());
        // Looks through every scheduled alarm for one whose trigger time equals the computed noon.
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms())
            armed |= alarm.getTriggerAtMs() == alarmAt;
        assertTrue(armed);
    }

    /**
     * Returns the first Fad7 fragment whose dialog exists and is showing, and fails the test if
     * none is.
     */
    private static Fad7 shownFad7(FragmentManager fm) {
        for (Fragment f : fm.getFragments())
            if (f instanceof Fad7 && ((Fad7) f).getDialog() != null && ((Fad7) f).getDialog().isShowing())
                return (Fad7) f;
        throw new AssertionError("no Fad7 dialog shown");
    }

    /**
     * Clicks a button of the showing Fad7 dialog, then settles so the result reaches its receiver.
     */
    private static void click(FragmentManager fm, int button) throws Exception {
        ((AlertDialog) shownFad7(fm).getDialog()).getButton(button).performClick();
        Host.settle(2000);
    }

    @Test
    public void exitConfirmationButtonsReachMainActivity() throws Exception {
        final Application app = Host.start();
        // setup runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(5000);

        // Negative (-2): the activity stays.
        shadowOf(controller.get()).clickMenuItem(R.id.action__exit);
        Host.settle(2000);
        click(controller.get().getSupportFragmentManager(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the activity running.
        assertFalse(controller.get().isFinishing());

        // Positive (-3) from the dialog re-created with its activity: the new activity pauses the
        // player and finishes.
        shadowOf(controller.get()).clickMenuItem(R.id.action__exit);
        Host.settle(2000);
        // Destroys and rebuilds the activity while the dialog is still open; the dialog fragment
        // comes back with the new activity, which must then take the click.
        controller.recreate();
        // After settling, the loop below drains every service start so far, so the next started
        // service read later is the one the positive click sends.
        Host.settle(2000);
        while (shadowOf(app).getNextStartedService() != null) ;
        ((AlertDialog) shownFad7(controller.get().getSupportFragmentManager()).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The only service started after the click: the pause command to the player service.
        final Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.class.getName(), pause.getComponent().getClassName());
        assertTrue(pause.getAction().endsWith(".PAUSE"));
    }

    @Test
    public void fad7ResultAndFragmentSettingsSurviveRecreation() throws Exception {
        final Application app = Host.start();
        // Starts the editor from the application context; the started intent is then used to build
        // the activity.
        ScheduleItemFragment.startActivityAsEditor(app);
        ActivityController<DialogWhenLargeActivity> controller = Robolectric.buildActivity(
                DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Host.settle(3000);
        final String none = app.getString(R.string.none);
        // With nothing chosen the stop-after text shows the none string.
        assertEquals(none, stopAfterText(controller));

        // The stop-after picker: its positive button reaches the fragment's messenger, which keeps
        // the choice in the fragment's settings.
        controller.get().findViewById(R.id.fragment__schedule_item__view_group__stop_after).performClick();
        Host.settle(2000);
        final FragmentManager fm = controller.get().getSupportFragmentManager();
        final ListView list = ((AlertDialog) shownFad7(fm).getDialog()).getListView();
        // Selects the list's second item (position 1) before confirming with the positive button.
        list.performItemClick(list.getChildAt(1), 1, 1);
        click(fm, DialogInterface.BUTTON_POSITIVE);
        final String fiveMinutes = stopAfterText(controller);
        assertNotEquals(none, fiveMinutes);

        // After recreation the text still shows the choice, so it came back from the fragment's
        // saved settings.
        controller.recreate();
        Host.settle(3000);
        assertEquals(fiveMinutes, stopAfterText(controller));
    }

    /**
     * Reads the stop-after label's current text.
     */
    private static String stopAfterText(ActivityController<DialogWhenLargeActivity> controller) {
        return ((TextView) controller.get().findViewById(R.id.fragment__schedule_item__text__stop_after))
                .getText().toString();
    }
}
