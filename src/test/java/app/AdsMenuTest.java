/*
 * Robolectric tests that drive MainActivity through its options menu, its startup rating prompt, a
 * due interstitial, the ad-settings sync and the full-features enabler, then check the intents it
 * starts, the dialogs it shows and the values left in AppSettings. Each test launches through Host
 * and then alternates acting with letting work run: Host.settle for queued work, main-looper
 * idling for posted UI, and the private await loop for the player, whose state playerState
 * reports. Dialogs are found by their text among all dialogs Robolectric recorded as shown, and
 * are clicked through their AlertDialog buttons.
 */
package app;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import app.activities.MainActivity;
import app.fragments.FullFeaturesEnablerFragment;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import bratania.android.gi3.Gi3;

import static app.Host.launch;
import static app.Host.launchInTirana;
import static app.Host.menu;
import static app.Host.play;
import static app.Host.playerState;
import static app.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options menu, the rating prompt, the interstitial flow, the ad-settings sync and the
 * full-features enabler (whose rewarded video never loads).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsMenuTest {

    /**
     * The expected store address; both the share text and the rating dialog's positive button must
     * carry exactly this string.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.radiogratis.Albania";

    @After
    public void stopPlayback() throws Exception {
        // Runs after every test, failed ones included, so a player started by the exit or
        // interstitial tests is paused before the next test.
        Host.pause();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void shareSendsShareTextWithStoreLink() throws Exception {
        MainActivity a = launch();
        menu(a, R.id.action__share);
        // getNextStartedActivity pops the oldest started intent not yet read, so this is the share
        // intent; a null here fails on the next line.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The expected text is the app name, the literal " for Android: " and the store link,
        // joined with no other separator.
        assertEquals(a.getString(R.string.app_name) + " for Android: " + STORE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsShowsRatingDialogWhoseRateOpensStore() throws Exception {
        MainActivity a = launch();
        menu(a, R.id.action__rate_us);
        // dialog idles the main looper first, so a dialog posted by the menu handler is already
        // showing when searched.
        AlertDialog d = dialog("If you enjoy this app, please take a moment to rate it in the store. Thank you!");
        assertTrue(texts(d.getWindow().getDecorView()).contains("Rate us"));
        // click settles for 2 s afterwards, so the store intent has been started before it is
        // read.
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void exitAsksAndYesPausesPlayerAndFinishes() throws Exception {
        MainActivity a = launchInTirana();
        // 101 is the channel id that the later EXTRA_CHANNEL_ID checks expect.
        play("PLAY_RADIO_CHANNEL", 101);
        // Host.settle does not wait for the player, so await polls; String.valueOf turns a missing
        // state into "null" instead of throwing.
        await(() -> "RADIO_STATE_PLAYING".equals(String.valueOf(playerState().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE))));
        assertEquals(101, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        menu(a, R.id.action__exit);
        // The menu item only asks; the activity must keep running until the positive button is
        // pressed.
        assertFalse(a.isFinishing());
        click(dialog("Do you want to exit?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // After Yes the player's channel id is expected to drop to -1; await again covers the
        // player's own timing.
        await(() -> playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) == -1);
        assertEquals(-1, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void ratingPromptOnFourthStartAndAcceptOpensRatingDialog() throws Exception {
        Application c = Host.start();
        // Three starts are recorded by hand, so the launch below counts as the fourth start, which
        // asks to rate.
        for (int i = 0; i < 3; i++) AppSettings.incrementAppStartCount(c);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Settling lets the startup prompt appear before dialog searches for it.
        Host.settle(5000);
        click(dialog("Do you like this app? Please rate it."), DialogInterface.BUTTON_POSITIVE);
        Host.settle(2000);
        assertTrue(AppSettings.didUserAcceptToRateApp(c));
        assertNotNull(dialog("If you enjoy this app, please take a moment to rate it in the store. Thank you!"));
        // Start count is 4 after the launch; five more make 9, and startAsksToRate's own launch is
        // the 10th, a start that asks only while not accepted.
        for (int i = 0; i < 5; i++) AppSettings.incrementAppStartCount(c);
        assertFalse(startAsksToRate()); // the 10th start, after accepting
    }

    @Test
    public void dueInterstitialShowsLoadingThenAdThenPlayerTab() throws Exception {
        MainActivity a = launchInTirana();
        // Start at 0 and frequency 1 make the very next play due for an interstitial, rather than
        // using the values a sync stores.
        AppSettings.Ads.setInterstitialStartAt(a, 0);
        AppSettings.Ads.setInterstitialFrequency(a, 1);
        assertTrue(a.isInterstitialAdLoaded());
        // The id goes in as a long literal, matching the long channel id read back from
        // playerState.
        Gi3.sendBroadcast(a, new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", 101L));
        // Idling delivers the broadcast and its posted UI work, so the Connecting dialog can be
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("Connecting…"));
        // While the ad loads, the pager is still on the Channels tab.
        assertEquals(MainActivity.CHANNELS_FRAGMENT_INDEX, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // The interstitial flow ends by finishing the activity; await gives it up to 15 s.
        await(a::isFinishing);
        // The (blank) interstitial was shown: the activity restarts on the Player tab.
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        // The default -1 makes a restart intent without EXTRA_SHOW_TAB fail this check.
        assertEquals(MainActivity.PLAYER_FRAGMENT_INDEX, restart.getIntExtra(MainActivity.EXTRA_SHOW_TAB, -1));
        assertEquals(101, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        // A fresh activity built from the restart intent proves the extra really selects the
        // Player tab.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(MainActivity.PLAYER_FRAGMENT_INDEX, ((ViewPager) b.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void adSyncStoresServerValuesWithCountryProvider() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // The second provider is set beforehand so the test can see the sync overwrite it.
        AppSettings.Ads.setSecondProviderId(c, c.getResources().getInteger(R.integer.ads__providers__facebook));
        // Taken before launch, so any sync during launch stores a time at or after this value.
        long before = System.currentTimeMillis();
        launch();
        assertTrue(AppSettings.Ads.getLastServerSynced(c) >= before);
        assertEquals(2, AppSettings.Ads.getInterstitialStartAt(c));
        assertEquals(3, AppSettings.Ads.getInterstitialFrequency(c));
        assertFalse(AppSettings.Ads.isPopupEnabledForExitMenuItem(c));
        assertFalse(AppSettings.Ads.isSecondInterstitialAdEnabledOnPlayerScreen(c));
        // 24 × 3 600 000 ms = 86 400 000 ms, one day.
        assertEquals(24 * 3600_000L, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(c));
        // "second_provider_for_AL": "startapp" wins over "second_provider": "facebook".
        assertEquals(c.getResources().getInteger(R.integer.ads__providers__start_app), AppSettings.Ads.getSecondProviderId(c));
    }

    @Test
    public void fullFeaturesEnablerReportsUnknownErrorAndEnablesNothing() throws Exception {
        MainActivity a = launch();
        // All three features start off, so any feature the enabler turned on would show in the
        // final check.
        AppSettings.Features.setAudioEffectsEnabled(a, false);
        AppSettings.Features.setSchedulesEnabled(a, false);
        AppSettings.Features.setNewsEnabled(a, false);
        FullFeaturesEnablerFragment f = FullFeaturesEnablerFragment.showAsDialog(a.getSupportFragmentManager());
        // The rewarded video never loads, so after settling the fragment is expected to show the
        // unknown-error dialog.
        Host.settle(3000);
        click(dialog("Unknown error, please try again."), DialogInterface.BUTTON_NEGATIVE);
        Host.settle(2000);
        assertFalse(f.isAdded());
        assertFalse(AppSettings.Features.areAudioEffectsEnabled(a) || AppSettings.Features.areSchedulesEnabled(a)
                || AppSettings.Features.areNewsEnabled(a));
        // Null means no activity at all was started by the failed enabler.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- rules

    /** No prompt on other starts (e.g. the 5th); the 10th asks while not accepted. */
    @Test
    public void ratingPromptNotOnFifthButOnTenthWhileNotAccepted() throws Exception {
        Application c = Host.start();
        // 4 recorded starts plus startAsksToRate's launch make the 5th start, which must not ask.
        for (int i = 0; i < 4; i++) AppSettings.incrementAppStartCount(c);
        assertFalse(startAsksToRate());
        // 5 + 4 = 9, and the next launch is the 10th start, which asks while the user has not
        // accepted.
        for (int i = 0; i < 4; i++) AppSettings.incrementAppStartCount(c);
        assertTrue(startAsksToRate());
    }

    /**
     * The sync is skipped while the last one is recent or without a network; another country gets
     * the generic second provider.
     */
    @Test
    public void adSyncSkippedWhenRecentOrOfflineAndOtherCountryGetsGenericProvider() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // now − SERVER_SYNC_MIN_PERIOD + 60 s places the last sync one minute inside the minimum
        // period, so launch must skip the sync.
        long recent = System.currentTimeMillis() - AppSettings.Ads.SERVER_SYNC_MIN_PERIOD + 60_000;
        AppSettings.Ads.setLastServerSynced(c, recent);
        launch();
        assertEquals(recent, AppSettings.Ads.getLastServerSynced(c));
        // Still 1, not the synced 2, which confirms that no server values were stored.
        assertEquals(1, AppSettings.Ads.getInterstitialStartAt(c));

        AppSettings.setWebServiceCountryCode(c, "XK");
        // Starts the updater job directly, without a launch; the settle below lets it run.
        JobService.IntentBuilder.newAdSettingsUpdater(c).start();
        Host.settle(5000);
        long synced = AppSettings.Ads.getLastServerSynced(c);
        assertTrue(synced > recent);
        assertEquals(c.getResources().getInteger(R.integer.ads__providers__facebook), AppSettings.Ads.getSecondProviderId(c));

        // With every network removed from the shadow ConnectivityManager, the next job must leave
        // the timestamp as it was.
        shadowOf((ConnectivityManager) c.getSystemService(Application.CONNECTIVITY_SERVICE)).clearAllNetworks();
        JobService.IntentBuilder.newAdSettingsUpdater(c).start();
        Host.settle(5000);
        assertEquals(synced, AppSettings.Ads.getLastServerSynced(c));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts MainActivity once more: does it ask to rate the app? */
    private static boolean startAsksToRate() {
        // The count of dialogs shown so far, so only dialogs from this new launch are inspected.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets a prompt posted during setup be shown before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            if (texts(d.getWindow().getDecorView()).contains("Do you like this app? Please rate it.")) return true;
        return false;
    }

    /** Settles until the condition holds (at most 15 s): Host.settle does not wait for the player. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The deadline is 15 s of wall time; the condition is checked before each settle, so a
        // true one returns at once and a timeout returns silently, leaving the caller's assertion
        // to fail.
        for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end; )
            Host.settle(300);
    }

    /** The showing dialog that holds the text. */
    private static AlertDialog dialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // isShowing skips dialogs that were dismissed but are still recorded; the first match
        // wins, and the cast throws if a non-AlertDialog holds the text.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return (AlertDialog) d;
        throw new AssertionError("no dialog with " + text);
    }

    private static void click(AlertDialog d, int which) throws Exception {
        // getButton returns null for a button the dialog lacks, so clicking an absent button
        // throws here.
        d.getButton(which).performClick();
        Host.settle(2000);
    }
}
