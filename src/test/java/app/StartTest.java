/*
 * Launches MainActivity through Host.launch and checks its first screen without any user step. The
 * checks cover the toolbar title against the app name string, the four tab labels in their exact
 * order, the podcasts entry in the drawer menu and the bottom player fragment's type.
 */
package app;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.activities.MainActivity;
import app.fragments.BottomRadioChannelPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start shows the toolbar, the four tabs, the drawer and the bottom player bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsToolbarTabsDrawerAndPlayerBar() throws Exception {
        MainActivity a = Host.launch();
        assertEquals(a.getString(R.string.app_name), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // List equality checks both the count and the order of the tabs.
        assertEquals(List.of("Channels", "Favorites", "Recent", "Player"), titles);
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        NavigationView navigation = a.findViewById(R.id.navigation);
        assertNotNull(navigation.getMenu().findItem(R.id.action__podcasts));
        // Opening without animation makes the drawer open at once, so its entries can be read
        // right away.
        drawer.openDrawer(navigation, false);
        // The podcasts label is compared upper-cased, matching the form the texts helper gives in
        // the other tests.
        assertTrue(Host.texts(a).contains(a.getString(R.string.podcasts).toUpperCase()));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment__bottom_radio_channel_player)
                instanceof BottomRadioChannelPlayerFragment);
    }
}
