package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.activities.MainActivity;
import java.util.Map;

import app.stubs.RadioWebServer;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.WakeLockService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric leaves out: services run as real instances, {@code bindService}
 * reaches them, started-service intents are delivered to {@code onStartCommand}, due alarms fire, and the
 * stub web service answers on the port that the app's settings name.
 */
public final class Host {

    private static final Map<String, Service> SERVICES = new HashMap<>();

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
        for (Class<? extends Service> cls : java.util.Arrays.asList(app.services.RadioChannelPlayerService.class,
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
            if (s instanceof WakeLockService && !(s instanceof app.services.RadioChannelPlayerService)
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(15000);
        return activity;
    }

    /** The visible texts, upper case, after a few frames (settle does not advance the clock). */
    public static List<String> texts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> result = new ArrayList<>();
        for (TextView t : collect(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            result.add(t.getText().toString().toUpperCase());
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

    /** Clicks the clickable view that holds the visible text, as a user's tap does. */
    public static void click(View root, String text) {
        List<TextView> views = collect(root, TextView.class, new ArrayList<>());
        for (TextView t : views)
            if (t.getText().toString().equalsIgnoreCase(text))
                for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                    if (v.hasOnClickListeners()) {
                        v.performClick();
                        return;
                    }
        throw new AssertionError("no clickable " + text + " in " + views);
    }
}
