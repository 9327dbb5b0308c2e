/*
 * Robolectric tests of playback as seen through MainActivity: tapping channels, the Player tab and
 * bottom bar controls, favourites, the stop time, volume, the recent strip, podcast episodes and
 * audio focus with phone calls. Further tests hold rules on lifecycle, service listeners, the
 * paused state, backup media and play counting. Each test starts through Host.launchInTirana,
 * directly or via launchInDurres or launchPlaying. It sends plays through Host.play, reads the
 * player service's state Bundle through Host.playerState, and settles between steps so background
 * work completes. The @After hook pauses playback after each test, and native graphics mode lets a
 * logo's pixel colour be read.
 */
package app;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.activities.MainActivity;
import app.fragments.HorizontalRecentPlayedChannelsFragment;
import app.fragments.RadioChannelPlayerFragment;
import app.fragments.RadioChannelsFragment;
import app.providers.RadioChannelsProvider;
import app.receivers.CommonReceiver;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import static app.Host.click;
import static app.Host.find;
import static app.Host.launchInTirana;
import static app.Host.play;
import static app.Host.playerState;
import static app.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing (the player service, the Player tab, the bottom bar, the stop time).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayingTest {

    /**
     * The Player tab's status text while playing; the bottom bar shows the word without the
     * prefix.
     */
    private static final String STATUS_PLAYING = "Status: Playing";

    @After
    public void stopPlayback() throws Exception {
        // Pauses after each test, so no test leaves the player service playing.
        Host.pause();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void tappingChannelPlaysItOnPlayerTab() throws Exception {
        MainActivity a = launchInTirana();
        // Holding the service's lock keeps the stream's first state change waiting.
        synchronized (Host.service(RadioChannelPlayerService.class)) {
            // Tapped while the service lock is held, so the tab switch and the connecting status
            // can be checked before the stream changes state.
            click(a.getWindow().getDecorView(), "TIRANA CLASSIC");
            Host.settle(3000);
            assertEquals(MainActivity.PLAYER_FRAGMENT_INDEX, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
            assertEquals("Status: Connecting…", text(player(a), R.id.text__status));
        }
        // Once the lock is released, the waiting state change goes through and the stream reaches
        // playing.
        Host.settle(5000);
        View p = player(a);
        assertEquals(STATUS_PLAYING, text(p, R.id.text__status));
        assertEquals("Tirana Classic", text(p, R.id.text__radio_channel__display_name));
        assertEquals("Tirana", text(p, R.id.text__radio_channel__region_name));
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) p.findViewById(R.id.image__radio_channel_thumbnail)).getDrawable();
        // Compares the thumbnail bitmap's pixel at (24, 24) with the expected ARGB colour; reading
        // real pixels needs the native graphics mode.
        assertEquals(0xFF8E44AD, logo.getBitmap().getPixel(24, 24));
    }

    @Test
    public void pauseAndPlayAgainOnPlayerTabAndBottomBar() throws Exception {
        MainActivity a = launchPlaying(101);
        player(a).findViewById(R.id.image__media_pause).performClick();
        Host.settle(3000);
        // After a pause the status text is empty.
        assertEquals("", text(player(a), R.id.text__status));
        player(a).findViewById(R.id.image__media_play).performClick();
        Host.settle(5000);
        assertEquals(STATUS_PLAYING, text(player(a), R.id.text__status));

        View bar = a.getSupportFragmentManager().findFragmentById(R.id.fragment__bottom_radio_channel_player).getView();
        assertEquals("Tirana Classic", text(bar, R.id.text__radio_channel__display_name));
        assertEquals("Playing", text(bar, R.id.text__status));
        bar.findViewById(R.id.image__media_play_pause).performClick();
        Host.settle(3000);
        // Pausing from the bottom bar leaves the channel id in the state at -1.
        assertEquals("", text(bar, R.id.text__status));
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        bar.findViewById(R.id.image__media_play_pause).performClick();
        Host.settle(5000);
        assertEquals("Playing", text(bar, R.id.text__status));
        // Playing again from the bar restores channel 101.
        assertEquals(101, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void downChannelShowsNotAvailableDialog() throws Exception {
        MainActivity a = launchInDurres();
        click(a.getWindow().getDecorView(), "DURRES TALK");
        // Ten seconds give the failing connection time to end in the dialog.
        Host.settle(10000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Matched against all texts under the latest dialog's decor view.
        assertTrue(texts(d.getWindow().getDecorView()).contains("This channel is not available now."));
    }

    @Test
    public void favouriteButtonTogglesChannelInFavoritesTab() throws Exception {
        MainActivity a = launchPlaying(101);
        // The first tap adds the channel to favourites and the second removes it; each check
        // switches to the Favorites tab.
        player(a).findViewById(R.id.image__favorite).performClick();
        Host.settle(5000);
        assertTrue(texts(favorites(a)).contains("Tirana Classic"));
        player(a).findViewById(R.id.image__favorite).performClick();
        Host.settle(5000);
        assertFalse(texts(favorites(a)).contains("Tirana Classic"));
    }

    @Test
    public void stopTimeShowsStopsPlaybackRejectsPastAndClears() throws Exception {
        MainActivity a = launchPlaying(101);
        // 23:59 is accepted here as a future time, and the state then holds it.
        pickStopTime(a, 23, 59);
        long stop = playerState().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME);
        assertEquals(a.getString(R.string.pmsg__stop_at, DateTime.formatSameDayTime(stop)), text(player(a), R.id.text__stop_time));
        // Tapping again clears it.
        player(a).findViewById(R.id.image__stop_time).performClick();
        Host.settle(3000);
        assertEquals("", text(player(a), R.id.text__stop_time));
        assertEquals(0, playerState().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME));

        // 00:00 today is already past, so the toast shows and the stop time stays 0.
        pickStopTime(a, 0, 0);
        assertEquals("Please pick a time in the future.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, playerState().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME));

        pickStopTime(a, 23, 59);
        stop = playerState().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME);
        // Moves the clock to one minute before the stop time, so playing continues; the next two
        // minutes cross it and playback stops.
        advance(stop - System.currentTimeMillis() - 60_000);
        assertEquals(STATUS_PLAYING, text(player(a), R.id.text__status));
        advance(120_000);
        assertEquals("", text(player(a), R.id.text__status));
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void volumeBarFollowsAndSetsMusicVolume() throws Exception {
        MainActivity a = launchPlaying(101);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music volume to 2 and gives the bar 300 ms to follow it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SeekBar bar = player(a).findViewById(R.id.seekbar__volume);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(2, bar.getProgress());
        // A D-pad right step on the bar raises the volume by one, from 2 to 3.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The activity handles volume up itself, raising the stream from 3 to 4.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void recentStripPlaysChannelOnTap() throws Exception {
        MainActivity a = launchPlaying(101);
        // Playing 102 after 101 puts 101 in the recent strip.
        play("PLAY_RADIO_CHANNEL", 102);
        assertEquals("Tirana Pop", text(player(a), R.id.text__radio_channel__display_name));
        // The strip is a child fragment of the player fragment, so it is found through that
        // fragment's child manager.
        Fragment strip = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RadioChannelPlayerFragment).findFirst().get()
                .getChildFragmentManager().findFragmentById(R.id.fragment__horizontal_recent_played_channels);
        assertTrue(strip instanceof HorizontalRecentPlayedChannelsFragment);
        click(strip.getView(), "Tirana Classic");
        Host.settle(5000);
        assertEquals("Tirana Classic", text(player(a), R.id.text__radio_channel__display_name));
        assertEquals(101, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void podcastEpisodePlaysItsMedia() throws Exception {
        MainActivity a = launchInTirana();
        // First start does not fetch the podcasts (the country code has a default): fetch them here.
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(a).start();
        Host.settle(10000);
        play("PLAY_PODCAST_EPISODE", 1002);
        Bundle s = playerState();
        assertEquals(1002, s.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID));
        assertEquals(Radio.RadioState.RADIO_STATE_PLAYING, s.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
        // The foreground notification's title comes from the episode being played.
        assertEquals("Skanderbeg", shadowOf(Host.service(RadioChannelPlayerService.class))
                .getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void channelResumesAfterPhoneCall() throws Exception {
        MainActivity a = launchPlaying(101);
        Application c = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // A transient focus loss, as at the start of a call, pauses playback and clears the
        // channel id.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle(3000);
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        // At the call's end playback resumes on the same channel.
        phoneIdle();
        assertEquals(101, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals(STATUS_PLAYING, text(player(a), R.id.text__status));
    }

    // ---------------------------------------------------------------- rules

    /** The loaders hand the same cursors again when the app comes back to the front. */
    @Test
    public void playerViewsKeepChannelAfterStopAndStart() throws Exception {
        MainActivity a = launchPlaying(101);
        // Stops and restarts the launched activity's controller without recreating it, so the same
        // views are checked.
        Host.launched.pause().stop();
        Host.settle(2000);
        Host.launched.start().resume();
        Host.settle(3000);
        assertEquals("Tirana Classic", text(player(a), R.id.text__radio_channel__display_name));
        View bar = a.getSupportFragmentManager().findFragmentById(R.id.fragment__bottom_radio_channel_player).getView();
        assertEquals("Tirana Classic", text(bar, R.id.text__radio_channel__display_name));
    }

    /** A play sent from another tab builds the Player tab for the new channel, not the one played before. */
    @Test
    public void playFromOtherTabBuildsPlayerTabForNewChannel() throws Exception {
        MainActivity a = launchPlaying(101);
        // Pauses first, so the new tab is built from the broadcast rather than from an already
        // playing channel.
        Host.pause();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(MainActivity.CHANNELS_FRAGMENT_INDEX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before the player service takes the play, the new tab already holds the new channel.
        bratania.android.gi3.Gi3.sendBroadcast(a, new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", 102L));
        // Runs the broadcast on the main looper without settling, so the arguments are read before
        // the player service acts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RadioChannelPlayerFragment)
                .findFirst().get().getArguments().getLong(RadioChannelPlayerFragment.EXTRA_CHANNEL_ID));
        // After settling, the service has played 102 and the view shows it.
        Host.settle(5000);
        assertEquals("Tirana Pop", text(player(a), R.id.text__radio_channel__display_name));
    }

    /** Leaving the app lets go of the player and the updater: none of its screens stays registered. */
    @Test
    public void destroyedActivityLeavesNoListenerInServices() throws Exception {
        launchPlaying(101);
        // While playing, the player service has at least one listener.
        assertTrue(Host.listeners(RadioChannelPlayerService.class) > 0);
        Host.launched.pause().stop().destroy();
        Host.settle(2000);
        // After destroy, both services are down to zero listeners.
        assertEquals(0, Host.listeners(RadioChannelPlayerService.class));
        assertEquals(0, Host.listeners(app.services.RadioChannelsUpdaterService.class));
    }

    /** After a user pause the state holds no ids, and a call's end does not resume it. */
    @Test
    public void pauseClearsPlayerStateAndIsNotResumed() throws Exception {
        launchPlaying(101);
        Host.pause();
        Bundle s = playerState();
        // After a user pause, both ids are -1 and the stop time is 0.
        assertEquals(-1, s.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals(-1, s.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID));
        assertEquals(0, s.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME));
        // Unlike a focus loss, the call's end does not bring back the paused channel.
        phoneIdle();
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    /** A failing stream plays the backup media instead, and no dialog tells of it. */
    @Test
    public void backupMediaPlaysWhenStreamFails() throws Exception {
        MainActivity a = launchInDurres();
        // The backup URI points at localhost on the port given by the web_service__port resource,
        // with episode 2001.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(a, 203).setBackupMediaUri(Uri.parse("http://localhost:"
                + a.getResources().getInteger(R.integer.web_service__port) + "/stream/episode?id=2001")).start();
        Host.settle(10000);
        // The state still names channel 203 while the backup media is playing.
        assertEquals(203, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals(Radio.RadioState.RADIO_STATE_PLAYING, playerState().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
        // No dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Each play stamps the channel's last_played and counts; the count brings the ad flow. */
    @Test
    public void playStampsLastPlayedAndCounts() throws Exception {
        MainActivity a = launchPlaying(101);
        Application c = RuntimeEnvironment.getApplication();
        // One play so far, and only channel 101 has a last_played above 0.
        assertEquals(1, AppSettings.getUserChannelPlayedCount(c));
        assertEquals("[101]", Host.rows(RadioChannelsProvider.RadioChannels.class, "channel_id", "last_played > 0").toString());
        play("PLAY_RADIO_CHANNEL", 102);
        assertEquals(2, AppSettings.getUserChannelPlayedCount(c));
        // The third play away from the Player tab is due an interstitial: loading dialog, ad, Player tab.
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(MainActivity.CHANNELS_FRAGMENT_INDEX);
        // The third play comes while the Channels tab is showing: the activity finishes and the
        // next started activity asks to show the Player tab.
        play("PLAY_RADIO_CHANNEL", 103);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.PLAYER_FRAGMENT_INDEX, shadowOf(a).getNextStartedActivity()
                .getIntExtra(MainActivity.EXTRA_SHOW_TAB, -1));
    }

    // ---------------------------------------------------------------- helpers

    /** Launches MainActivity and opens the Durres region, whose channel 203 is down. */
    private static MainActivity launchInDurres() throws Exception {
        // Backs out of the Tirana view, taps the DURRES entry by its label and gives its channels
        // ten seconds to load.
        MainActivity a = launchInTirana();
        a.onBackPressed();
        click(a.getWindow().getDecorView(), "DURRES");
        Host.settle(10000);
        return a;
    }

    /**
     * Returns only after the Player tab shows the playing status, so callers start from a playing
     * channel.
     */
    private static MainActivity launchPlaying(long channelId) throws Exception {
        MainActivity a = launchInTirana();
        play("PLAY_RADIO_CHANNEL", channelId);
        assertEquals(STATUS_PLAYING, text(player(a), R.id.text__status));
        return a;
    }

    /**
     * Sets the call state to idle and hands the phone-state broadcast straight to CommonReceiver.
     */
    private static void phoneIdle() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        new CommonReceiver().onReceive(c, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Fires alarms due within the next two seconds, so a resume scheduled just after the
        // call's end runs now.
        Host.fireAlarmsDueBy(System.currentTimeMillis() + 2000);
        Host.settle(3000);
    }

    /** Taps the stop-time button and picks the time in the dialog. */
    private static void pickStopTime(MainActivity a, int hour, int minute) throws Exception {
        // Opens the picker, sets the hour and minute, and confirms with the positive button.
        player(a).findViewById(R.id.image__stop_time).performClick();
        Host.settle(2000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(d.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(3000);
    }

    /** Moves the main looper's clock on (the app's wall clock stays). */
    private static void advance(long ms) throws Exception {
        // Advances the system clock and runs the main looper's due work, such as a stop-time
        // callback, then settles.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        Host.settle(3000);
    }

    /**
     * The first RadioChannelPlayerFragment's view; the test fails if none is attached.
     */
    private static View player(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof RadioChannelPlayerFragment) return f.getView();
        throw new AssertionError("no player tab");
    }

    /**
     * Switches to the Favorites tab and idles so its fragment exists, then finds the
     * RadioChannelsFragment whose arguments ask for favourites only.
     */
    private static View favorites(MainActivity a) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(MainActivity.FAVORITES_FRAGMENT_INDEX);
        Host.idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof RadioChannelsFragment && f.getArguments().getBoolean(RadioChannelsFragment.EXTRA_SHOW_FAVORITES_ONLY))
                return f.getView();
        throw new AssertionError("no favorites tab");
    }

    /**
     * Reads the text of the TextView with the given id under the root view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
