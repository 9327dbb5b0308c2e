package bratania.android.fad7;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Receives the messages a {@link Fad7} sends (through a {@link android.os.Messenger} over this
 * handler) and hands each to {@link #handleMessage(Fad7, int, Message)} with the sender and its
 * task id. Created on the current thread's looper.
 */
public class Fad7Handler extends Handler {

    private Fragment host;

    /**
     * @param host if set, messages that arrive while this fragment is not added are dropped, so
     *             the handler never works on a detached host.
     * @return this handler.
     */
    @NonNull
    public Fad7Handler setHost(@Nullable Fragment host) {
        this.host = host;
        return this;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Fad7 && (host == null || host.isAdded()))
            handleMessage((Fad7) msg.obj, ((Fad7) msg.obj).getTaskId(), msg);
    }

    /**
     * Called for each message from a {@link Fad7}. Does nothing by default.
     *
     * @param fad7   the sender.
     * @param taskId its task id.
     * @param msg    the message; {@code msg.obj} is the sender.
     */
    public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg) {
    }
}
