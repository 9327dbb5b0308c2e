/*
 * Shows a non-cancellable progress view with an optional message. When a wake lock service class
 * is given, it dismisses itself once that service reports its wake lock released. showAsDialog
 * packs the message and class into the arguments. onCreate binds the service, onServiceConnected
 * registers the event listener, and the listener posts the dismissal to uiHandler. onDestroy
 * unregisters the listener and unbinds.
 */
package app.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.App;
import app.R;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

public final class LoadingFragment extends BaseFragment implements ServiceConnection
{
    private static final String CLASSNAME = LoadingFragment.class.getName();
    private static final Go GO = App.newGo(LoadingFragment.class.getSimpleName());

    /**
     * Message to show in the progress bar view, or a message resource.<br>
     * Type: {@code int}, optional, input, value must be type of {@code int} or {@link CharSequence}.
     */
    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    /**
     * Wake Lock service to bind and listen events. If wake lock service is notified that it's
     * released, this dialog will be dismissed automatically.<br>
     * Type: {@link Class}, optional, input, value must be a subclass of {@link WakeLockService}.
     */
    @Param(dataTypes = Class.class, type = Param.Type.INPUT)
    public static final String EXTRA_WAKE_LOCK_SERVICE_CLASS = CLASSNAME + ".WAKE_LOCK_SERVICE_CLASS";

    @NonNull
    public static final String DIALOG_TAG = "1fdfbaad-266e-4216-811d-b6963fb4c919";

    @Nullable
    public static <T extends LoadingFragment> T showAsDialog(@NonNull FragmentManager fragmentManager,
                                                             @Nullable CharSequence message,
                                                             @Nullable Class<? extends WakeLockService>
                                                                     wakeLockServiceClass)
    {
        // Arguments are set before show so that onCreate and onViewCreated can read them; null
        // values are stored as null. Returns null after GO.e if show throws.
        LoadingFragment dialog = (LoadingFragment) new LoadingFragment().setCancellable(false);
        Bundle args = new Bundle();
        args.putCharSequence(EXTRA_MESSAGE, message);
        args.putSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS, wakeLockServiceClass);
        dialog.setArguments(args);

        dialog.setMessage(null);
        dialog.setShowsDialog(true);
        try
        {
            dialog.show(fragmentManager, DIALOG_TAG);
            return (T) dialog;
        } catch (Throwable e)
        {
            GO.e(e);
            return null;
        }
    }

    private final Go go = App.newGo(GO.subTag);

    /**
     * Built by a field initializer, so it posts to the looper of the thread that constructs the
     * fragment; binder callbacks are forwarded through it.
     */
    private final Handler uiHandler = new Handler();
    private IWakeLockService wakeLockService;
    private TextView textMsg;

    /**
     * Events come from the bound service over binder; onMessage ignores them all, so only state
     * changes have an effect.
     */
    private final IWakeLockServiceEventListener wakeLockServiceEventListener = new IWakeLockServiceEventListener.Stub()
    {
        @Override
        public void onMessage(Message msg)
        {
        }

        @Override
        public void onStateChanged(int newState)
        {
            // -1: the wake lock has been released
            if (newState == -1) uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The post may run after the fragment has been detached or started removal, so
                    // dismiss is attempted only while it is still attached; errors go to go.e.
                    if ((isAdded() || isResumed()) && !isRemoving() && !isDetached()) try
                    {
                        dismiss();
                    } catch (Throwable e)
                    {
                        go.e(e);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Class<? extends WakeLockService> wakeLockServiceClass =
                (Class<? extends WakeLockService>) getArguments()
                        .getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then arrives later on
        // this fragment as the connection.
        if (wakeLockServiceClass != null)
            getContext().bindService(new Intent(getContext(), wakeLockServiceClass), this,
                    Context.BIND_AUTO_CREATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root;

        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
            root = null;
        else
        {
            root = inflater.inflate(R.layout.fragment__loading, container, false);
            textMsg = Views.findById(root, R.id.text__message);
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Either a CharSequence from showAsDialog or an int string resource, which getString turns
        // into text; a null message leaves the layout's own text.
        Object message = getArguments().get(EXTRA_MESSAGE);

        if (message != null)
        {
            if (message instanceof Integer)
                message = getString((Integer) message);

            textMsg.setText((CharSequence) message);
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // No disconnect callback comes after an unbind, so the listener is unregistered here.
            onServiceDisconnected(null);
            // Unbinds only when a class was given, matching the bind in onCreate.
            if (getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS) != null)
                getContext().unbindService(this);
        } catch (Throwable e)
        {
            this.go.e(e);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Wraps the binder as an IWakeLockService proxy; if registration throws, the error goes to
        // go.e and the field stays set.
        wakeLockService = IWakeLockService.Stub.asInterface(service);
        try
        {
            wakeLockService.registerEventListener(wakeLockServiceEventListener);
        } catch (Throwable e)
        {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        try
        {
            if (wakeLockService != null)
                wakeLockService.unregisterEventListener(wakeLockServiceEventListener);
        } catch (Throwable e)
        {
            go.e(e);
        }

        // Cleared even if unregistering threw, so a second call, as from onDestroy, does nothing.
        wakeLockService = null;
    }


}
