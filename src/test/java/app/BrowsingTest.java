/*
 * Robolectric tests for browsing channels on a tall 400×2000 dp screen: region and channel lists,
 * search, the Favorites and Recent tabs, BACK, and which menu items each tab shows. Activities are
 * built by the local launch and start helpers, which record each controller in CONTROLLERS, so
 * tearDown pauses playback and then pauses, stops and destroys every activity a test built. A
 * tab's page is found through the BaseFragment.EXTRA_INDEX argument of its fragment and searched
 * by text; clicks climb from the matching TextView to the first ancestor that has a click
 * listener. Host.settle does not advance the clock, so idle and frames step the main looper by
 * time so that lists lay out and animations finish. Test data changes go through the channels
 * updater (fetch) or straight through the content provider (set).
 */
package app;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.fragments.BaseFragment;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;

import static app.activities.MainActivity.CHANNELS_FRAGMENT_INDEX;
import static app.activities.MainActivity.FAVORITES_FRAGMENT_INDEX;
import static app.activities.MainActivity.PLAYER_FRAGMENT_INDEX;
import static app.activities.MainActivity.RECENT_FRAGMENT_INDEX;
import static app.Host.playerState;
import static app.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing channels (the Channels tab, search, Favorites and Recent, BACK). The regions list
 * with its station counts is DataTest.firstStartFillsRegionsFromServer; tapping a channel in a region is
 * PlayingTest.tappingChannelPlaysItOnPlayerTab (here a tap on the Favorites tab).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class BrowsingTest {

    /**
     * Shared by every test in the class and emptied in tearDown; index 0 is the first activity a
     * test launched, which some tests remove early to destroy it mid-test.
     */
    private static final List<ActivityController<?>> CONTROLLERS = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Host.pause();
        // Pause, stop and destroy follow the lifecycle order a controller requires.
        for (ActivityController<?> c : CONTROLLERS) c.pause().stop().destroy();
        CONTROLLERS.clear();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void regionShowsItsChannelsWithSubtitleAndBackReturns() throws Exception {
        MainActivity a = launch();
        click(page(a, CHANNELS_FRAGMENT_INDEX), "TIRANA");
        List<String> t = texts(page(a, CHANNELS_FRAGMENT_INDEX));
        assertTrue(t.toString(), t.containsAll(List.of("Tirana Classic", "Tirana Pop", "Tirana News", "Tirana Jazz")));
        assertFalse(t.contains("DURRES"));
        assertEquals("Tirana", a.getSupportActionBar().getSubtitle());
        // Back to the front, the region's loader hands its cursor again.
        CONTROLLERS.get(0).pause().stop().start().resume();
        Host.settle(3000);
        assertTrue(texts(page(a, CHANNELS_FRAGMENT_INDEX)).contains("Tirana Classic"));

        // BACK inside a region returns to the region list and clears the subtitle rather than
        // finishing the activity.
        a.onBackPressed();
        Host.settle(3000);
        t = texts(page(a, CHANNELS_FRAGMENT_INDEX));
        assertTrue(t.toString(), t.containsAll(List.of("TIRANA", "DURRES")));
        assertFalse(t.contains("Tirana Pop"));
        assertNull(a.getSupportActionBar().getSubtitle());
        assertFalse(a.isFinishing());
    }

    @Test
    public void typingInSearchViewFiltersList() throws Exception {
        MainActivity a = launch();
        View channels = page(a, CHANNELS_FRAGMENT_INDEX);
        type(channels, "dur");
        List<String> t = texts(channels);
        assertTrue(t.toString(), t.contains("DURRES"));
        assertFalse(t.contains("TIRANA") || t.contains("VLORE"));

        // Clearing the query restores the full region list so TIRANA can be clicked; the second
        // search then filters inside that region.
        type(channels, "");
        click(channels, "TIRANA");
        type(page(a, CHANNELS_FRAGMENT_INDEX), "pop");
        t = texts(page(a, CHANNELS_FRAGMENT_INDEX));
        assertTrue(t.toString(), t.contains("Tirana Pop"));
        assertFalse(t.contains("Tirana Jazz") || t.contains("Tirana Classic"));
    }

    @Test
    public void externalSearchPicksChannelThatComesBackAndPlays() throws Exception {
        MainActivity a = launch();
        // Regions 1 and 2 are fetched so that the search can find channels from both of them.
        fetch(1, 2);
        idle();
        Host.menu(a, R.id.fragment__radio_regions__action__external_search);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The request intent captured from the menu builds the search activity, as the system
        // would.
        Activity search = start(Robolectric.buildActivity(DialogWhenLargeActivity.class, request.intent));
        type(search.getWindow().getDecorView(), "jazz");
        List<String> t = texts(search.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Tirana Jazz"));
        assertFalse(t.contains("Tirana Pop") || t.contains("Durres Folk"));
        click(search.getWindow().getDecorView(), "Tirana Jazz");
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Robolectric does not deliver results on its own; receiveResult hands the search's result
        // intent to the main activity's onActivityResult.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Host.settle(5000);
        // 104 is Tirana Jazz, the same id the Favorites test marks for that channel.
        assertEquals(104, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals(PLAYER_FRAGMENT_INDEX, pager(a).getCurrentItem());
    }

    @Test
    public void favoritesTabListsFavouritesOrEmptyTextAndTapPlays() throws Exception {
        MainActivity a = launch();
        fetch(1);
        pager(a).setCurrentItem(FAVORITES_FRAGMENT_INDEX);
        // With no favorites, the tab shows its empty text.
        assertTrue(texts(page(a, FAVORITES_FRAGMENT_INDEX)).contains("No favorite radios yet"));

        set(102, "favorite", 1);
        set(104, "favorite", 1);
        List<String> t = texts(page(a, FAVORITES_FRAGMENT_INDEX));
        assertTrue(t.toString(), t.containsAll(List.of("Tirana Pop", "Tirana Jazz")));
        assertFalse(t.contains("Tirana Classic") || t.contains("No favorite radios yet"));

        click(page(a, FAVORITES_FRAGMENT_INDEX), "Tirana Pop");
        Host.settle(5000);
        assertEquals(102, playerState().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals(PLAYER_FRAGMENT_INDEX, pager(a).getCurrentItem());
    }

    @Test
    public void recentTabListsLastTenNewestFirstAndLongPressRemoves() throws Exception {
        MainActivity a = launch();
        fetch(1, 2, 3, 4);
        // Eleven plays get last_played 1000 to 1010, so channel 401 is newest and 101 oldest.
        long[] played = {101, 102, 103, 104, 201, 202, 203, 301, 302, 303, 401}; // oldest first
        for (int i = 0; i < played.length; i++) set(played[i], "last_played", 1000 + i);
        pager(a).setCurrentItem(RECENT_FRAGMENT_INDEX);
        // Only the ten newest show, newest first, from 401 down to 102; 101 at 1000 is left out.
        assertEquals(List.of("Vlore Sun FM", "Shkoder Hits", "Shkoder Rock", "Shkoder Lake Radio", "Durres Talk",
                "Durres Folk", "Durres Beach FM", "Tirana Jazz", "Tirana News", "Tirana Pop"), titles(page(a, RECENT_FRAGMENT_INDEX)));

        View item = find(page(a, RECENT_FRAGMENT_INDEX), "Shkoder Rock");
        while (!item.isLongClickable()) item = (View) item.getParent();
        assertTrue(item.performLongClick());
        popupItem(a, "Remove from recent");
        Host.settle(5000);
        List<String> t = titles(page(a, RECENT_FRAGMENT_INDEX));
        assertEquals(10, t.size());
        assertFalse(t.contains("Shkoder Rock"));
        // With one row removed, the eleventh play, 101, moves in at index 9.
        assertEquals("Tirana Classic", t.get(9));
    }

    @Test
    public void backOnOtherTabClosesDrawerThenReturnsToChannels() throws Exception {
        MainActivity a = launch();
        pager(a).setCurrentItem(RECENT_FRAGMENT_INDEX);
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START);
        // Robolectric draws no frames, so without these the drawer animation would never finish
        // opening.
        frames(a);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first BACK only closes the drawer and keeps the tab; the second returns to Channels
        // without finishing.
        a.onBackPressed();
        frames(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(RECENT_FRAGMENT_INDEX, pager(a).getCurrentItem());
        a.onBackPressed();
        frames(a);
        assertEquals(CHANNELS_FRAGMENT_INDEX, pager(a).getCurrentItem());
        assertFalse(a.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    /** The region opened last opens again on the next start; once BACK closed it, the regions show. */
    @Test
    public void lastOpenedRegionOpensAgainOnNextStartUntilClosed() throws Exception {
        MainActivity a = launch();
        click(page(a, CHANNELS_FRAGMENT_INDEX), "DURRES");
        // Destroys the first activity so the next launch is a real new start.
        CONTROLLERS.remove(0).pause().stop().destroy();

        a = launch();
        assertTrue(texts(page(a, CHANNELS_FRAGMENT_INDEX)).contains("Durres Beach FM"));
        assertEquals("Durres", a.getSupportActionBar().getSubtitle());
        a.onBackPressed();
        Host.settle(3000);
        // Closing the region with BACK stores -1, so the next start shows the regions.
        assertEquals(-1, AppSettings.getUserLastWorkingRadioRegionId(a));
        CONTROLLERS.remove(0).pause().stop().destroy();

        a = launch();
        assertTrue(texts(page(a, CHANNELS_FRAGMENT_INDEX)).contains("DURRES"));
        assertNull(a.getSupportActionBar().getSubtitle());
    }

    /**
     * The pager drops the Channels page far from it and builds a new one from its saved state (the typed
     * query); the new page's create message lets the subtitle follow its regions.
     */
    @Test
    public void channelsPageRebuiltByPagerKeepsStateAndSubtitleFollows() throws Exception {
        MainActivity a = launch();
        Fragment first = fragment(a, CHANNELS_FRAGMENT_INDEX);
        type(first.getView(), "dur");
        // The Player tab lies far enough from Channels that the pager drops the Channels fragment,
        // which the next check asserts.
        pager(a).setCurrentItem(PLAYER_FRAGMENT_INDEX);
        frames(a);
        assertFalse(first.isAdded());
        pager(a).setCurrentItem(CHANNELS_FRAGMENT_INDEX);
        frames(a);
        Host.settle(3000);
        // A different instance proves the page was rebuilt, and the list below proves its query
        // came back from the saved state.
        assertTrue(fragment(a, CHANNELS_FRAGMENT_INDEX) != first);
        List<String> t = texts(page(a, CHANNELS_FRAGMENT_INDEX));
        assertTrue(t.toString(), t.contains("DURRES"));
        assertFalse(t.contains("TIRANA"));

        click(page(a, CHANNELS_FRAGMENT_INDEX), "DURRES");
        assertEquals("Durres", a.getSupportActionBar().getSubtitle());
        a.onBackPressed();
        Host.settle(3000);
        assertNull(a.getSupportActionBar().getSubtitle());
    }

    /** A tab's menu items (its children's too, through EXTRA_INDEX) show on that tab only, once. */
    @Test
    public void menusShowOnTheirTabOnly() throws Exception {
        MainActivity a = launch();
        // Counting exactly one also catches an item added twice.
        assertEquals(1, visible(a, R.id.fragment__radio_regions__action__external_search));
        assertEquals(0, visible(a, R.id.fragment__radio_channels__action__external_search));
        click(page(a, CHANNELS_FRAGMENT_INDEX), "TIRANA");
        // Idling lets the toolbar menu be rebuilt for the newly opened region.
        idle();
        assertEquals(0, visible(a, R.id.fragment__radio_regions__action__external_search));
        assertEquals(1, visible(a, R.id.fragment__radio_channels__action__external_search));
        pager(a).setCurrentItem(FAVORITES_FRAGMENT_INDEX);
        idle();
        // On Favorites the channels-list search item is still counted exactly once.
        assertEquals(1, visible(a, R.id.fragment__radio_channels__action__external_search));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity launch() throws Exception {
        Host.start();
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    private static <T extends Activity> T start(ActivityController<T> controller) throws Exception {
        // setup runs create through resume; the controller is kept so tearDown can destroy it.
        CONTROLLERS.add(controller.setup());
        Host.settle(15000);
        return controller.get();
    }

    /** Fetches the channels of the regions. */
    private static void fetch(long... regionIds) throws Exception {
        // Starts one updater per region id and then settles once for all of them; with no ids it
        // only settles.
        for (long id : regionIds)
            RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(RuntimeEnvironment.getApplication(), id).start();
        Host.settle(10000);
    }

    private static void set(long channelId, String column, long value) throws Exception {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Updates the rows whose channel_id matches, with the id passed as a string argument.
        RuntimeEnvironment.getApplication().getContentResolver().update(Host.uri(RadioChannelsProvider.RadioChannels.class), v,
                "channel_id=?", new String[]{"" + channelId});
        // Settling lets the lists reload after the provider change.
        Host.settle(3000);
    }

    private static ViewPager pager(MainActivity a) {
        return a.findViewById(R.id.pager);
    }

    /** The tab's fragment. */
    private static Fragment fragment(MainActivity a, int index) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getInt(BaseFragment.EXTRA_INDEX, -1) == index) return f;
        throw new AssertionError("no tab " + index);
    }

    private static View page(MainActivity a, int index) {
        idle();
        return fragment(a, index).getView();
    }

    /** Lets the lists lay out (Host.settle does not advance the clock). */
    private static void idle() {
        // Advances the looper clock by 500 ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs frames: Robolectric draws none, so scrolls and the drawer would never settle. */
    private static void frames(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The decor must already be laid out: createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 steps of 16 ms give 640 ms of simulated frames.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Types into the page's visible search view, and lets the list filter and lay out. */
    private static void type(View root, String text) throws Exception {
        // Setting the text triggers the filter; settling and idling let the list requery and lay
        // out.
        Host.find(root, SearchViewEx.class).getSearchViewSearchAutoCompleteEx().setText(text);
        Host.settle(3000);
        idle();
    }

    /** How many visible items of the toolbar's menu have the id. */
    private static int visible(MainActivity a, int id) {
        android.view.Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        int n = 0;
        // Counts only visible items with the id, so hidden copies are not counted.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id && item.isVisible()) n++;
        }
        return n;
    }

    /** Clicks the item with the text in the popup menu that shows last. */
    private static void popupItem(Activity a, String text) {
        idle();
        // The window added last is taken to be the popup that just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        View v = find(windows.get(windows.size() - 1), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        // performItemClick returns true only when the list has an item-click listener that handled
        // the click.
        assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
    }

    /** The channel titles of a list, top down. */
    private static List<String> titles(View root) {
        idle();
        List<String> result = new ArrayList<>();
        // collect gathers views in tree order, which for these lists is top down.
        for (TextView t : Host.collect(root, TextView.class, new ArrayList<>()))
            if (t.getId() == R.id.text__title) result.add(t.getText().toString());
        return result;
    }

    private static View find(View root, String text) {
        // Matches the exact whole text and returns the first match; the error lists all texts
        // found.
        for (TextView t : Host.collect(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Clicks the clickable view that holds the visible text, and lets the app settle. */
    private static void click(View root, String text) throws Exception {
        idle();
        // The climb stops when the parent is no longer a View, at the window root.
        for (View v = find(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.hasOnClickListeners()) {
                v.performClick();
                // Settles up to 10 s so a click that loads data or starts playback can finish.
                Host.settle(10000);
                return;
            }
        throw new AssertionError("no clickable " + text);
    }
}
