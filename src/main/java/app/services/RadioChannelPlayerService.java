/*
 * Plays one stream at a time. play() cancels the current Player and installs a new one; that
 * Player looks up the channel stream or episode media URI in the provider, plays it with Radio,
 * and blocks on its own monitor until Radio reports stopped or error, or until it is cancelled.
 * The service instance guards the shared fields player, channelId, episodeId, radioState,
 * audioSessionId and stopTime. publish() copies those fields into playerState and sends them as a
 * what-0 message. A main-looper handler ends playback at the stop time, and losing audio focus
 * ends it as resumable; AppSettings keeps the last stream id and type so it can be resumed later.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Constants;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

/**
 * Plays a radio channel's stream or a podcast episode's media with {@link Radio}. Each playback
 * is one long command, so the service state is -2 while something plays and -1 once it stopped.
 * Clients read the {@code "PLAYER_STATE"} bundle (the {@code EXTRA_*} values) with getBundleValue
 * and get a {@code what} 0 message carrying it on every change.
 */
public final class RadioChannelPlayerService extends WakeLockService {

    /**
     * CLASSNAME prefixes every action and extra, and also serves as the notification channel id.
     */
    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();

    private static final String ACTION_PLAY_CHANNEL = CLASSNAME + ".PLAY_CHANNEL";
    private static final String ACTION_PLAY_EPISODE = CLASSNAME + ".PLAY_EPISODE";
    private static final String ACTION_PAUSE = CLASSNAME + ".PAUSE";
    private static final String ACTION_UPDATE_STOP_TIME = CLASSNAME + ".UPDATE_STOP_TIME";
    private static final String ACTION_RESUME_LAST_PLAY = CLASSNAME + ".RESUME_LAST_PLAY";

    /**
     * {@code long}: the playing channel's {@code channel_id}, -1 for none.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    /**
     * {@code long}: the playing podcast episode's {@code _id}, -1 for none.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_EPISODE_ID = CLASSNAME + ".EPISODE_ID";
    /**
     * {@code long}: when playback stops, in epoch ms; 0 for never.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_STOP_TIME = CLASSNAME + ".STOP_TIME";
    /**
     * Holds CONNECTING right after play(), then whatever the current Radio reports, and STOPPED
     * once the playback is over.
     */
    @Param(dataTypes = Radio.RadioState.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_RADIO_STATE = CLASSNAME + ".RADIO_STATE";
    /**
     * {@code int}: the player's audio session id, 0 while nothing plays.
     */
    @Param(dataTypes = int.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_AUDIO_SESSION_ID = CLASSNAME + ".AUDIO_SESSION_ID";
    /**
     * This extra is read only in the Player constructor and is never published to clients.
     */
    @Param(dataTypes = Uri.class, type = Param.Type.INPUT)
    private static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";

    /**
     * Values of AppSettings' last player type.
     */
    private static final int PLAYER_TYPE_NONE = -1, PLAYER_TYPE_CHANNEL = 0, PLAYER_TYPE_EPISODE = 1;

    private final Go go = App.newGo("RadioChannelPlayerService");

    /**
     * The handler uses the main looper, so the stop timer fires on the main thread no matter which
     * thread set it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A timed stop counts as a user stop, so the playback is not resumed later.
     */
    private final Runnable stopper = () -> stop(false);
    /**
     * A call (or another player) takes the audio focus: playback stops, and the last stream stays
     * remembered for {@link IntentBuilder#newLastPlayResumer}.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = change -> {
        // Only full and transient focus loss stop playback; any other focus change, including one
        // that only asks for lower volume, leaves it playing.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            stop(true);
    };

    /**
     * The current playback and what it plays; guarded by this service.
     */
    private Player player;
    /**
     * The value -1 means no channel or episode. Each Player fills at most one of the two ids, and
     * stopTime is 0 when no stop is scheduled.
     */
    private long channelId = -1, episodeId = -1, stopTime;
    private Radio.RadioState radioState = Radio.RadioState.RADIO_STATE_STOPPED;
    private int audioSessionId;
    /**
     * The field is volatile so getBundleValue can read the latest snapshot without a lock. Fields
     * are initialised in order, so the first snapshot already holds -1, -1, 0, STOPPED and 0.
     */
    private volatile Bundle playerState = buildPlayerState();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Play, episode and resume actions start their own long command and return without the
        // base class. Pause and stop-time updates fall through to super.
        final String action = intent.getAction();
        if (ACTION_PLAY_CHANNEL.equals(action))
            play(new Player(intent, flags, startId, intent.getLongExtra(EXTRA_CHANNEL_ID, -1), -1));
        else if (ACTION_PLAY_EPISODE.equals(action))
            play(new Player(intent, flags, startId, -1, intent.getLongExtra(EXTRA_EPISODE_ID, -1)));
        else if (ACTION_RESUME_LAST_PLAY.equals(action) && getPlayer() == null &&
                AppSettings.getUserLastPlayerType(this) != PLAYER_TYPE_NONE) {
            final long id = AppSettings.getUserLastPlayingStreamId(this);
            // The stored type decides which slot gets the saved id. For example, type 1 with id 42
            // gives Player(channelId -1, episodeId 42).
            final boolean episode = AppSettings.getUserLastPlayerType(this) == PLAYER_TYPE_EPISODE;
            play(new Player(intent, flags, startId, episode ? -1 : id, episode ? id : -1));
        } else {
            if (ACTION_PAUSE.equals(action))
                stop(false);
            else if (ACTION_UPDATE_STOP_TIME.equals(action) && getPlayer() != null) {
                // A stop time sent while nothing is playing is ignored, because play() reads its
                // own stop time from its own intent.
                setStopTime(intent.getLongExtra(EXTRA_STOP_TIME, 0));
                publish();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any pending timed stop is removed so the stopper cannot fire after the service is
        // destroyed.
        handler.removeCallbacks(stopper);
        super.onDestroy();
    }

    @Nullable
    @Override
    protected Bundle getBundleValue(@NonNull String key) {
        // Callers get a copy, so a change they make cannot alter the shared snapshot. Any other
        // key returns null.
        return "PLAYER_STATE".equals(key) ? new Bundle(playerState) : null;
    }

    /**
     * The read is synchronized so that checks in onStartCommand see the latest player.
     */
    private synchronized Player getPlayer() {
        return player;
    }

    /**
     * Replaces the current playback with the new one (state stays -2 in between).
     */
    private void play(@NonNull Player newPlayer) {
        // Cancelling the old player under the lock means its finally block will find player !=
        // this. It then skips resetting the fields and publishing, which is why the state stays -2
        // between the two playbacks.
        synchronized (this) {
            if (player != null) player.cancel();
            player = newPlayer;
            channelId = newPlayer.channelId;
            episodeId = newPlayer.episodeId;
            radioState = Radio.RadioState.RADIO_STATE_CONNECTING;
            audioSessionId = 0;
            // Each playback takes its stop time from its own intent, so a missing extra (0) clears
            // any timer left from the previous playback.
            setStopTime(newPlayer.getIntent().getLongExtra(EXTRA_STOP_TIME, 0));
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Clients see CONNECTING and the new ids before the command starts running.
        publish();
        executeCommand(newPlayer);
    }

    /**
     * Stops the current playback, if any.
     *
     * @param resumable true when it was interrupted (not stopped by the user), so that
     *                  {@link IntentBuilder#newLastPlayResumer} plays it again.
     */
    private synchronized void stop(boolean resumable) {
        // resumable is set before cancel() so the Player's finally block reads it when it decides
        // whether to clear the last player type. If nothing is playing, the call does nothing.
        if (player != null) {
            player.resumable = resumable;
            player.cancel();
        }
    }

    /**
     * Stops playback at the given time, 0 for never.
     */
    private synchronized void setStopTime(long time) {
        stopTime = time;
        handler.removeCallbacks(stopper);
        // The delay is the time left until the stop. For example, now + 60000 stops playback in
        // one minute, and a time already past gives a negative delay, which Handler treats as
        // zero.
        if (time > 0) handler.postDelayed(stopper, time - System.currentTimeMillis());
    }

    /**
     * The method is synchronized so the snapshot never mixes fields from two different playbacks.
     */
    private synchronized Bundle buildPlayerState() {
        final Bundle result = new Bundle();
        result.putLong(EXTRA_CHANNEL_ID, channelId);
        result.putLong(EXTRA_EPISODE_ID, episodeId);
        result.putLong(EXTRA_STOP_TIME, stopTime);
        result.putSerializable(EXTRA_RADIO_STATE, radioState);
        result.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
        return result;
    }

    /**
     * Sends the new player state to the listeners.
     */
    private void publish() {
        // Message code 0 is the player-state message. publish() is called outside the service
        // lock, and buildPlayerState takes the lock itself.
        final Message msg = Message.obtain(null, 0);
        msg.setData(playerState = buildPlayerState());
        notifyMessage(msg);
    }

    /**
     * One playback: it resolves the stream, plays it with {@link Radio} (the backup media if the
     * stream fails) and runs until the stream ends or fails, or it is cancelled.
     */
    private final class Player extends CommandHandler implements Radio.StateListener {

        /**
         * These ids are fixed for the life of this playback, with -1 in the slot that is not used.
         */
        final long channelId, episodeId;
        /**
         * The field is volatile because stop() writes it while holding the service lock and the
         * finally block reads it on the command's thread.
         */
        volatile boolean resumable;
        /**
         * The Player's own monitor guards radio, backupMediaUri and finished; onRadioStateChanged
         * replaces radio when it falls back to the backup media.
         */
        private Radio radio;
        /**
         * The backup media is used at most once: it is cleared as soon as it becomes the media
         * that plays.
         */
        private Uri backupMediaUri;
        private boolean finished, failed;

        Player(@NonNull Intent intent, int flags, int startId, long channelId, long episodeId) {
            super(intent, flags, startId);
            this.channelId = channelId;
            this.episodeId = episodeId;
            backupMediaUri = intent.getParcelableExtra(EXTRA_BACKUP_MEDIA_URI);
        }

        @Override
        public void run() {
            String displayName = null;
            try {
                Uri uri = null;
                // An episodeId other than -1 selects the episode, looked up by _id. Otherwise the
                // channel is looked up by its channel_id column, not by _id.
                final boolean episode = episodeId != -1;
                final Cursor cursor = episode
                        ? getContentResolver().query(SimpleContract.getContentItemUri(getContext(),
                                RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodes.class, episodeId),
                        new String[]{"media_uri", "title"}, null, null, null)
                        : getContentResolver().query(SimpleContract.getContentUri(getContext(),
                                RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                        new String[]{"stream_uri", "display_name"}, "channel_id = ?",
                        new String[]{Long.toString(channelId)}, null);
                try {
                    // If there is no matching row, uri and displayName stay null, so the backup
                    // media plays or the playback fails.
                    if (cursor.moveToFirst()) {
                        // An empty stored URI is treated as missing, so the backup media is tried.
                        if (!TextUtils.isEmpty(cursor.getString(0))) uri = Uri.parse(cursor.getString(0));
                        displayName = cursor.getString(1);
                    }
                } finally {
                    cursor.close();
                }

                // Only channels get a last_played time; episodes skip this update.
                if (!episode) {
                    final ContentValues values = new ContentValues();
                    values.put("last_played", System.currentTimeMillis());
                    getContentResolver().update(SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                            values, "channel_id = ?", new String[]{Long.toString(channelId)});
                }
                // The play count goes up for every playback, channels and episodes alike, even if
                // the playback then fails.
                AppSettings.incrementUserChannelPlayedCount(getContext());
                // The stream is remembered before playback starts, so newLastPlayResumer can retry
                // it later even if this attempt fails.
                AppSettings.setUserLastPlayingStreamId(getContext(), episode ? episodeId : channelId);
                AppSettings.setUserLastPlayerType(getContext(), episode ? PLAYER_TYPE_EPISODE : PLAYER_TYPE_CHANNEL);

                // When the provider has no URI, the backup media is the first choice.
                if (uri == null) uri = backupMediaUri;
                if (uri == null) failed = true;
                else {
                    // The service goes foreground only when there is something to play; if there
                    // is no URI, the run goes straight to finally.
                    startForeground(Constants.NOTIFICATION_ID_PLAYER, buildNotification(displayName));
                    // The code holds the monitor while creating the Radio and waiting on it.
                    // wait() releases the monitor so onRadioStateChanged can get in, set finished
                    // and call notifyAll, and the loop also rechecks isCancelled after each
                    // wake-up.
                    synchronized (this) {
                        // When the backup is already what plays here (the same reference), it is
                        // cleared so that an error cannot restart the same media.
                        if (uri == backupMediaUri) backupMediaUri = null;
                        radio = new Radio(getContext(), uri, this);
                        radio.play();
                        while (!finished && !isCancelled()) wait();
                    }
                }
            } catch (InterruptedException e) {
                // cancelled
            } catch (Throwable t) {
                // Any other error is logged and counts as a failure, which can lead to the channel
                // being reported as down.
                go.e(t);
                failed = true;
            } finally {
                synchronized (this) {
                    // This stops whichever Radio is current at the end, which may be the backup
                    // media's Radio.
                    if (radio != null) radio.stop();
                }
                // Only channel playbacks that ended in failure without being cancelled are
                // reported; displayName may be null if no row was found.
                if (failed && channelId != -1 && !isCancelled())
                    MainActivity.reportRadioChannelDown(getContext(), displayName);

                boolean current;
                synchronized (RadioChannelPlayerService.this) {
                    // The shared state is reset only if this Player is still current; otherwise a
                    // newer play() already set the fields and must not be overwritten.
                    current = player == this;
                    if (current) {
                        player = null;
                        RadioChannelPlayerService.this.channelId = RadioChannelPlayerService.this.episodeId = -1;
                        radioState = Radio.RadioState.RADIO_STATE_STOPPED;
                        audioSessionId = 0;
                        // setStopTime(0) removes any pending stopper. The service lock is
                        // reentrant, so calling it while holding the lock works.
                        setStopTime(0);
                    }
                }
                if (current) {
                    // Unless the playback was interrupted by loss of audio focus, the last type
                    // becomes NONE, so newLastPlayResumer does nothing afterwards.
                    if (!resumable) AppSettings.setUserLastPlayerType(getContext(), PLAYER_TYPE_NONE);
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
                    // stopForeground(true) also removes the ongoing notification.
                    stopForeground(true);
                    publish();
                }
            }
        }

        @Override
        public void onRadioStateChanged(Radio r, Radio.RadioState state) {
            synchronized (this) {
                // Callbacks from a Radio that has already been replaced, such as the failed stream
                // after falling back, are ignored.
                if (r != radio) return;
                // The first ERROR while a backup exists switches to the backup media. Nothing is
                // published here, so clients keep the previous state until the new Radio reports.
                if (state == Radio.RadioState.RADIO_STATE_ERROR && backupMediaUri != null && !isCancelled()) {
                    // the stream failed: the backup media plays instead
                    radio = new Radio(getContext(), backupMediaUri, this);
                    backupMediaUri = null;
                    radio.play();
                    return;
                }
                // Only the first STOPPED or ERROR ends the wait in run(); ERROR also marks the
                // playback as failed.
                if (!finished && (state == Radio.RadioState.RADIO_STATE_STOPPED || state == Radio.RadioState.RADIO_STATE_ERROR)) {
                    finished = true;
                    failed = state == Radio.RadioState.RADIO_STATE_ERROR;
                    notifyAll();
                }
            }
            synchronized (RadioChannelPlayerService.this) {
                if (player != this) return;
                radioState = state;
                // The session id comes from the Radio that reported the change, so it follows the
                // switch to the backup media.
                audioSessionId = r.getAudioSessionId();
            }
            // The state is published outside both locks.
            publish();
        }

        /**
         * The ongoing notification while playing; it opens the player tab.
         */
        @NonNull
        private Notification buildNotification(@Nullable String title) {
            // On Android 8 and later a notification needs this channel, which uses CLASSNAME as
            // its id; low importance keeps it silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CLASSNAME, getString(R.string.player), NotificationManager.IMPORTANCE_LOW));
            // The content intent opens MainActivity on the player tab in a restarted task.
            return new NotificationCompat.Builder(getContext(), CLASSNAME)
                    .setSmallIcon(R.drawable.ic__stat__main)
                    .setContentTitle(title)
                    .setContentText(getString(R.string.app_name))
                    .setOngoing(true)
                    .setContentIntent(new MainActivity.IntentBuilder(getContext())
                            .setShowTab(MainActivity.PLAYER_FRAGMENT_INDEX)
                            .makeRestartTask()
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        }
    }

    /**
     * Builds the service's command intents.
     */
    public static final class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Plays the channel ({@code channel_id}).
         */
        @NonNull
        public static IntentBuilder newChannelPlayer(@NonNull Context context, long channelId) {
            // Playing a channel uses channel_id, not the row _id.
            return new IntentBuilder(context, ACTION_PLAY_CHANNEL).put(EXTRA_CHANNEL_ID, channelId);
        }

        /**
         * Plays the podcast episode ({@code _id}).
         */
        @NonNull
        public static IntentBuilder newEpisodePlayer(@NonNull Context context, long episodeId) {
            // Playing an episode uses the podcast_episodes _id.
            return new IntentBuilder(context, ACTION_PLAY_EPISODE).put(EXTRA_EPISODE_ID, episodeId);
        }

        /**
         * Stops playback; it is not resumed by {@link #newLastPlayResumer}.
         */
        @NonNull
        public static IntentBuilder newPauser(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_PAUSE);
        }

        /**
         * Sets the stop time of the current playback (epoch ms), 0 clears it.
         */
        @NonNull
        public static IntentBuilder newStopTimeUpdater(@NonNull Context context, long stopTime) {
            // The stop time is stored as the same EXTRA_STOP_TIME extra that play intents carry.
            return new IntentBuilder(context, ACTION_UPDATE_STOP_TIME).setStopTime(stopTime);
        }

        /**
         * Plays the last stream again if nothing plays and its playback was interrupted (lost the
         * audio focus, as to a phone call) rather than stopped.
         */
        @NonNull
        public static IntentBuilder newLastPlayResumer(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_RESUME_LAST_PLAY);
        }

        /**
         * Every builder passes its action and null as the last argument to the base builder.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, RadioChannelPlayerService.class, action, null);
        }

        /**
         * Media played when the channel's stream fails.
         */
        @NonNull
        public IntentBuilder setBackupMediaUri(@Nullable Uri uri) {
            // The backup media is read once, when the Player is created.
            getIntent().putExtra(EXTRA_BACKUP_MEDIA_URI, uri);
            return this;
        }

        /**
         * When playback stops (epoch ms), 0 for never.
         */
        @NonNull
        public IntentBuilder setStopTime(long stopTime) {
            return put(EXTRA_STOP_TIME, stopTime);
        }

        /**
         * This helper writes a long extra and returns the builder so calls can be chained.
         */
        private IntentBuilder put(String key, long value) {
            getIntent().putExtra(key, value);
            return this;
        }
    }
}
