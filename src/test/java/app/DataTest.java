/*
 * Robolectric tests that run the app against the stub web server that Host starts, then read the
 * provider's tables back through Host.rows to check what the updaters stored. The "jobs" tests go
 * through entry points a user or the system reaches: first launch, tapping a region, drawer items,
 * the common receiver and its alarm, changing country and the privacy link. The "rules" tests
 * start the updater service directly with its intent-builder flags and check merging, the network
 * rule, schedule day flags and the country-code getter. Each test begins with Host.launch or
 * Host.start, which reset the host, and follows each asynchronous step with Host.settle. rename
 * marks a region so a later fetch shows up when the server's name returns.
 */
package app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.fragments.CountryCodeGetterFragment;
import app.providers.RadioChannelsProvider.PodcastEpisodes;
import app.providers.RadioChannelsProvider.Podcasts;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import app.providers.RadioChannelsProvider.Schedules;
import app.receivers.CommonReceiver;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import static app.Host.click;
import static app.Host.find;
import static app.Host.launch;
import static app.Host.rows;
import static app.Host.texts;
import static app.Host.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Channel and podcast data (provider, web service, updaters, stub server, country).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp") // tall enough for all regions of a country
public class DataTest {

    /**
     * Milliseconds in one day, 86,400,000; tests add whole days of it to alarm times and
     * last-update stamps.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    // ---------------------------------------------------------------- jobs

    @Test
    public void firstStartFillsRegionsFromServer() throws Exception {
        MainActivity a = launch();
        // Host.rows sorts by _id, so this is the regions' id order: Durres is id 2, as the next
        // test relies on.
        assertEquals("[Tirana, Durres, Shkoder, Vlore]", rows(Regions.class, "display_name", null).toString());
        assertEquals("[4, 3, 3, 2]", rows(Regions.class, "sub_channel_count", null).toString());
        // Host.texts upper-cases every visible text, so names and the "N STATIONS" counts taken
        // from sub_channel_count are matched in upper case.
        List<String> texts = texts(a);
        assertTrue(texts.toString(), texts.containsAll(List.of("TIRANA", "4 STATIONS", "DURRES", "3 STATIONS", "VLORE", "2 STATIONS")));
    }

    @Test
    public void openingNeverFetchedRegionFetchesItsChannels() throws Exception {
        MainActivity a = launch();
        // Launch fills regions only; the channels table stays empty until a region is opened.
        assertEquals(0, rows(RadioChannels.class, "_id", null).size());
        // The first texts call runs the looper for 100 ms so the list has child views before click
        // searches them.
        texts(a); // lays the list out
        click(a.getWindow().getDecorView(), "DURRES");
        Host.settle(10000);
        assertEquals("[201, 202, 203]", rows(RadioChannels.class, "channel_id", "region_id=2").toString());
        // A region never fetched keeps last_update "0"; any other value shows the region updater
        // stamped it.
        assertFalse("0".equals(rows(Regions.class, "last_update", "_id=2").get(0)));
        assertTrue(texts(a).contains("DURRES BEACH FM"));
    }

    @Test
    public void refreshDatabaseFetchesAgainAndDisablesDrawerItemsMeanwhile() throws Exception {
        MainActivity a = launch();
        // The changed name shows whether the refresh wrote the server's name back over it.
        rename(1, "Old");
        Menu drawer = ((NavigationView) a.findViewById(R.id.navigation)).getMenu();
        // The updater waits on its class lock, so it stays in state -2 until this block ends.
        synchronized (RadioChannelsUpdaterService.class) {
            // performIdentifierAction returns true only when a handler took the item.
            assertTrue(drawer.performIdentifierAction(R.id.action__refresh_database, 0));
            Host.settle(1500);
            assertFalse(drawer.findItem(R.id.action__refresh_database).isEnabled());
            assertFalse(drawer.findItem(R.id.action__change_country).isEnabled());
        }
        // Leaving the synchronized block lets the updater take the lock; settle then waits until
        // no non-player service reports a state other than -1.
        Host.settle(10000);
        assertTrue(drawer.findItem(R.id.action__change_country).isEnabled());
        assertEquals("Tirana", rows(Regions.class, "display_name", "_id=1").get(0));
        // The same refresh also runs the podcast updater: two podcasts holding five episodes in
        // all.
        assertEquals("[Albanian History, Morning Talk]", rows(Podcasts.class, "title", null).toString());
        assertEquals(5, rows(PodcastEpisodes.class, "_id", null).size());
    }

    @Test
    public void commonReceiverAlarmAndPackageReplacedRunTheUpdaters() throws Exception {
        // No activity here, so only the receiver can start the updaters.
        Context c = Host.start();
        // Robolectric matches manifest receivers by action only, so the data-scheme filter is left out here.
        new CommonReceiver().onReceive(c, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + c.getPackageName())));
        Host.settle(10000);
        // On an empty database the package-replaced broadcast fills both the regions (4) and the
        // podcasts (2).
        assertEquals(4, rows(Regions.class, "_id", null).size());
        assertEquals(2, rows(Podcasts.class, "_id", null).size());
        // The periodic alarm fetches even while the data is fresh.
        rename(1, "Old");
        CommonReceiver.scheduleToUpdateRadioChannels(c);
        // Any alarm due within two days from now fires, which covers the one just scheduled.
        Host.fireAlarmsDueBy(System.currentTimeMillis() + 2 * DAY);
        assertEquals("Tirana", rows(Regions.class, "display_name", "_id=1").get(0));
    }

    @Test
    public void changeCountrySwitchesListsToOtherCountry() throws Exception {
        MainActivity a = launch();
        assertTrue(Host.drawer(a, R.id.action__change_country));
        // The selector is started for a result; Robolectric only records the intent, so the test
        // builds that screen itself from it.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Activity selector = Robolectric.buildActivity(DialogWhenLargeActivity.class, request.intent).setup().get();
        Host.settle(3000);
        ListView list = find(selector.getWindow().getDecorView(), ListView.class);
        // Row 0 starts checked and row 1 holds Kosovo, the country picked next.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("Kosovo", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result is delivered by hand; MainActivity then finishes and starts itself again, and
        // restart is that recorded intent.
        shadowOf(a).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        Host.settle(10000);
        // The restarted activity is built from the recorded intent, after the settle above let the
        // work started by the result handler finish.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Host.settle(10000);
        List<String> texts = texts(b);
        assertTrue(texts.containsAll(List.of("PRISHTINA", "PRIZREN")));
        // TIRANA missing shows the old country's regions are gone, and the podcasts are replaced
        // by the new country's one.
        assertFalse(texts.contains("TIRANA"));
        assertEquals("[Kosovo Stories]", rows(Podcasts.class, "title", null).toString());
    }

    @Test
    public void privacyPolicyOpensServersPage() throws Exception {
        MainActivity a = launch();
        assertTrue(Host.drawer(a, R.id.action__privacy_policy));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link targets the local stub on the port from the app's resources, the same port
        // Host.start serves.
        assertEquals("http://localhost:" + a.getResources().getInteger(R.integer.web_service__port) + "/privacy-policy",
                view.getDataString());
        // A real HTTP request checks that the stub actually serves the page.
        HttpURLConnection conn = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Privacy policy</h1>"));
        }
    }

    // ---------------------------------------------------------------- rules

    /** Rows match by server id; user columns survive; unlisted rows go; fresh data skips the server. */
    @Test
    public void updateKeepsUserDataDropsStaleRowsAndSkipsWhileFresh() throws Exception {
        Context c = Host.start();
        // The all-regions run fills the regions; the region-2 run then fills Durres's channels,
        // giving rows to merge into.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).start();
        Host.settle(10000);
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(c, 2).start();
        Host.settle(10000);
        // User columns set on channel 202 must survive the server merge.
        ContentValues v = new ContentValues();
        v.put("favorite", 1);
        v.put("last_played", 123);
        c.getContentResolver().update(uri(RadioChannels.class), v, "channel_id=202", null);
        // Channel 299 is not on the server, so the next forced update must delete it.
        v = new ContentValues();
        v.put("channel_id", 299);
        v.put("region_id", 2);
        c.getContentResolver().insert(uri(RadioChannels.class), v);
        // Region 9 is not on the server either and must be dropped.
        v = new ContentValues();
        v.put("_id", 9);
        c.getContentResolver().insert(uri(Regions.class), v);
        rename(1, "Old");

        // The data was fetched moments ago, so without the always-update flag the updater skips
        // the server and "Old" stays.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).setUpdateOnAllAvailableNetworks(true).start();
        Host.settle(10000);
        assertEquals("Old", rows(Regions.class, "display_name", "_id=1").get(0));

        // Forcing the fetch makes the server's data override the local edits.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).setAlwaysUpdateFromServer(true)
                .setUpdateOnAllAvailableNetworks(true).start();
        Host.settle(10000);
        // Region 9 is gone and ids 1 to 4 remain.
        assertEquals("[1, 2, 3, 4]", rows(Regions.class, "_id", null).toString());
        assertEquals("Tirana", rows(Regions.class, "display_name", "_id=1").get(0));
        // Channel 299 is gone; 201 to 203 match the server.
        assertEquals("[201, 202, 203]", rows(RadioChannels.class, "channel_id", null).toString());
        assertEquals("[202]", rows(RadioChannels.class, "channel_id", "favorite=1 AND last_played=123").toString());
        // The down channel: its stored stream answers an error, the others play.
        assertEquals(503, status(rows(RadioChannels.class, "stream_uri", "channel_id=203").get(0)));
        // A working channel's stored stream answers 200, so the 503 above comes from that one
        // channel.
        assertEquals(200, status(rows(RadioChannels.class, "stream_uri", "channel_id=202").get(0)));
    }

    /** Without the all-networks flag the server is asked only over Wi-Fi, unless the tables are empty. */
    @Test
    public void wifiOnlyUnlessTablesEmpty() throws Exception {
        Context c = Host.start();
        // The tables are empty, so this first run fetches even without Wi-Fi.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).start();
        Host.settle(10000);
        assertEquals(4, rows(Regions.class, "_id", null).size());
        rename(1, "Old");
        // Data three days old counts as stale, so only the network rule can stop the next fetch.
        AppSettings.setRadioChannelsLastUpdate(c, System.currentTimeMillis() - 3 * DAY);
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).start();
        Host.settle(10000);
        // Without Wi-Fi and with tables filled, the updater does not ask the server and "Old"
        // stays.
        assertEquals("Old", rows(Regions.class, "display_name", "_id=1").get(0));

        // Registers a connected Wi-Fi network with the shadow connectivity manager.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(c).start();
        Host.settle(10000);
        assertEquals("Tirana", rows(Regions.class, "display_name", "_id=1").get(0));
    }

    @Test
    public void scheduleDaysAndInsertDefaults() throws Exception {
        Context c = Host.start();
        assertEquals(7, Schedules.DAYS_IN_WEEK.length);
        // Calendar numbers days SUNDAY = 1 to SATURDAY = 7.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), all = 0, todayFlag = 0;
        for (int i = 0; i < 7; i++) {
            int flag = Schedules.DAYS_IN_WEEK[i];
            // Each day flag is a single bit.
            assertEquals(1, Integer.bitCount(flag));
            all |= flag;
            int day = Schedules.getMapScheduleDaysToCalendarDays().get(flag);
            // Index 0 maps to Monday: (2 - 1 + 0) % 7 + 1 = 2; index 6 wraps to Sunday: (1 + 6) %
            // 7 + 1 = 1.
            assertEquals((Calendar.MONDAY - 1 + i) % 7 + 1, day);
            if (day == today) todayFlag = flag;
        }
        // Seven distinct single bits that OR to 127 (binary 1111111) are exactly bits 0 to 6.
        assertEquals(127, all);
        assertTrue(Schedules.daysInWeekIncludesTodayCalendar(todayFlag));
        // Every day except today must not match today.
        assertFalse(Schedules.daysInWeekIncludesTodayCalendar(all & ~todayFlag));

        // A schedule inserted with only channel_id gets 0 days, 0 stop_after and a null backup URI
        // from the provider's defaults.
        ContentValues v = new ContentValues();
        v.put("channel_id", 202);
        c.getContentResolver().insert(uri(Schedules.class), v);
        assertEquals("[0]", rows(Schedules.class, "days_in_week", null).toString());
        assertEquals("[0]", rows(Schedules.class, "stop_after", null).toString());
        assertEquals("[null]", rows(Schedules.class, "backup_media_uri", null).toString());
    }

    /** MainActivity's getter (shown with no country code): an offered SIM country, else the first one. */
    @Test
    public void countryCodeGetterStoresOfferedCountryAndDismisses() throws Exception {
        MainActivity a = launch();
        Context c = a.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow SIM reports Kosovo's code in lower case.
        shadowOf(tm).setSimCountryIso("xk");
        CountryCodeGetterFragment f = new CountryCodeGetterFragment();
        f.show(a.getSupportFragmentManager());
        Host.settle(5000);
        // The fragment dismisses itself once it has stored a code.
        assertFalse(f.isAdded());
        // The code is stored in upper case.
        assertEquals("XK", AppSettings.getWebServiceCountryCode(c));

        // FR is not offered, so the getter stores the first offered code, AL.
        shadowOf(tm).setSimCountryIso("fr");
        f = new CountryCodeGetterFragment();
        f.show(a.getSupportFragmentManager());
        Host.settle(5000);
        assertFalse(f.isAdded());
        assertEquals("AL", AppSettings.getWebServiceCountryCode(c));
    }

    // ---------------------------------------------------------------- helpers

    private static void rename(long regionId, String name) {
        // Updates the display_name of the region whose _id matches, through the content resolver.
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri(Regions.class), v, "_id=" + regionId, null);
    }

    /**
     * Opens the URL and returns only its HTTP status, disconnecting afterwards.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode returns error codes such as 503 instead of throwing.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
