/*
 * Shows a bottom player bar for one radio channel and keeps it in step with the player service.
 * The channel's row, joined with its region name, is loaded through a cursor loader keyed on the
 * channel id stored in the fragment arguments. The fragment binds to the player service, and the
 * service's state callbacks overwrite that argument and restart the loader, so the bar follows
 * whatever channel is playing. Taps either broadcast play requests or start service intents for
 * pause and stop time, depending on the shared service state field. A self-rescheduling Handler
 * polls the music-stream volume into the seek bar while the fragment is started.
 */
package app.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.App;
import app.R;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ids;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

/**
 * Acts as its own ServiceConnection for the player service, its own loader callbacks for the
 * channel cursor, and the MessengerProvider that the time picker dialog uses to send its result
 * back through fad7Messenger.
 */
public final class BottomRadioChannelPlayerFragment extends BaseFragment
        implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<Fad7>
{

    /**
     * Used as a prefix so the extra keys below are qualified by this class's name.
     */
    private static final String CLASSNAME = BottomRadioChannelPlayerFragment.class.getName();

    /**
     * Input {@code long}: {@code Id} of a radio channel. Specifically, data
     * belongs to this channel will be displayed.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";

    /**
     * Input {@code boolean}: should we show external search menu item or not?
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_SEARCH_MENU_ITEM = CLASSNAME + ".SHOW_SEARCH_MENU_ITEM";

    /**
     * Request code for the external search activity; onActivityResult matches it to find a picked
     * channel.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Task id handed to the time picker dialog and matched in fad7Messenger's handler, so that
     * handler can tell stop-time results apart.
     */
    private static final int TASK_PICK_STOP_TIME = 0;

    private static final String UUID = "_2dcc84aa_d2ab_415a_ae4f_657c18d3d86b";

    /**
     * Receives exceptions caught around service calls and unbinding through e().
     */
    private final Go go = App.newGo(BottomRadioChannelPlayerFragment.class.getSimpleName());

    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * fragment. Service callbacks post through it so view updates never run on a binder thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Loader id allocated per instance and checked in onCreateLoader, onLoadFinished and
     * onLoaderReset.
     */
    private final int idLoaderChannelData = Ids.newUid();

    /**
     * Cursor currently shown. changeCursorChannelData closes it when it is replaced, and the
     * favorite click reads the current favorite flag from it.
     */
    private Cursor cursorChannelData;

    /**
     * Theme accent colour resolved in onViewCreated; used to tint the favorite icon when the
     * channel's favorite flag is 1.
     */
    private int favoriteImageFilterColor;
    private SimpleDraweeView imageThumbnail;
    private ImageView imageMediaPlayPause, imageFavorite, imageStopTime;
    private TextView textRadioChannelDisplayName, textStatus, textStopTime;
    private SeekBar seekBarVolume;

    /* -1: service not running, -2: service running. */
    private int radioChannelPlayerServiceState = -1;

    /**
     * Created in onActivityCreated, then started and stopped by onStart, onResume, onStop and
     * onDestroy.
     */
    private VolumeIndicatorUpdater volumeIndicatorUpdater;

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected. Readers check it for
     * null before making remote calls.
     */
    private IWakeLockService radioChannelPlayerService;

    /**
     * Receives results from the time picker dialog. getMessenger hands it to every Fad7, and
     * taskId tells the tasks apart.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg) {
            // Lets the base handler process the message first.
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK_PICK_STOP_TIME:

                    switch (msg.what) {
                        // For message code -3, the picked time is read from long slot 0 of the
                        // dialog. Only a time later than now is sent to the service.
                        case -3:

                            long stopTime = fad7.getLongValue(0);
                            // A time that has already passed, for example one earlier today, is
                            // rejected with a toast and no intent is sent.
                            if (stopTime > System.currentTimeMillis()) {
                                RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(),
                                                                                           stopTime)
                                        .start();
                            } else {
                                ToastsService.toastShort(getContext(), R.string.msg__pick_a_time_in_future);
                            }
                            break;
                    }

                    break;
            }
        }
    });

    /**
     * Binder stub the service calls when its state changes or it sends a message. These calls run
     * on a binder thread, so all view work goes through updatePlayerState and uiHandler.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws
                RemoteException {
            // Callbacks are dropped unless the fragment is added, resumed, not being removed and
            // not detached. While paused, the state field keeps its last value until the next
            // callback after resuming.
            if (!isAdded() || isRemoving() || !isResumed() || isDetached()) return;
            radioChannelPlayerServiceState = newState;

            // A state change carries no bundle, so the current player state is fetched back from
            // the service before the UI is refreshed.
            updatePlayerState(radioChannelPlayerService.getBundleValue("PLAYER_STATE"));
        }

        @Override
        public void onMessage(Message msg) throws
                RemoteException {
            if (!isAdded() || isRemoving() || !isResumed() || isDetached()) return;
            // Messages do not carry the service state, so it is re-read on each message. If the
            // service is unbound, the state falls back to -1, which shows the idle UI.
            radioChannelPlayerServiceState = radioChannelPlayerService != null
                    ? radioChannelPlayerService.getServiceState()
                    : -1;

            // Only message code 0 carries a player-state bundle; other codes only refresh the
            // state field.
            switch (msg.what) {
                case 0:
                    updatePlayerState(msg.getData());
                    break;
            }
        }

        // Posts to the UI thread, switches the shown channel if the service reports a different
        // one, and then redraws the controls from the bundle.
        private void updatePlayerState(@Nullable Bundle playerState) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null bundle gives -1, which means no channel switch; the controls are
                    // still redrawn from the state field.
                    long channelId = playerState != null
                            ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID)
                            : -1L;
                    if (channelId != -1L) {
                        // Example: the arguments hold 5 and the service reports 7, so the argument
                        // becomes 7 and the loader restarts, and onCreateLoader rebuilds its SQL
                        // with 7. If the service reports 5 again, nothing is reloaded.
                        final long oldChannelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1L);
                        if (oldChannelId != channelId) {
                            getArguments().putLong(EXTRA_CHANNEL_ID, channelId);
                            getLoaderManager().restartLoader(idLoaderChannelData, null,
                                                             BottomRadioChannelPlayerFragment.this);
                        }
                    }

                    updateUi(playerState);
                }
            });
        }
    };

    /**
     * One listener is shared by the play/pause, favorite and stop-time views, and it dispatches on
     * the view id.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is -1 when no channel was passed in and the service has not yet reported one.
            final long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1L);
            switch (v.getId()) {
                case R.id.image__media_play_pause:
                    // When the service is not running (-1), a play broadcast carries the channel
                    // id. When it is running (-2), a pause intent goes to the service. Any other
                    // state value does nothing.
                    switch (radioChannelPlayerServiceState) {
                        case -1:
                            Gi3.sendBroadcast(getContext(),
                                              new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                                      .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                            break;

                        case -2:
                            RadioChannelPlayerService.IntentBuilder.newPauser(getContext())
                                    .start();
                            break;
                    }
                    break;

                case R.id.image__favorite:
                    // Toggles the favorite flag. With no loaded row the channel is marked as a
                    // favorite. Otherwise a stored 1 becomes 0 and any other value becomes 1.
                    boolean favorite = true;
                    if (cursorChannelData != null && cursorChannelData.moveToFirst()) {
                        favorite = cursorChannelData.getInt(cursorChannelData.getColumnIndex("favorite"))
                                != 1;
                    }

                    final Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                                                 RadioChannelsProvider.RadioChannels.class);
                    // Builds an update of radio_channels restricted to channel_id equal to the
                    // current id, setting only the favorite column.
                    final ContentProviderOperation operation = CPOBuilder.newUpdate(uri,
                                                                         Strings.join("channel_id", '=', channelId))
                            .withValue("favorite", favorite ? 1 : 0)
                            .build();

                    // The update is queued to the CPOExecutor service as a batch for the
                    // provider's authority, so the click itself never touches the database.
                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(),
                                       null,
                                       uri.getAuthority())
                            .addOperations(operation)
                            .start();
                    break;

                case R.id.image__stop_time:
                    // The stop-time button is a toggle. If the service already has a stop time in
                    // the future, a stop time of 0 is sent to clear it. Otherwise the time picker
                    // opens.
                    long stopTime = 0;
                    Bundle playerState = null;
                    // The remote call may fail or the service may be unbound. Either way
                    // playerState stays null, stopTime stays 0, and the picker opens.
                    try {
                        playerState = radioChannelPlayerService != null
                                ? radioChannelPlayerService.getBundleValue("PLAYER_STATE")
                                : null;
                    } catch (Throwable t) {
                        go.e(t);
                    }
                    if (playerState != null) {
                        stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                    }
                    if (stopTime > System.currentTimeMillis()) {
                        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(),
                                                                                   0)
                                .start();
                    } else {
                        // Registering this fragment as a messenger provider routes the picked time
                        // back to fad7Messenger under TASK_PICK_STOP_TIME.
                        new TimePickerDialog()
                                .setTitle(R.string.text__set_stop_time)
                                .setTaskId(TASK_PICK_STOP_TIME)
                                .addMessengerProviders(BottomRadioChannelPlayerFragment.this)
                                .show(getFragmentManager());
                    }
                    break;
            }
        }
    };

    /**
     * Applies seek bar moves to the music stream volume. Only user drags count, so
     * VolumeIndicatorUpdater's own setProgress calls, where fromUser is false, do not write the
     * volume back.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarVolumeOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        private AudioManager audioManager;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;

            // The AudioManager is looked up on the first drag and cached after that.
            if (audioManager == null)
                audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Progress is used directly as the volume index, because the updater sets the bar's
            // max to the stream's max volume. The flag suppresses the sound and vibration feedback
            // on each change.
            audioManager.setStreamVolume(VolumeIndicatorUpdater.AUDIO_STREAM, progress,
                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Alias given to the region's display name in the join that onCreateLoader builds.
     */
    private static final String COLUMN_REGION_DISPLAY_NAME = "_2dcc84aa_d2ab_415a_ae4f_657c18d3d86b__region_display_name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opts in to onCreateOptionsMenu so the external search item can be added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment__bottom_radio_channel_player,
                                            container,
                                            false);

        // These view references are used by updateUi and changeCursorChannelData, so both must run
        // only after this method has run.
        imageThumbnail = Views.findById(contentView, R.id.image__radio_channel_thumbnail);
        imageMediaPlayPause = Views.findById(contentView, R.id.image__media_play_pause);
        imageFavorite = Views.findById(contentView, R.id.image__favorite);
        imageStopTime = Views.findById(contentView, R.id.image__stop_time);
        textRadioChannelDisplayName = Views.findById(contentView, R.id.text__radio_channel__display_name);
        textStatus = Views.findById(contentView, R.id.text__status);
        textStopTime = Views.findById(contentView, R.id.text__stop_time);
        seekBarVolume = Views.findById(contentView, R.id.seekbar__volume);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBarVolume.setOnSeekBarChangeListener(seekBarVolumeOnSeekBarChangeListener);

        // Play/pause and favorite are looked up by id on the root view, and stop time goes through
        // its cached field. All three share one listener.
        for (int id : new int[]{
                R.id.image__media_play_pause,
                R.id.image__favorite
        })
            view.findViewById(id).setOnClickListener(commandViewsOnClickListener);

        imageStopTime.setOnClickListener(commandViewsOnClickListener);

        // Falls back to white if the theme has no colorAccent attribute.
        favoriteImageFilterColor = Ru.getAttrColor(getContext(),
                                                   R.attr.colorAccent,
                                                   Color.WHITE);

        /* Update UI here, the first time. */
        updateUi(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu only when the user-visible hint is set, for example when the fragment is
        // the visible page of a pager.
        if (!getUserVisibleHint()) return;

        inflater.inflate(R.menu.fragment__bottom_radio_channel_player, menu);
        // The search item is kept unless the caller explicitly passes false.
        if (!getArguments().getBoolean(EXTRA_SHOW_SEARCH_MENU_ITEM, true)) {
            menu.removeItem(R.id.fragment__bottom_radio_channel_player__action__external_search);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment__bottom_radio_channel_player__action__external_search:
                // Opens the external channel search for a result. A picked channel comes back in
                // onActivityResult under REQ__PICK_RADIO_CHANNEL_TO_PLAY.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(),
                                                                     null,
                                                                     this,
                                                                     REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts here only when a channel id is already known. Otherwise
        // updatePlayerState starts it with restartLoader once the service reports a channel.
        long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1L);
        if (channelId != -1L) {
            getLoaderManager().initLoader(idLoaderChannelData, null, this);
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onDestroy.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
                                 this,
                                 Context.BIND_AUTO_CREATE);

        // Stops any earlier updater before replacing it, so two polling loops never run on the
        // same seek bar.
        if (volumeIndicatorUpdater != null) volumeIndicatorUpdater.stop();
        volumeIndicatorUpdater = new VolumeIndicatorUpdater(seekBarVolume);
        volumeIndicatorUpdater.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The picked channel's id is parsed from the end of the returned content
                        // URI and broadcast as the same play request the play button sends.
                        // Cancelled results are ignored.
                        Gi3.sendBroadcast(getContext(),
                                          new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                                  .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                            ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start() does nothing if polling is already running, so calling it from both onStart and
        // onResume is harmless.
        if (volumeIndicatorUpdater != null) volumeIndicatorUpdater.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (volumeIndicatorUpdater != null) volumeIndicatorUpdater.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the fragment is not visible; onStart resumes it.
        if (volumeIndicatorUpdater != null) volumeIndicatorUpdater.stop();
    }

    @Override
    public void onDestroy() {
        // Polling is stopped before unbinding so no update runs after teardown.
        if (volumeIndicatorUpdater != null) volumeIndicatorUpdater.stop();
        // No disconnect callback comes after an unbind, so the listener is unregistered here.
        onServiceDisconnected(null);

        try {
            // Unbinding can throw if the bind never succeeded; the error is logged so onDestroy
            // still reaches super.
            getContext().unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder as the remote interface, then registers the listener so state callbacks
        // begin.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);

        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
            // If the listener cannot be registered, the bar cannot track the player, so the user
            // sees a toast and the host activity is finished.
            ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The field is cleared even if unregistering fails, so the click handler and listener
        // treat the service as unbound from then on.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);
            }

            radioChannelPlayerService = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the provider in raw SQL mode, marked by the use_raw_sql query parameter, and
        // passes the whole SELECT statement as the selection. The channel id from the arguments is
        // placed directly into the ON clause, so the join returns that channel's radio_channels
        // row together with its region's display name.
        if (id == idLoaderChannelData) {
            return new CursorLoader(getContext(),
                                    SimpleContract.getContentUri(getContext(),
                                                  RadioChannelsProvider.class,
                                                  RadioChannelsProvider.RadioChannels.class)
                                            .buildUpon()
                                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                                                  SimpleContract.TRUE_AS_STRING).build(),
                                    null,
                                    Strings.join("SELECT",
                                         "radio_channels.*", ',',
                                         "regions.display_name", "AS", COLUMN_REGION_DISPLAY_NAME,
                                         "FROM",
                                         "radio_channels",
                                         "INNER", "JOIN", "regions",
                                         "ON", "radio_channels.channel_id", '=', getArguments().getLong(EXTRA_CHANNEL_ID, -1L),
                                         "AND",
                                         "radio_channels.region_id", '=', "regions._id"),
                                    null,
                                    null);
        }
        // Any other loader id is not handled by this fragment.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == idLoaderChannelData) changeCursorChannelData(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // A reset clears the cursor, which closes the old one and shows the placeholder thumbnail.
        if (id == idLoaderChannelData) changeCursorChannelData(null);
    }

    /**
     * Takes ownership of the new cursor and closes the previous one first, unless the loader hands
     * the same one again (on restart). A null or empty cursor only resets the thumbnail; the name
     * text and favorite tint keep their last values.
     */
    private synchronized void changeCursorChannelData(@Nullable Cursor newCursor) {
        if (cursorChannelData != null && cursorChannelData != newCursor) cursorChannelData.close();
        cursorChannelData = newCursor;

        if (newCursor == null || !newCursor.moveToFirst()) {
            imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            return;
        }

        // Reads from the first row, where the moveToFirst check above left the cursor.
        String displayName = newCursor.getString(newCursor.getColumnIndex("display_name"));
        int favorite = newCursor.getInt(newCursor.getColumnIndex("favorite"));
        String logoUri = newCursor.getString(newCursor.getColumnIndex("logo_uri"));

        textRadioChannelDisplayName.setText(displayName);

        /* Change favorite's color. */
        if (favorite == 1) {
            // A favorite flag of 1 tints the icon with the accent colour; any other value removes
            // the tint.
            imageFavorite.setColorFilter(favoriteImageFilterColor);
        } else imageFavorite.clearColorFilter();

        /* Change thumbnail. */
        if (TextUtils.isEmpty(logoUri)) {
            // A null or empty logo URI shows the bundled radio icon instead of loading an image.
            imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        } else {
            imageThumbnail.setImageURI(Uri.parse(logoUri));
        }
    }

    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        // The same messenger serves every dialog; handleMessage tells tasks apart by taskId.
        return fad7Messenger;
    }

    /**
     * Redraws the controls from the state field, plus the optional player bundle for status and
     * stop time. State -1 resets to idle with the stop-time views hidden. State -2 shows the pause
     * icon and the status text. Any other state leaves the views unchanged.
     */
    private void updateUi(@Nullable Bundle playerState) {
        switch (radioChannelPlayerServiceState) {
            case -1:
                textStatus.setText(null);
                imageMediaPlayPause.setImageResource(R.drawable.ic__play__white__24dp);
                textStopTime.setText(null);
                textStopTime.setVisibility(View.GONE);
                imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                imageStopTime.setVisibility(View.GONE);
                break;

            case -2:
                imageMediaPlayPause.setImageResource(R.drawable.ic__pause__white__24dp);
                // The stop time is read only while connecting, buffering or playing. In the
                // stopped or error states it stays 0, which hides the stop-time label.
                long stopTime = 0;
                if (playerState != null) {
                    Radio.RadioState state = (Radio.RadioState) playerState.
                            getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (state == null) {
                        textStatus.setText(null);
                    } else {
                        switch (state) {
                            case RADIO_STATE_STOPPED:
                                textStatus.setText(R.string.stopped);
                                break;

                            case RADIO_STATE_CONNECTING:
                                textStatus.setText(R.string.text__connecting);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;

                            case RADIO_STATE_BUFFERING:
                                textStatus.setText(R.string.text__buffering);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;

                            case RADIO_STATE_PLAYING:
                                textStatus.setText(R.string.text__playing);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;

                            case RADIO_STATE_ERROR:
                                textStatus.setText(R.string.error);
                                break;
                        }
                    }
                } else {
                    textStatus.setText(null);
                }
                // Example: with a stop time ten minutes ahead, the label shows that time and the
                // icon switches to alarm-off, so the next tap clears it. With a stop time of 0 or
                // one in the past, the label is hidden and the alarm-on icon offers to set one.
                if (stopTime > System.currentTimeMillis()) {
                    textStopTime.setText(getString(R.string.pmsg__stop_at,
                                                   DateTime.formatSameDayTime(stopTime)));
                    textStopTime.setVisibility(View.VISIBLE);
                    imageStopTime.setImageResource(R.drawable.ic__alarm_off__white__24dp);
                } else {
                    textStopTime.setText(null);
                    textStopTime.setVisibility(View.GONE);
                    imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                }
                imageStopTime.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Polls the music stream volume by posting MSG_UPDATE to itself every DELAY milliseconds while
     * started. It runs on the looper of the thread that creates it in onActivityCreated.
     */
    private class VolumeIndicatorUpdater extends Handler {

        /**
         * Shared with the seek bar listener so reading and writing use the same stream.
         */
        public static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

        private static final int MSG_UPDATE = 0;

        /**
         * 250 ms between polls gives about four seek bar refreshes per second.
         */
        private static final long DELAY = 250;

        private final SeekBar seekBar;

        private AudioManager audioManager;

        /**
         * Gates the polling loop. stop() clears it and removes the pending message, and a message
         * already being handled sees false and does not reschedule.
         */
        private boolean started = false;

        public VolumeIndicatorUpdater(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    if (!started) break;

                    if (audioManager == null)
                        audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                    // The max is re-applied on every tick so the bar's range always matches the
                    // stream's current maximum index.
                    int max = audioManager.getStreamMaxVolume(AUDIO_STREAM);
                    int current = audioManager.getStreamVolume(AUDIO_STREAM);
                    seekBar.setMax(max);
                    seekBar.setProgress(current);
                    // Re-queues itself; this self-posting is what keeps the loop running.
                    sendEmptyMessageDelayed(MSG_UPDATE, DELAY);

                    break;
            }
        }

        public void start() {
            if (!started) {
                started = true;
                // Avoids queuing a second update loop if an update is already pending.
                if (!hasMessages(MSG_UPDATE))
                    sendEmptyMessage(MSG_UPDATE);
            }
        }

        public void stop() {
            if (started) {
                started = false;
                removeMessages(MSG_UPDATE);
            }
        }
    }

}
