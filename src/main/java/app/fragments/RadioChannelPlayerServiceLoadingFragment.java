/*
 * Keeps a loading dialog up while the player service starts, listening to the service's events
 * through an AIDL listener. Event callbacks arrive on binder threads and post one shared Runnable
 * to a UI-thread handler. That Runnable sends message -13 and dismisses the dialog. A 30-second
 * delayed post of the same Runnable guarantees it ends even if no matching event arrives. The
 * listener is registered on connect and unregistered in onDestroy before unbinding.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.App;
import app.R;
import app.services.RadioChannelPlayerService;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

/**
 * A non-cancellable loading dialog shown while the player service starts: once the service
 * reports that it plays, or that it failed (or after 30 seconds), it sends {@code what} -13 to its
 * messenger providers and dismisses itself.
 */
public final class RadioChannelPlayerServiceLoadingFragment extends BaseFragment implements ServiceConnection {

    @NonNull
    public static RadioChannelPlayerServiceLoadingFragment newInstance() {
        // The message is cleared, because onCreateView supplies its own content.
        return (RadioChannelPlayerServiceLoadingFragment) new RadioChannelPlayerServiceLoadingFragment()
                .setMessage(null).setCancellable(false);
    }

    private final Go go = App.newGo("RadioChannelPlayerServiceLoadingFragment");
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it,
     * normally the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A single Runnable instance lets removeCallbacks cancel both the timeout and any posts from
     * events at once.
     */
    private final Runnable completer = this::complete;
    private IWakeLockService playerService;
    /**
     * Whether the service was seen running, so that a later state -1 means it stopped.
     */
    private volatile boolean playerStarted;

    private final IWakeLockServiceEventListener playerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            // State -2 is the one that marks the service as seen running.
            if (newState == -2) playerStarted = true;
            // A local copy is taken because the field can be nulled on the main thread between the
            // check and the call.
            final IWakeLockService service = playerService;
            check(newState == -1 && playerStarted, service != null ? service.getBundleValue("PLAYER_STATE") : null);
        }

        @Override
        public void onMessage(Message msg) {
            // A message with what 0 carries a player state in its data and is checked like a state
            // change.
            if (msg.what == 0) check(false, msg.getData());
        }

        // Runs on binder threads.
        private void check(boolean stopped, @Nullable Bundle playerState) {
            final Object radioState = playerState != null
                    ? playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
            // Several events can post the completer; the first run dismisses the dialog, and later
            // runs find it removing and do nothing.
            if (stopped || radioState == Radio.RadioState.RADIO_STATE_PLAYING
                    || radioState == Radio.RadioState.RADIO_STATE_ERROR)
                uiHandler.post(completer);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this,
                Context.BIND_AUTO_CREATE);
        // A timeout ensures the dialog closes even if the service never reports playing or
        // failing.
        uiHandler.postDelayed(completer, 30_000);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No view is built unless the fragment is shown as an alert dialog.
        if (!isUsedForAlertDialog(inflater)) return null;
        final View root = inflater.inflate(R.layout.fragment__loading, container, false);
        Views.<TextView>findById(root, R.id.text__message).setText(R.string.text__connecting);
        return root;
    }

    @Override
    public void onDestroy() {
        // Cancels the timeout and any queued completion so none runs after the fragment is
        // destroyed.
        uiHandler.removeCallbacks(completer);
        // Unbinding does not call onServiceDisconnected, so it is called here to unregister the
        // listener.
        onServiceDisconnected(null);
        getContext().unbindService(this);
        super.onDestroy();
    }

    private void complete() {
        // Cancels any other queued run, for example the timeout once an event has already
        // completed the dialog.
        uiHandler.removeCallbacks(completer);
        // Skipped when the fragment is detached or already being dismissed, so -13 is sent at most
        // once per dismissal.
        if (isAdded() && !isRemoving()) {
            sendMsg(Message.obtain(null, -13));
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        playerService = IWakeLockService.Stub.asInterface(service);
        try {
            // If registration fails, the error is only logged and the timeout still closes the
            // dialog.
            playerService.registerEventListener(playerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            if (playerService != null) playerService.unregisterEventListener(playerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
        // Cleared even when unregistering throws, so callbacks stop reading the service's state.
        playerService = null;
    }
}
