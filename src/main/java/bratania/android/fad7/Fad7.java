package bratania.android.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that works as a plain fragment or as an alert dialog (title, message or custom
 * content, single or multi choice items, three buttons), and reports its results and events as
 * {@link Message}s to the messengers of its {@link MessengerProvider}s. Every message sent carries
 * this fragment in {@code obj}; {@link Fad7Handler} unpacks it.
 * <p>
 * Button codes ({@code what}): -3 positive, -2 negative, -1 neutral. The arguments are never
 * {@code null}; the dialog state (texts, items, current choices, task id, listener messages, long
 * values) is kept in them, so it survives re-creation.
 * </p>
 */
public class Fad7 extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener {

    private static final String PREFIX = "fa951140-ccbb-4347-9edb-eb7ceb22469c.";
    private static final String KEY_TITLE = PREFIX + "TITLE", KEY_MESSAGE = PREFIX + "MESSAGE",
            KEY_POSITIVE = PREFIX + "POSITIVE_BUTTON", KEY_NEGATIVE = PREFIX + "NEGATIVE_BUTTON",
            KEY_NEUTRAL = PREFIX + "NEUTRAL_BUTTON", KEY_ITEMS = PREFIX + "ITEMS",
            KEY_ON_ITEM_CLICK = PREFIX + "ON_ITEM_CLICK", KEY_ON_CREATE = PREFIX + "ON_CREATE",
            KEY_ON_DESTROY = PREFIX + "ON_DESTROY", KEY_ON_DISMISS = PREFIX + "ON_DISMISS",
            KEY_TASK_ID = PREFIX + "TASK_ID", KEY_PARENT_ACTIVITY = PREFIX + "PARENT_ACTIVITY_AS_MESSENGER_PROVIDER",
            KEY_LONG_VALUE = PREFIX + "LONG_VALUE.", KEY_SETTINGS = PREFIX + "SETTINGS.",
            KEY_MULTI_CHOICE = PREFIX + "MULTI_CHOICE_ITEMS_CHECKED_ITEMS",
            KEY_SINGLE_CHOICE = PREFIX + "SINGLE_CHOICE_ITEMS_CHECKED_ITEM";

    private final List<MessengerProvider<Fad7>> messengerProviders = new ArrayList<>();
    private Bundle settings;
    private LayoutInflater alertDialogInflater;

    private final BroadcastReceiver gi3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
        }
    };

    public Fad7() {
        setArguments(null);
    }

    /**
     * @param taskId    see {@link #setTaskId(int)}.
     * @param providers see {@link #addMessengerProviders(MessengerProvider[])}.
     */
    @SafeVarargs
    public Fad7(int taskId, @NonNull MessengerProvider<Fad7>... providers) {
        this();
        setTaskId(taskId).addMessengerProviders(providers);
    }

    /**
     * {@code null} installs an empty bundle, so the arguments are never {@code null}.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args != null ? args : new Bundle());
    }

    //**********************************************************************************************
    // DIALOG BUILDER
    //**********************************************************************************************

    @NonNull
    public Fad7 setTitle(int resId) {
        getArguments().putInt(KEY_TITLE, resId);
        return this;
    }

    @NonNull
    public Fad7 setMessage(int resId) {
        getArguments().putInt(KEY_MESSAGE, resId);
        return this;
    }

    /**
     * @param message {@code null}: no message, the view from {@code onCreateView} (see
     *                {@link #isUsedForAlertDialog(LayoutInflater)}) is the dialog content.
     */
    @NonNull
    public Fad7 setMessage(@Nullable CharSequence message) {
        getArguments().putCharSequence(KEY_MESSAGE, message);
        return this;
    }

    /**
     * Sends {@code what} -3 when clicked.
     */
    @NonNull
    public Fad7 setPositiveButton(int resId) {
        getArguments().putInt(KEY_POSITIVE, resId);
        return this;
    }

    /**
     * Sends {@code what} -2 when clicked.
     */
    @NonNull
    public Fad7 setNegativeButton(int resId) {
        getArguments().putInt(KEY_NEGATIVE, resId);
        return this;
    }

    /**
     * Sends {@code what} -1 when clicked.
     */
    @NonNull
    public Fad7 setNeutralButton(int resId) {
        getArguments().putInt(KEY_NEUTRAL, resId);
        return this;
    }

    /**
     * The current checks are kept in the arguments under
     * {@code "fa951140-ccbb-4347-9edb-eb7ceb22469c.MULTI_CHOICE_ITEMS_CHECKED_ITEMS"} ({@code boolean[]}).
     *
     * @param onItemClick if not {@code null}, a copy is sent on each click, with the item index in
     *                    {@code arg1} and 1 (checked) or 0 in {@code arg2}.
     */
    @NonNull
    public Fad7 setMultiChoiceItems(@NonNull CharSequence[] items, @NonNull boolean[] checkedItems,
                                   @Nullable Message onItemClick) {
        getArguments().putCharSequenceArray(KEY_ITEMS, items);
        getArguments().putBooleanArray(KEY_MULTI_CHOICE, checkedItems.clone());
        getArguments().putParcelable(KEY_ON_ITEM_CLICK, onItemClick);
        return this;
    }

    /**
     * The current choice is kept in the arguments under
     * {@code "fa951140-ccbb-4347-9edb-eb7ceb22469c.SINGLE_CHOICE_ITEMS_CHECKED_ITEM"} ({@code int}, -1 = none).
     *
     * @param onItemClick if not {@code null}, a copy is sent on each click, with the item index in
     *                    {@code arg1}.
     */
    @NonNull
    public Fad7 setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem, @Nullable Message onItemClick) {
        getArguments().putCharSequenceArray(KEY_ITEMS, items);
        getArguments().putInt(KEY_SINGLE_CHOICE, checkedItem);
        getArguments().putParcelable(KEY_ON_ITEM_CLICK, onItemClick);
        return this;
    }

    /**
     * @param msg a copy is sent when the dialog is dismissed (not when it goes with its host).
     */
    @NonNull
    public Fad7 setOnDismissListener(@Nullable Message msg) {
        getArguments().putParcelable(KEY_ON_DISMISS, msg);
        return this;
    }

    /**
     * Same as {@link #setCancelable(boolean)}; kept outside the arguments, so a later
     * {@link #setArguments(Bundle)} does not lose it.
     */
    @NonNull
    public Fad7 setCancellable(boolean cancellable) {
        setCancelable(cancellable);
        return this;
    }

    public void show(@NonNull FragmentManager manager) {
        show(manager, null);
    }

    /**
     * @return whether {@code inflater} is the one that {@link #onCreateDialog(Bundle)} passes to
     * {@code onCreateView} to get the content of the alert dialog. In dialog mode, subclasses return
     * {@code null} from {@code onCreateView} for any other inflater.
     */
    public boolean isUsedForAlertDialog(@Nullable LayoutInflater inflater) {
        return inflater != null && inflater == alertDialogInflater;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(text(args.get(KEY_TITLE)));

        final CharSequence[] items = args.getCharSequenceArray(KEY_ITEMS);
        final boolean[] checkedItems = args.getBooleanArray(KEY_MULTI_CHOICE);
        if (items != null) {
            if (checkedItems != null)
                builder.setMultiChoiceItems(items, checkedItems, this);
            else builder.setSingleChoiceItems(items, args.getInt(KEY_SINGLE_CHOICE, -1), this);
        } else if (args.get(KEY_MESSAGE) != null)
            builder.setMessage(text(args.get(KEY_MESSAGE)));
        else {
            alertDialogInflater = LayoutInflater.from(builder.getContext()).cloneInContext(builder.getContext());
            View view = onCreateView(alertDialogInflater, null, savedInstanceState);
            if (view != null) {
                builder.setView(view);
                onViewCreated(view, savedInstanceState);
            }
        }

        if (args.getInt(KEY_POSITIVE) != 0)
            builder.setPositiveButton(args.getInt(KEY_POSITIVE), this);
        if (args.getInt(KEY_NEGATIVE) != 0)
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE), this);
        if (args.getInt(KEY_NEUTRAL) != 0)
            builder.setNeutralButton(args.getInt(KEY_NEUTRAL), this);
        return builder.create();
    }

    /**
     * Buttons and single choice items.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
            getArguments().putInt(KEY_SINGLE_CHOICE, which);
            sendMsg(KEY_ON_ITEM_CLICK, which);
        } else
            // DialogInterface's BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3 become
            // -3, -2, -1.
            sendMsg(Message.obtain(null, -4 - which));
    }

    /**
     * Multi choice items.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        boolean[] checkedItems = getArguments().getBooleanArray(KEY_MULTI_CHOICE);
        checkedItems[which] = isChecked;
        getArguments().putBooleanArray(KEY_MULTI_CHOICE, checkedItems);
        Message msg = cloneMessage(KEY_ON_ITEM_CLICK);
        if (msg != null) {
            msg.arg1 = which;
            msg.arg2 = isChecked ? 1 : 0;
            sendMsg(msg);
        }
    }

    /**
     * Sends the dismiss message unless the dialog only went with its torn-down host (the fragment is
     * then detached already).
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isAdded())
            sendMsg(KEY_ON_DISMISS);
    }

    @Nullable
    private CharSequence text(@Nullable Object textOrResId) {
        return textOrResId instanceof Integer ? getText((Integer) textOrResId) : (CharSequence) textOrResId;
    }

    //**********************************************************************************************
    // MESSAGING
    //**********************************************************************************************

    /**
     * @param taskId tells the provider which task a message belongs to (see
     *               {@link Fad7Handler#handleMessage(Fad7, int, Message)}).
     */
    @NonNull
    public Fad7 setTaskId(int taskId) {
        getArguments().putInt(KEY_TASK_ID, taskId);
        return this;
    }

    public int getTaskId() {
        return getArguments().getInt(KEY_TASK_ID);
    }

    /**
     * An activity provider is taken as the parent activity (see
     * {@link #addMessengerProviderAsParentActivity()}), so it survives re-creation; other providers
     * are kept in memory only.
     */
    @SafeVarargs
    @NonNull
    public final Fad7 addMessengerProviders(@NonNull MessengerProvider<Fad7>... providers) {
        for (MessengerProvider<Fad7> provider : providers)
            if (provider instanceof Activity)
                addMessengerProviderAsParentActivity();
            else messengerProviders.add(provider);
        return this;
    }

    /**
     * Also sends to the host activity, if it is a {@link MessengerProvider}. The activity is looked
     * up at send time, and this setting survives re-creation.
     */
    @NonNull
    public Fad7 addMessengerProviderAsParentActivity() {
        getArguments().putBoolean(KEY_PARENT_ACTIVITY, true);
        return this;
    }

    /**
     * @param msg a copy is sent from {@link #onCreate(Bundle)}.
     */
    @NonNull
    public Fad7 setOnCreateListener(@Nullable Message msg) {
        getArguments().putParcelable(KEY_ON_CREATE, msg);
        return this;
    }

    /**
     * @param msg a copy is sent from {@link #onDestroy()}.
     */
    @NonNull
    public Fad7 setOnDestroyListener(@Nullable Message msg) {
        getArguments().putParcelable(KEY_ON_DESTROY, msg);
        return this;
    }

    /**
     * @return the long value in {@code slot}, 0 if none.
     */
    public long getLongValue(int slot) {
        return getArguments().getLong(KEY_LONG_VALUE + slot);
    }

    @NonNull
    public Fad7 setLongValue(int slot, long value) {
        getArguments().putLong(KEY_LONG_VALUE + slot, value);
        return this;
    }

    /**
     * Sends a copy of {@code msg} (with this fragment in {@code obj}) to every provider's messenger.
     */
    @SuppressWarnings("unchecked")
    public void sendMsg(@NonNull Message msg) {
        List<MessengerProvider<Fad7>> providers = new ArrayList<>(messengerProviders);
        Activity activity = getActivity();
        if (getArguments().getBoolean(KEY_PARENT_ACTIVITY) && activity instanceof MessengerProvider)
            providers.add((MessengerProvider<Fad7>) activity);
        for (MessengerProvider<Fad7> provider : providers) {
            Messenger messenger = provider.getMessenger(this);
            if (messenger == null)
                continue;
            Message copy = Message.obtain(msg);
            copy.obj = this;
            try {
                messenger.send(copy);
            } catch (RemoteException e) {
                Log.e("Fad7", e.toString());
            }
        }
    }

    /**
     * Sends the message stored in the arguments under {@code argKey}; nothing if there is none.
     */
    public void sendMsg(@NonNull String argKey) {
        Message msg = cloneMessage(argKey);
        if (msg != null)
            sendMsg(msg);
    }

    /**
     * Sends the message stored in the arguments under {@code argKey} with {@code arg1} set to
     * {@code value}; nothing if there is none.
     */
    public void sendMsg(@NonNull String argKey, int value) {
        Message msg = cloneMessage(argKey);
        if (msg != null) {
            msg.arg1 = value;
            sendMsg(msg);
        }
    }

    /**
     * @return a copy of the message stored in the arguments under {@code argKey}, or {@code null}.
     */
    @Nullable
    public Message cloneMessage(@NonNull String argKey) {
        Message msg = getArguments().getParcelable(argKey);
        return msg != null ? Message.obtain(msg) : null;
    }

    //**********************************************************************************************
    // FRAGMENT
    //**********************************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBundle(KEY_SETTINGS + getSettingsId()) != null)
            getSettings().putAll(savedInstanceState.getBundle(KEY_SETTINGS + getSettingsId()));
        IntentFilter filter = shouldUseGi3();
        if (filter != null)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gi3Receiver, filter);
        sendMsg(KEY_ON_CREATE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (settings != null)
            outState.putBundle(KEY_SETTINGS + getSettingsId(), settings);
    }

    @Override
    public void onDestroy() {
        sendMsg(KEY_ON_DESTROY);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gi3Receiver);
        super.onDestroy();
    }

    /**
     * @return this fragment's settings: a bundle kept in the saved state (under
     * {@link #getSettingsId()}), so it survives re-creation.
     */
    @NonNull
    public Bundle getSettings() {
        if (settings == null)
            settings = new Bundle();
        return settings;
    }

    /**
     * @return the key of the settings bundle; the class name by default.
     */
    protected Object getSettingsId() {
        return getClass().getName();
    }

    public void finishActivity() {
        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    public void finishActivity(int resultCode, @Nullable Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Called by {@link ActivityWithFragments} on BACK while this fragment is resumed and visible.
     *
     * @return {@code true} if consumed; {@code false} by default.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return a filter to receive Gi3 broadcasts (from onCreate to onDestroy) in
     * {@link #onReceiveGi3Broadcast(BroadcastReceiver, Intent, String, Uri)}; {@code null} (the
     * default) for none.
     */
    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Does nothing by default.
     */
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {
    }
}
