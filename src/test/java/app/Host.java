package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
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

    private static RadioWebServer server;

    private Host() {}

    /** Resets the host for a new test, starts the stub web service and makes the app's services bindable. */
    public static Application start() throws Exception {
        SERVICES.clear();
        Application application = RuntimeEnvironment.getApplication();
        if (server == null) {
            try {
                server = RadioWebServer.start(application.getResources().getInteger(R.integer.web_service__port));
            } catch (java.net.BindException e) {
                // Another sandbox of this test run serves the same data on that port already.
            }
        }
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
}
