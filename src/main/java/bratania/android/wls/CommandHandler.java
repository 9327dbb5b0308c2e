package bratania.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import bratania.android.underdogs.NonNull;

/**
 * One command of a {@link WakeLockService}, run by {@link WakeLockService#executeCommand} on its
 * own worker thread. Subclasses (usually inner classes of the service) implement {@link #run()}.
 */
public abstract class CommandHandler implements Runnable {

    private final Intent intent;
    final int startId;
    WakeLockService service;
    volatile Thread thread;
    private volatile boolean cancelled;

    /**
     * Arguments as given to {@code onStartCommand}.
     */
    protected CommandHandler(@NonNull Intent intent, int flags, int startId) {
        this.intent = intent;
        this.startId = startId;
    }

    @Override
    public abstract void run();

    /**
     * The command's intent.
     */
    @NonNull
    public Intent getIntent() {
        return intent;
    }

    /**
     * The service that runs this command.
     */
    @NonNull
    public Context getContext() {
        return service;
    }

    /**
     * Whether the worker thread is interrupted.
     */
    public boolean isInterrupted() {
        final Thread t = thread;
        return t != null && t.isInterrupted();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the command cancelled and interrupts its thread; {@link #run()} should end soon.
     */
    public void cancel() {
        cancelled = true;
        final Thread t = thread;
        if (t != null) t.interrupt();
    }

    /**
     * Sends the pending intents attached to the command intent with
     * {@link WakeLockService.IntentBuilder#addPostPendingIntents}.
     */
    public void sendPostPendingIntents() {
        final Parcelable[] pendingIntents = intent.getParcelableArrayExtra(
                WakeLockService.EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents != null) for (Parcelable p : pendingIntents) try {
            ((PendingIntent) p).send();
        } catch (PendingIntent.CanceledException e) {
            // the receiver no longer wants it
        }
    }
}
