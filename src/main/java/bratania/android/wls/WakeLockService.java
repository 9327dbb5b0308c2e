package bratania.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A service that runs each {@link CommandHandler} on its own worker thread under a partial wake lock.
 * Its state is -2 while any command runs and -1 once all are done and the lock is released; bound
 * clients ({@link IWakeLockService}) get each change through {@link IWakeLockServiceEventListener}.
 * <p>
 * A subclass creates its commands in {@link #onStartCommand}: it matches the intent's action (set by
 * its {@link IntentBuilder}), passes {@code new XxxHandler(intent, flags, startId)} to
 * {@link #executeCommand} and returns START_NOT_STICKY; an unknown action goes to
 * {@code super.onStartCommand}. It may offer bundles to clients by overriding
 * {@link #getBundleValue(String)} and send messages with {@link #notifyMessage(Message)}.
 * In-process listeners are called synchronously, under the service's event lock: do not call
 * {@link #notifyMessage} or {@link #executeCommand} while holding a lock that
 * {@link #getBundleValue} takes.
 */
public class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /**
     * Command intent extra: {@code Parcelable[]} of PendingIntents sent by
     * {@link CommandHandler#sendPostPendingIntents()}.
     */
    static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    /**
     * Keeps the CPU awake for up to {@code timeout} ms.
     */
    public static void acquirePartialWakeLock(@NonNull Context context, @NonNull String tag, long timeout) {
        ((PowerManager) context.getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(timeout);
    }

    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();
    /**
     * Running commands; also the lock for the state, the wake lock and the broadcasts.
     */
    private final Set<CommandHandler> commands = new HashSet<>();
    private PowerManager.WakeLock wakeLock;
    private volatile int state = -1;
    private int lastStartId;

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {

        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            synchronized (commands) {
                if (listeners.register(listener)) listener.onStateChanged(state);
            }
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener) {
            listeners.unregister(listener);
        }

        @Override
        public int getServiceState() {
            return state;
        }

        @Override
        public Bundle getBundleValue(String key) {
            return WakeLockService.this.getBundleValue(key);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Handles no command: stops the service unless a command runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (commands) {
            lastStartId = Math.max(lastStartId, startId);
            if (commands.isEmpty()) stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        synchronized (commands) {
            for (CommandHandler command : commands) command.cancel();
            if (wakeLock.isHeld()) wakeLock.release();
        }
        listeners.kill();
        super.onDestroy();
    }

    /**
     * Runs the command on a new worker thread; the first running command acquires the wake lock
     * and sets state -2, the last one to end releases it, sets state -1 and stops the service
     * (it lives on while clients are bound).
     */
    protected void executeCommand(@NonNull final CommandHandler command) {
        synchronized (commands) {
            command.service = this;
            lastStartId = Math.max(lastStartId, command.startId);
            commands.add(command);
            if (commands.size() == 1) {
                wakeLock.acquire();
                setState(-2);
            }
        }
        command.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, "command failed", t);
                } finally {
                    synchronized (commands) {
                        commands.remove(command);
                        if (commands.isEmpty()) {
                            if (wakeLock.isHeld()) wakeLock.release();
                            setState(-1);
                            stopSelf(lastStartId);
                        }
                    }
                }
            }
        }, command.getClass().getSimpleName());
        command.thread.start();
    }

    /**
     * The bundle clients get from {@link IWakeLockService#getBundleValue(String)}; called on binder
     * threads. None by default.
     */
    @Nullable
    protected Bundle getBundleValue(@NonNull String key) {
        return null;
    }

    /**
     * Sends a copy of the message to every registered listener's {@code onMessage}.
     */
    protected void notifyMessage(@NonNull Message msg) {
        synchronized (commands) {
            for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) try {
                listeners.getBroadcastItem(i).onMessage(Message.obtain(msg));
            } catch (Throwable t) {
                Log.e(CLASSNAME, "onMessage", t);
            }
            listeners.finishBroadcast();
        }
    }

    private void setState(int newState) {
        state = newState;
        for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) try {
            listeners.getBroadcastItem(i).onStateChanged(newState);
        } catch (Throwable t) {
            Log.e(CLASSNAME, "onStateChanged", t);
        }
        listeners.finishBroadcast();
    }

    /**
     * Builds command intents for a WakeLockService subclass.
     */
    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;
        private boolean autoBuildUriForPendingIntent;

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends WakeLockService> serviceClass,
                             @Nullable String action, @Nullable Uri data) {
            this.context = context;
            intent = new Intent(action, data, context, serviceClass);
        }

        /**
         * The intent being built (mutable).
         */
        @NonNull
        public Intent getIntent() {
            return intent;
        }

        /**
         * When set and the intent has no data, {@link #buildPendingIntent} gives the intent a data
         * URI built from its class, action and extras: intents that differ only in extras get
         * distinct pending intents, equal ones replace each other.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setAutoBuildUriForPendingIntent(boolean value) {
            autoBuildUriForPendingIntent = value;
            return (T) this;
        }

        /**
         * Sets the pending intents that the command sends when it ends (see
         * {@link CommandHandler#sendPostPendingIntents()}).
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents) {
            intent.putExtra(EXTRA_POST_PENDING_INTENTS, pendingIntents);
            return (T) this;
        }

        /**
         * Starts the service with the intent.
         */
        public void start() {
            startService();
        }

        /**
         * Starts the service with the intent.
         */
        public void startService() {
            context.startService(intent);
        }

        @NonNull
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            Intent result = intent;
            if (autoBuildUriForPendingIntent && intent.getData() == null) {
                final Uri.Builder uri = new Uri.Builder().scheme("wls")
                        .authority(intent.getComponent().getClassName()).path(intent.getAction());
                final Bundle extras = intent.getExtras();
                if (extras != null) for (String key : new TreeSet<>(extras.keySet()))
                    uri.appendQueryParameter(key, Arrays.deepToString(new Object[]{extras.get(key)}));
                result = new Intent(intent).setData(uri.build());
            }
            return PendingIntent.getService(context, requestCode, result, flags);
        }
    }
}
