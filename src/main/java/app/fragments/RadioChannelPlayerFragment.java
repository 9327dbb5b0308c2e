/*
 * Shows one radio channel's details, its playback status, its stop timer, its favorite flag and
 * the music-stream volume, and turns taps into player commands. The channel row comes from a
 * CursorLoader that runs a raw SQL join keyed by the EXTRA_CHANNEL_ID argument. Player state
 * arrives from the bound player service through an event listener. StateUpdaterRunnable applies
 * that state on the UI handler, and it switches the argument and restarts the loader when the
 * service plays another channel. Commands leave as broadcasts, service intents or batched
 * content-provider updates, and the picked stop time comes back through fad7Messenger.
 * onActivityCreated binds the service and starts the loader, and onDestroy unregisters and
 * unbinds.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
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
 * Fragment that binds to RadioChannelPlayerService for live state, loads its channel row with a
 * loader, and hands its own messenger to the stop-time dialog so the picked value returns here.
 */
@SuppressWarnings("ConstantConditions")
public class RadioChannelPlayerFragment extends AdsFragment implements
        ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor>,
        MessengerProvider<Fad7> {

    @SuppressWarnings("hiding")
    private final Go go = App.newGo(RadioChannelPlayerFragment.class.getSimpleName());

    private static final String CLASSNAME = RadioChannelPlayerFragment.class.getName();

    /**
     * Input argument holding the channel id as a long; -1 means no channel, and
     * StateUpdaterRunnable overwrites it when the service reports a different channel.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";

    private static final String UUID = "_be22c966_97e8_41df_97d4_5da7afa27fdf";

    /**
     * Alias given to regions.display_name in the join query, so the region name can be read by
     * this column name without clashing with radio_channels.display_name.
     */
    private static final String COLUMN_REGION_DISPLAY_NAME = "_be22c966_97e8_41df_97d4_5da7afa27fdf__region_display_name";

    /**
     * Request code passed to the external search activity and matched again in onActivityResult.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Task id given to the time picker dialog and matched in the fad7Messenger handler to
     * recognise the stop-time result.
     */
    private static final int TASK_PICK_STOP_TIME = 0;

    /**
     * Created with the fragment, so runnables posted here run on that thread's looper, where the
     * views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Loader id taken from Ids.newUid() per instance, used to tell this loader apart in each
     * LoaderCallbacks method.
     */
    private final int idLoaderChannelData = Ids.newUid();

    /**
     * Current channel row, replaced only through changeCursorChannelData; the favorite click reads
     * its first row to decide the new favorite value.
     */
    private Cursor cursorChannelData;

    private TextView textStopTime;

    private View viewGroupInfo;
    private View textInfo;
    private View progressBarStatus;
    private TextView textStatus;
    private SeekBar seekBarVolume;

    private SimpleDraweeView imageThumbnail;
    private TextView textRadioChannelDisplayName;
    private TextView textRadioChannelRegionName;

    private ImageView imageFavorite;
    private ImageView imageMediaPlay;
    private ImageView imageMediaPause;
    private ImageView imageStopTime;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it
     * or runs only after a state callback.
     */
    private IWakeLockService radioChannelPlayerService;

    // -1: the player service is not created
    private int radioChannelPlayerServiceState = -1;

    /**
     * Updates the state of this fragment when needed, using
     * {@link Handler#post(Runnable)}.
     */
    private class StateUpdaterRunnable implements Runnable {

        /**
         * Player state snapshot taken when the runnable was created; null makes updateUi reset the
         * status fields.
         */
        private final Bundle playerState;

        public StateUpdaterRunnable(@Nullable Bundle playerState) {
            this.playerState = playerState;
        }

        @Override
        public void run() {
            // -1 stands for no channel known; a null state keeps it, so neither the argument nor
            // the loader is touched.
            long playerServiceChannelId = -1;
            if (playerState != null)
                playerServiceChannelId = playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID);

            if (playerServiceChannelId != -1) {
                long fragChannelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1);
                // The loader's SQL reads the argument only when the loader is created, so the
                // argument is rewritten first and the loader then restarted to query the new
                // channel; example: argument 5, service plays 9, the argument becomes 9 and the
                // row for 9 is loaded.
                if (fragChannelId != playerServiceChannelId) {
                    getArguments().putLong(EXTRA_CHANNEL_ID, playerServiceChannelId);
                    getLoaderManager().restartLoader(idLoaderChannelData, null, RadioChannelPlayerFragment.this);
                }
            }

            // Runs even when the channel did not change, so status text and stop time follow every
            // state report.
            updateUi(playerState);
        }// run()
    }// StateUpdaterRunnable

    /**
     * Receives results from dialogs, such as the picked stop time.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull final Fad7 fad7, final int taskId, @NonNull final Message msg) {
            // On message code -3 for the stop-time task, the dialog's first long value is the
            // chosen time in epoch milliseconds.
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                case TASK_PICK_STOP_TIME:
                    switch (msg.what) {
                        case -3:
                            final long stopTime = fad7.getLongValue(0);
                            // Only a future time is sent to the service; a time at or before now
                            // shows a toast and leaves the current timer as it was.
                            if (stopTime > System.currentTimeMillis()) {
                                RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(), stopTime).start();
                            } else
                                ToastsService.toastShort(getContext(), R.string.msg__pick_a_time_in_future);

                            break;

                    }// switch
            }// switch
        }// handleMessage()
    });

    /**
     * Receives callbacks from the player service; each stores the latest service state and then
     * posts the UI work to uiHandler instead of touching views in the callback.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            // Callbacks that arrive after the fragment has left its activity or is being removed
            // are dropped, so no view work is queued for a dead fragment.
            if (isAdded() || isResumed()) {
                if (isRemoving() || isDetached()) return;
                // The state is stored before the post, so updateUi switches on this new value when
                // the runnable runs.
                radioChannelPlayerServiceState = newState;
                uiHandler.post(new StateUpdaterRunnable(radioChannelPlayerService.getBundleValue("PLAYER_STATE")));
            }// done
        }// onStateChanged()

        @Override
        public void onMessage(Message msg) throws RemoteException {
            if (isAdded() || isResumed()) {
                if (isRemoving() || isDetached()) return;
                // Messages carry no service state, so it is read back from the service; -1 is used
                // if the connection is already gone.
                radioChannelPlayerServiceState = radioChannelPlayerService != null
                        ? radioChannelPlayerService.getServiceState()
                        : -1;

                switch (msg.what) {
                    // Message code 0 carries the player state bundle in its data, handled exactly
                    // like a state change.
                    case 0:
                        uiHandler.post(new StateUpdaterRunnable(msg.getData()));
                        break;

                }// switch
            }// done
        }// onMessage()
    };

    /**
     * Handles click events of the command views.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The channel id comes from the arguments at click time, so it follows any switch made
            // by StateUpdaterRunnable.
            long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1);

            ContentProviderOperation operation = null;

            switch (v.getId()) {
                /*
                 * PLAYBACK
                 */
                case R.id.image__media_play:
                    // The play request is sent only while radioChannelPlayerServiceState is -1; in
                    // any other state a tap on play does nothing here.
                    switch (radioChannelPlayerServiceState) {
                        case -1:
                            // Play is requested by broadcast carrying the channel id, not by
                            // calling the bound service.
                            Gi3.sendBroadcast(getContext(),
                                    new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                            .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                            break;
                    }
                    break;
                case R.id.image__media_pause:
                    RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();
                    break;

                /*
                 * FAVORITE
                 */
                case R.id.image__favorite:
                    // Defaults to true, so with no cursor or an empty one a tap marks the channel
                    // favorite; with a row whose favorite is 1 the new value is false and 0 is
                    // written.
                    boolean newFavoriteValue = true;
                    if (cursorChannelData != null) {
                        if (cursorChannelData.moveToFirst()) {
                            newFavoriteValue = cursorChannelData.getInt(cursorChannelData.getColumnIndex("favorite")) != 1;
                        }
                    }

                    Uri contentUri = SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class);
                    // Updates only rows whose channel_id equals the current id; the new favorite
                    // value is stored as 1 or 0.
                    operation = CPOBuilder.newUpdate(contentUri, Strings.join("channel_id", '=', channelId))
                            .withValue("favorite", newFavoriteValue ? 1 : 0)
                            .build();
                    // The update runs through the CPOExecutor intent rather than on this thread;
                    // the star icon changes when the loader delivers the changed row.
                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, contentUri.getAuthority())
                            .addOperations(operation)
                            .start();

                    break;

                /*
                 * STOP-TIME
                 */
                case R.id.image__stop_time:
                    // Any error while reading the service state is caught, and the tap then acts
                    // as if no stop time were set.
                    Bundle playerState = null;
                    try {
                        playerState = radioChannelPlayerService != null
                                ? radioChannelPlayerService.getBundleValue("PLAYER_STATE")
                                : null;
                    } catch (Throwable t) {
                        go.e(t);
                    }
                    final long oldStopTime = playerState != null
                            ? playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0)
                            : 0;
                    // A tap toggles the timer: a stop time still in the future is cleared by
                    // sending 0, otherwise the time picker opens; example: stop time 10 minutes
                    // ahead clears it, a stop time already passed opens the picker.
                    if (oldStopTime > System.currentTimeMillis())
                        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(), 0).start();
                    else {// no-stop-time
                        // The fragment registers itself as messenger provider, so the picked time
                        // returns to fad7Messenger under TASK_PICK_STOP_TIME.
                        new TimePickerDialog().setTitle(R.string.text__set_stop_time)
                                .setTaskId(TASK_PICK_STOP_TIME)
                                .addMessengerProviders(RadioChannelPlayerFragment.this)
                                .show(getFragmentManager());
                    }// oldStopTime
                    break;
            }// switch
        }// onClick()
    };

    /**
     * Sets the volume of the music stream when the user moves the seek bar.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarVolumeOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Fetched once on the first user change and reused after that.
        private AudioManager audioManager;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the volume; setProgress calls from VolumeIndicatorUpdater
            // report fromUser false, so the poller never writes the volume back.
            if (fromUser) {
                if (audioManager == null)
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);

                // Progress maps one to one to a volume step, because VolumeIndicatorUpdater sets
                // the bar's max to the stream's max volume; example: max 15, progress 7 sets step
                // 7. The flag stops the system from playing a feedback sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }// done
        }// onProgressChanged()

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Polls the system volume into seekBarVolume while started; created in onActivityCreated and
     * stopped in onStop and onDestroy.
     */
    private VolumeIndicatorUpdater volumeIndicatorUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners, tints and the first UI state are applied in
        // onViewCreated.
        View contentView = inflater
                .inflate(R.layout.fragment__radio_channel_player, container, false);

        viewGroupInfo = Views.findById(contentView, R.id.view_group__info);
        textInfo = contentView.findViewById(R.id.text__info);

        imageMediaPlay = Views.findById(contentView, R.id.image__media_play);
        imageMediaPause = Views.findById(contentView, R.id.image__media_pause);
        imageFavorite = Views.findById(contentView, R.id.image__favorite);
        imageStopTime = Views.findById(contentView, R.id.image__stop_time);

        imageThumbnail = Views.findById(contentView, R.id.image__radio_channel_thumbnail);

        textRadioChannelDisplayName = Views.findById(contentView, R.id.text__radio_channel__display_name);
        textRadioChannelRegionName = Views.findById(contentView, R.id.text__radio_channel__region_name);
        textStatus = Views.findById(contentView, R.id.text__status);
        textStopTime = Views.findById(contentView, R.id.text__stop_time);
        seekBarVolume = Views.findById(contentView, R.id.seekbar__volume);
        progressBarStatus = Views.findById(contentView, R.id.progress_bar__status);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a native banner ad the volume row is hidden and its listener is never set;
        // VolumeIndicatorUpdater still updates the hidden bar.
        if (isUsingNativeBannerAd())
            view.findViewById(R.id.container__volume).setVisibility(View.GONE);
        else {
            seekBarVolume.setOnSeekBarChangeListener(seekBarVolumeOnSeekBarChangeListener);

            // Before API 11 the seek bar gets explicit progress, thumb and offset resources.
            if (Build.VERSION.SDK_INT < 11) {
                seekBarVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar__horizontal));
                seekBarVolume.setThumb(getResources().getDrawable(R.drawable.selector__seekbar__thumb));
                seekBarVolume.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.seekbar__thumb_offset));
            }// done
        }

        int colorPrimary = Ru.getAttrColor(getContext(), R.attr.colorPrimary, -1);
        ((ImageView) view.findViewById(R.id.image__volume)).setColorFilter(Ru.getAttrColor(getContext(), R.attr.colorAccent, -1));
        // Play, pause and favorite share one listener that switches on the view id; the stop-time
        // image is handled the same way through its field.
        for (int id : new int[] { R.id.image__media_play, R.id.image__media_pause, R.id.image__favorite }) {
            ImageView img = Views.findById(view, id);
            img.setColorFilter(colorPrimary);
            img.setOnClickListener(commandViewsOnClickListener);
        }// for
        imageStopTime.setColorFilter(colorPrimary);
        imageStopTime.setOnClickListener(commandViewsOnClickListener);

        // The first call runs with state -1, so status text is cleared and the stop-time button
        // stays disabled until the service reports.
        updateUi(null);
    }// onViewCreated()

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search action is added only while getUserVisibleHint() is true for this fragment.
        if (getUserVisibleHint()) {
            inflater.inflate(R.menu.fragment__radio_channel_player, menu);
        }
    }// onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.fragment__radio_channel_player__action__external_search:

                // The result comes back to onActivityResult under REQ__PICK_RADIO_CHANNEL_TO_PLAY.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                handled = true;
                break;
        }// switch

        return handled;
    }// onOptionsItemSelected()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1);
        // With no channel id no loader starts, so the views keep their layout state until the
        // service reports a channel and StateUpdaterRunnable restarts the loader.
        if (channelId != -1)
            getLoaderManager().initLoader(idLoaderChannelData, null, this);

        // BIND_AUTO_CREATE creates the service if it is not running; the connection is delivered
        // to onServiceConnected and released in onDestroy.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

        // Stops any earlier updater before replacing it, so a second onActivityCreated cannot
        // leave an old polling loop running.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();
        volumeIndicatorUpdater = new VolumeIndicatorUpdater(seekBarVolume);
        volumeIndicatorUpdater.start();

        // The child is added only on first creation and only when the layout has its container;
        // after a restore, the child fragment manager brings the child back itself.
        if (savedInstanceState == null && getView().findViewById(R.id.fragment__horizontal_recent_played_channels) != null) {
            HorizontalRecentPlayedChannelsFragment child = new HorizontalRecentPlayedChannelsFragment();
            // Compact mode is taken from this fragment's arguments, and when it is absent it
            // follows whether a native banner ad is used.
            child.getArguments().putBoolean(HorizontalRecentPlayedChannelsFragment.EXTRA_COMPACT_MODE,
                    getArguments().getBoolean(EXTRA_COMPACT_MODE, isUsingNativeBannerAd()));

            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment__horizontal_recent_played_channels, child)
                    .commit();
        }// savedInstanceState
    }// onActivityCreated()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // ContentUris.parseId reads the trailing numeric path segment of the
                        // returned URI as the channel id, and that id is broadcast as a play
                        // request.
                        Gi3.sendBroadcast(getContext(),
                                new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                        .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                ContentUris.parseId(data.getData())));
                        break;
                }
                break;

        }
    }// onActivityResult()

    @Override
    public void onStart() {
        super.onStart();
        // start() does nothing when already started, so calling it from both onStart and onResume
        // starts one polling loop at most.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.start();
    }// onStart()

    @Override
    public void onResume() {
        super.onResume();
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.start();
    }// onResume()

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the fragment is not visible, and onStart resumes it.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();
    }// onStop()

    @Override
    public void onDestroy() {
        // Stops polling before the binding is released; the order of these steps is the teardown
        // order for what onActivityCreated set up.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();
        // No disconnect callback comes after an unbind, so the listener is unregistered here.
        onServiceDisconnected(null);
        try {
            // Unbinding is wrapped because unbindService throws if the connection is not
            // registered; the error is passed to go.e and teardown continues.
            getContext().unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }

        super.onDestroy();
    }// onDestroy()

    @Override
    protected boolean isUsingNormalBannerAd() {
        // True when the fragment's banner-ad integer resource equals the value for a normal banner
        // ad.
        return Ru.sameInt(getContext(),
                R.integer.fragment__radio_channel_player__banner_ad,
                R.integer.ads__banner__normal);
    }// isUsingNormalBannerAd()

    @Override
    protected boolean isUsingNativeBannerAd() {
        // True when the fragment's banner-ad integer resource equals the value for a native banner
        // ad; this hides the volume row and sets the default compact mode of the child.
        return Ru.sameInt(getContext(),
                R.integer.fragment__radio_channel_player__banner_ad,
                R.integer.ads__banner__native);
    }// isUsingNativeBannerAd()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            // Once registered, the listener's callbacks drive every later UI state update.
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
            // If registration fails, a toast is shown and the hosting activity is finished,
            // because the screen cannot show player state.
            ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
            // anyway, finish this activity
            finishActivity();
        }// try
    }// onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The null check makes a second call a no-op, as happens when onDestroy calls this after
        // the system already reported a disconnect.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);
            }
            radioChannelPlayerService = null;
        }
    }// onServiceDisconnected()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Returns null for any other id; only idLoaderChannelData is supported.
        if (id == idLoaderChannelData)
            loader = new CursorLoader(getContext(),
                    SimpleContract.getContentUri (getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null,
                    Strings.join("SELECT", "radio_channels.*", ',', "regions.display_name", "AS", COLUMN_REGION_DISPLAY_NAME,
                            "FROM", "radio_channels",
                            "INNER", "JOIN", "regions",
                            "ON", "radio_channels.channel_id", '=', getArguments().getLong(EXTRA_CHANNEL_ID, -1),
                            "AND", "radio_channels.region_id", '=', "regions._id"),
                    null,
                    null);

        return loader;
    }// onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        // Delivered cursors go through changeCursorChannelData, which owns closing the previous
        // one.
        if (id == idLoaderChannelData)
            changeCursorChannelData(data);
    }// onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        // On reset the cursor is released and the views return to their empty state.
        if (id == idLoaderChannelData)
            changeCursorChannelData(null);
    }// onLoaderReset()

    /**
     * Closes the previous cursor before taking the new one, so only one cursor stays open; the
     * loader hands the same cursor again when the fragment starts again, and that one stays open.
     */
    private synchronized void changeCursorChannelData(@Nullable Cursor newCursor) {
        // When the new cursor is the same object as the current one it is kept open, since closing
        // it would leave the field holding a closed cursor.
        if (cursorChannelData != null && cursorChannelData != newCursor)
            cursorChannelData.close();
        cursorChannelData = newCursor;

        // Only the first row is shown; a null or empty cursor takes the else branch, which shows
        // the info text instead of the channel details.
        if (newCursor != null && newCursor.moveToFirst()) {
            textInfo.setVisibility(View.GONE);
            viewGroupInfo.setVisibility(View.VISIBLE);
            String channelDisplayName = newCursor.getString(newCursor.getColumnIndex("display_name"));
            int favorite = newCursor.getInt(newCursor.getColumnIndex("favorite"));
            String regionDisplayName = newCursor.getString(newCursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME));
            String logoUri = newCursor.getString(newCursor.getColumnIndex("logo_uri"));

            // An empty or missing logo URI falls back to the built-in radio drawable.
            if (!TextUtils.isEmpty(logoUri))
                imageThumbnail.setImageURI(Uri.parse(logoUri));
            else imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            textRadioChannelDisplayName.setText(channelDisplayName);
            // A favorite value of 1 shows the filled star; any other value shows the outline.
            imageFavorite.setImageResource(favorite == 1
                    ? R.drawable.ic__color_action__favorite__white
                    : R.drawable.ic__color_action__favorite__border__white);
            textRadioChannelRegionName.setText(regionDisplayName);
        } else {// cursor is null or empty
            textRadioChannelRegionName.setText(null);
            textRadioChannelDisplayName.setText(null);
            viewGroupInfo.setVisibility(View.GONE);
            textInfo.setVisibility(View.VISIBLE);
            imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        }// cursor
    }// changeCursorChannelData()

    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        // Each dialog gets this same messenger, so every dialog result arrives in the one handler
        // that switches on task id.
        return fad7Messenger;
    }// getMessenger()

    /**
     *
     * @param playerState use {@code null} to reset all fields.
     */
    private void updateUi(@Nullable Bundle playerState) {
        // Returns unless the fragment is added or resumed, and also returns while it is being
        // removed or is detached, so views are never touched after teardown.
        if (isAdded() || isResumed()) {
            if (isRemoving() || isDetached()) return;
        } else return;

        // Only states -2 and -1 change the views; any other service state leaves them as they
        // were.
        switch (radioChannelPlayerServiceState) {
            case -2:
                final long stopTime;

                if (playerState != null) {
                    // The radio state is stored in the bundle as a Serializable Radio.RadioState;
                    // a missing value clears the status and hides the progress bar.
                    final Radio.RadioState radioState = (Radio.RadioState) playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);

                    if (radioState == null) {
                        stopTime = 0;
                        textStatus.setText(null);
                        progressBarStatus.setVisibility(View.INVISIBLE);
                    } else switch (radioState) {
                        case RADIO_STATE_STOPPED:
                            stopTime = 0;
                            textStatus.setText(getString(R.string.pmsg__status, getString(R.string.stopped)));
                            progressBarStatus.setVisibility(View.INVISIBLE);
                            break;
                        case RADIO_STATE_CONNECTING:
                            // The stop time is shown only while connecting, buffering or playing;
                            // stopped, error and unknown states use 0, which hides it.
                            stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                            textStatus.setText(getString(R.string.pmsg__status, getString(R.string.text__connecting)));
                            progressBarStatus.setVisibility(View.VISIBLE);
                            break;
                        case RADIO_STATE_BUFFERING:
                            stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                            textStatus.setText(getString(R.string.pmsg__status, getString(R.string.text__buffering)));
                            progressBarStatus.setVisibility(View.VISIBLE);
                            break;
                        case RADIO_STATE_PLAYING:
                            stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                            textStatus.setText(getString(R.string.pmsg__status, getString(R.string.text__playing)));
                            progressBarStatus.setVisibility(View.INVISIBLE);
                            break;
                        case RADIO_STATE_ERROR:
                            stopTime = 0;
                            textStatus.setText(getString(R.string.pmsg__status, getString(R.string.error)));
                            progressBarStatus.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            stopTime = 0;
                            break;
                    }// radioState
                } else {
                    stopTime = 0;
                    for (TextView t : new TextView[] { textStatus }) {
                        t.setText(null);
                    }
                    progressBarStatus.setVisibility(View.INVISIBLE);
                }// playerState

                // Only a future stop time is shown and turns the button into the clear-timer icon;
                // example: a stop time one hour ahead shows the formatted time, while 0 clears the
                // text.
                if (stopTime > System.currentTimeMillis()) {
                    textStopTime.setText(getString(R.string.pmsg__stop_at, DateTime.formatSameDayTime(stopTime)));
                    imageStopTime.setImageResource(R.drawable.ic__color_action__alarm_off__white);
                } else {
                    textStopTime.setText(null);
                    imageStopTime.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                }// stopTime
                textStopTime.setVisibility(View.VISIBLE);
                // In state -2 the stop-time button is enabled whether or not a timer is set.
                imageStopTime.setEnabled(true);
                break;

            // State -1 clears all status, hides the stop-time text and disables the stop-time
            // button, since there is no service to send a timer to.
            case -1:
                for (TextView t : new TextView[] { textStatus }) {
                    t.setText(null);
                }
                progressBarStatus.setVisibility(View.INVISIBLE);
                textStopTime.setText(null);
                textStopTime.setVisibility(View.GONE);
                imageStopTime.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                imageStopTime.setEnabled(false);
                break;

        }// radioChannelPlayerServiceState
    }// updateUi()

    /**
     * This class returns current system's volume level into a given
     * {@link SeekBar}. Only {@link #AUDIO_STREAM} is used.
     *
     */
    private class VolumeIndicatorUpdater extends Handler {

        /**
         * The audio stream used in this class. The value of this constant is
         * {@link AudioManager#STREAM_MUSIC}
         */
        public static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

        /**
         * This is the delay time between audio volume updates, in
         * milliseconds.
         */
        private static final long DELAY = 250;

        /**
         * The only message code this handler processes; other codes are ignored.
         */
        private static final int MSG_UPDATE = 0;

        private final SeekBar seekBar;

        private AudioManager audioManager;

        /**
         * Checked in handleMessage, so an update already queued when stop() runs does not
         * reschedule itself.
         */
        private boolean started = false;

        /**
         * Creates a new instance of this class, with the given
         * {@link SeekBar}.
         *
         * @param seekBar the given {@link SeekBar}.
         */
        public VolumeIndicatorUpdater(SeekBar seekBar) {
            // Created in onActivityCreated on the main thread, so the handler runs there and may
            // update the seek bar.
            this.seekBar = seekBar;
        }// VolumeIndicatorUpdater()

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    if (started) {
                        if (audioManager == null)
                            audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);

                        // Max is set on each tick along with progress, so the bar scale follows
                        // the stream's range.
                        int maxVolume = audioManager.getStreamMaxVolume(AUDIO_STREAM);
                        int currentVolume = audioManager.getStreamVolume(AUDIO_STREAM);

                        seekBar.setMax(maxVolume);
                        seekBar.setProgress(currentVolume);

                        /*
                         * Send next update message with a short delay, for
                         * getting new values while user is adjusting volume
                         * using hardware volume buttons.
                         */
                        sendEmptyMessageDelayed(MSG_UPDATE, DELAY);
                    }// started
                    // Each tick schedules the next one DELAY ms later, which gives four reads a
                    // second until stop() clears started and removes the pending message.
                    break;

            }// switch
        }// handleMessage()

        /**
         * Starts updating.
         */
        public void start() {
            if (!started) {
                started = true;
                // The hasMessages check keeps a single chain of update messages, so a quick stop
                // and start cannot schedule two loops.
                if (!hasMessages(MSG_UPDATE))
                    sendEmptyMessage(MSG_UPDATE);
            }// done
        }// start()

        /**
         * Stops updating.
         */
        public void stop() {
            if (started) {
                started = false;
                // Removing the pending message ends the loop at once instead of waiting for the
                // next tick to see started as false.
                removeMessages(MSG_UPDATE);
            }// done
        }// stop()
    }// VolumeIndicatorUpdater

}// RadioChannelPlayerFragment
