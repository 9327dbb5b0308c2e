package app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.stubs.RadioWebServer;
import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.WakeLockService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric leaves out: services run as real instances, {@code bindService}
 * reaches them, started-service intents are delivered to {@code onStartCommand}, due alarms fire, and the
 * stub web service answers on the port that the app's settings name. Also the steps and looks that the tests share.
 */
public final class Host {

    private static final Map<String, Service> SERVICES = new HashMap<>();

    /** The MainActivity that {@link #launch()} started last, to stop, start or destroy it as the OS does. */
    public static ActivityController<MainActivity> launched;

    private Host() {}

    /** Resets the host for a new test, starts the stub web service and makes the app's services bindable. */
    public static Application start() throws Exception {
        SERVICES.clear();
        Application application = RuntimeEnvironment.getApplication();
        // One server a test run: Robolectric's sandboxes each load this class, so a JVM-wide property
        // tells whether one of them serves the port already.
        int port = application.getResources().getInteger(R.integer.web_service__port);
        if (System.getProperty("app.Host.port") == null) {
            RadioWebServer.start(port);
            System.setProperty("app.Host.port", String.valueOf(port));
        }
        // Activities of earlier tests stay registered with the process-wide LocalBroadcastManager.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (Class<? extends Service> cls : java.util.Arrays.asList(RadioChannelPlayerService.class,
                app.services.RadioChannelsUpdaterService.class, app.services.PodcastUpdaterService.class,
                app.services.JobService.class)) {
            Intent intent = new Intent(application, cls);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, cls),
                    service(cls).onBind(intent));
        }
        return application;
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) SERVICES.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls).create().get());
    }

    /**
     * Lets the app settle: delivers started-service intents, runs the main looper and waits for the
     * services' worker threads, until nothing moves for a while (at most {@code maxMs}).
     */
    public static void settle(long maxMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        long end = System.nanoTime() + maxMs * 1_000_000, quietSince = System.nanoTime();
        while (System.nanoTime() < end) {
            boolean moved = false;
            Intent started;
            while ((started = sa.getNextStartedService()) != null) {
                moved = true;
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                service(cls).onStartCommand(started, 0, 1);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                moved = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (busy()) moved = true;
            if (moved) quietSince = System.nanoTime();
            else if (System.nanoTime() - quietSince > 1_000_000_000L) return;
            Thread.sleep(20);
        }
    }

    /** True while a service other than the player runs a command (the player keeps -2 while it plays). */
    private static boolean busy() throws Exception {
        for (Service s : SERVICES.values())
            if (s instanceof WakeLockService && !(s instanceof RadioChannelPlayerService)
                    && IWakeLockService.Stub.asInterface(s.onBind(new Intent(s, s.getClass()))).getServiceState() != -1)
                return true;
        return false;
    }

    /** Fires every alarm due by {@code atMs} (epoch ms), then lets the app settle. */
    public static void fireAlarmsDueBy(long atMs) throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= atMs) am.fireAlarm(alarm);
        settle(5000);
    }

    /** Launches MainActivity the way the launcher does and lets it settle. */
    public static MainActivity launch() throws Exception {
        start();
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        settle(15000);
        return launched.get();
    }

    /** Launches MainActivity and opens the Tirana region (its channels are fetched). */
    public static MainActivity launchInTirana() throws Exception {
        MainActivity a = launch();
        click(a.getWindow().getDecorView(), "TIRANA");
        settle(10000);
        return a;
    }

    /** Picks a drawer item as a tap does; false if nothing took it. */
    public static boolean drawer(MainActivity a, int id) {
        return ((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
    }

    /** Picks a drawer item and builds the screen it opens. */
    public static ActivityController<DialogWhenLargeActivity> open(MainActivity a, int id) throws Exception {
        drawer(a, id);
        return next(a);
    }

    /** Builds the screen that {@code from} started last and lets it settle. */
    public static ActivityController<DialogWhenLargeActivity> next(Activity from) throws Exception {
        ActivityController<DialogWhenLargeActivity> c = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        settle(5000);
        return c;
    }

    /** Selects the item of the options menu that the app built in its toolbar, and lets the app settle. */
    public static void menu(MainActivity a, int id) throws Exception {
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        settle(2000);
    }

    /** Sends the broadcast that the app's channel and episode views send, and lets the app settle. */
    public static void play(String action, long id) throws Exception {
        Gi3.sendBroadcast(RuntimeEnvironment.getApplication(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df." + action)
                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", id));
        settle(5000);
    }

    /** Pauses the player as the app's pause button does, and lets the app settle. */
    public static void pause() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newPauser(RuntimeEnvironment.getApplication()).start();
        settle(3000);
    }

    /** The player service's state, as the app's views read it. */
    public static Bundle playerState() throws Exception {
        RadioChannelPlayerService s = service(RadioChannelPlayerService.class);
        return IWakeLockService.Stub.asInterface(s.onBind(new Intent(s, RadioChannelPlayerService.class))).getBundleValue("PLAYER_STATE");
    }

    /** How many event listeners the running service holds (its clients' registrations). */
    public static int listeners(Class<? extends WakeLockService> cls) throws Exception {
        java.lang.reflect.Field f = WakeLockService.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((android.os.RemoteCallbackList<?>) f.get(service(cls))).getRegisteredCallbackCount();
    }

    /** The content URI of a table of the app's provider. */
    public static Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), RadioChannelsProvider.class, table);
    }

    /** One column of the table's rows that match the selection, in _id order. */
    public static List<String> rows(Class<?> table, String column, String selection) {
        List<String> result = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri(table), new String[]{column}, selection, null, "_id")) {
            while (c.moveToNext()) result.add(c.getString(0));
        }
        return result;
    }

    /** Runs the main looper for 100 ms of its clock, a few frames (settle does not advance the clock). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The visible texts, upper case, after a few frames. */
    public static List<String> texts(Activity activity) {
        idle();
        List<String> result = new ArrayList<>();
        for (String t : texts(activity.getWindow().getDecorView())) result.add(t.toUpperCase());
        return result;
    }

    /** The visible texts below {@code root}, as they stand. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        for (TextView t : collect(root, TextView.class, new ArrayList<>())) result.add(t.getText().toString());
        return result;
    }

    /** The visible views of a class below {@code v}, in layout order. */
    public static <T extends View> List<T> collect(View v, Class<T> cls, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    /** The first visible view of a class below {@code root}. */
    public static <T extends View> T find(View root, Class<T> cls) {
        return collect(root, cls, new ArrayList<>()).get(0);
    }

    /** Clicks the clickable view that holds the visible text, as a user's tap does, with a few frames either side. */
    public static void click(View root, String text) {
        idle();
        List<TextView> views = collect(root, TextView.class, new ArrayList<>());
        for (TextView t : views)
            if (t.getText().toString().equalsIgnoreCase(text))
                for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                    if (v.hasOnClickListeners()) {
                        v.performClick();
                        idle();
                        return;
                    }
        throw new AssertionError("no clickable " + text + " in " + views);
    }
}
