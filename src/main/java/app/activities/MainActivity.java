/*
 * Hosts the app's main screen: a ViewPager of four tabs (channels, favorites, recent, player)
 * under a toolbar with a navigation drawer, plus the wiring to two bound services and to
 * broadcasts sent from elsewhere in the app. onCreate builds the views and FragmentAdapter, binds
 * RadioChannelsUpdaterService and RadioChannelPlayerService through this activity as their single
 * ServiceConnection, and registers one state listener on each; those callbacks update shared
 * fields such as the updater state and the current channel id kept in the activity's own intent.
 * Fad7 objects report back through fad7Messenger, routed by task id in getMessenger, and the Gi3
 * actions listed in shouldUseGi3 are dispatched in onReceiveGi3Broadcast. A play request either
 * switches to the player tab at once or, through checkUserChannelPlayedCountAndShowInterstitialAd,
 * leaves the switch to an ad flow that reports back under
 * TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB.
 */
package app.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.App;
import app.R;
import app.fragments.AudioEffectsFragment;
import app.fragments.BaseFragment;
import app.fragments.CountryCodeGetterFragment;
import app.fragments.CountrySelectorFragment;
import app.fragments.FullFeaturesEnablerFragment;
import app.fragments.LoadingFragment;
import app.fragments.PodcastsFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelPlayerFragment;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.RatingFragment;
import app.fragments.SchedulesFragment;
import app.receivers.CommonReceiver;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.utils.Constants;
import app.utils.GoogleAnalytics;
import app.widgets.ViewPagerEx;

import com.facebook.appevents.AppEventsLogger;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.utils.Themes;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.res.intents.EmailBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends BaseAdsActivity implements ServiceConnection {

    /**
     * Builds intents that open MainActivity; setShowTab picks the tab that onCreate selects
     * through EXTRA_SHOW_TAB.
     */
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * Base for the per-tab data URI built in setShowTab; onCreate reads the tab from the
         * extra, not from this URI.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.radiogratis.Albania")
                .appendPath(CLASSNAME)
                .build();

        public IntentBuilder(@NonNull Context context) {
            super(context, MainActivity.class);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setShowTab(int index) {
            // The index goes into both the data URI and the extras. Intent.filterEquals compares
            // data but not extras, so intents or PendingIntents built for tab 0 and tab 3 stay
            // distinct instead of one matching or replacing the other. The unchecked cast returns
            // this as the caller's subclass type so calls can be chained.
            getIntent().setData(DUMMY_URI.buildUpon().appendQueryParameter(EXTRA_SHOW_TAB,
                    Integer.toString(index)).build()).putExtra(EXTRA_SHOW_TAB, index);
            return (T) this;
        }
    }//IntentBuilder

    @SuppressWarnings("ConstantName")
    private static final String CLASSNAME = MainActivity.class.getName();

    /**
     * Logical tab indices, stored in each tab's argument Bundle as BaseFragment.EXTRA_INDEX.
     * FragmentAdapter maps pager positions to them through getIndexOf, so the activity compares
     * indices rather than positions; with the current tab order the two coincide, 0 to 3.
     */
    public static final int CHANNELS_FRAGMENT_INDEX = 0;
    public static final int FAVORITES_FRAGMENT_INDEX = 1;
    public static final int RECENT_FRAGMENT_INDEX = 2;
    public static final int PLAYER_FRAGMENT_INDEX = 3;
    /**
     * Equals -1, which matches no tab index in FragmentAdapter. Both NEWS and PODCASTS therefore
     * have no tab, and switchPagerToPage with either index does nothing.
     */
    public static final int NEWS_FRAGMENT_INDEX = CHANNELS_FRAGMENT_INDEX - 1;
    public static final int PODCASTS_FRAGMENT_INDEX = NEWS_FRAGMENT_INDEX;

    /**
     * Public extra read by onCreate to choose the starting tab; the INTERNAL keys below are
     * private to this class.
     */
    public static final String EXTRA_SHOW_TAB = CLASSNAME + ".SHOW_TAB";
    /**
     * Holds the string resource id of a tab's title inside its argument Bundle; getPageTitle
     * resolves it to text.
     */
    private static final String EXTRA_RES_FRAGMENT_DISPLAY_NAME = CLASSNAME + ".RES_FRAGMENT_DISPLAY_NAME";
    /**
     * Key under which the activity's own intent keeps the channel id last played or requested,
     * with -1 meaning none. The player service listener and the PLAY_RADIO_CHANNEL branch write
     * it; FragmentAdapter.getItem reads it when it builds the player fragment.
     */
    private static final String INTERNAL_EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".INTERNAL.RADIO_CHANNEL_ID";
    /**
     * Boolean read in onInterstitialAdClosed, where true finishes the activity; it is removed
     * there after each close, so it applies to one ad only.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.IN_OUT)
    private static final String INTERNAL_EXTRA_FINISH_ON_INTERSTITIAL_AD_CLOSED =
            CLASSNAME + ".INTERNAL.FINISH_ON_INTERSTITIAL_AD_CLOSED";
    /**
     * Broadcast actions sent by the static helpers below and handled in onReceiveGi3Broadcast.
     */
    private static final String INTERNAL_ACTION_SHOW_INTERSTITIAL_AD = CLASSNAME + ".INTERNAL.SHOW_INTERSTITIAL_AD";
    private static final String INTERNAL_ACTION_SHOW_RATING_DIALOG = CLASSNAME + ".INTERNAL.SHOW_RATING_DIALOG";
    private static final String INTERNAL_ACTION_REPORT_RADIO_CHANNEL_DOWN =
            CLASSNAME + ".INTERNAL.REPORT_RADIO_CHANNEL_DOWN";
    private static final String INTERNAL_ACTION_SHOW_PLAYER_TAB = CLASSNAME + ".INTERNAL.SHOW_PLAYER_TAB";
    private static final String INTERNAL_EXTRA_SUB_TITLE = CLASSNAME + ".INTERNAL.SUB_TITLE";
    private static final String INTERNAL_EXTRA_RADIO_CHANNEL_DISPLAY_NAME =
            CLASSNAME + ".INTERNAL.RADIO_CHANNEL_DISPLAY_NAME";

    /**
     * Task ids tag Fad7 objects so getMessenger can route their replies to fad7Messenger: 200, 201
     * and 202 here, 198 and 199 below. The five values must stay distinct, since handleMessage
     * switches on them.
     */
    private static final int TASK_ID__ASK_USER_TO_RATE_APP = 200;
    private static final int TASK_ID__CONFIRM_USER_TO_EXIT_APP = TASK_ID__ASK_USER_TO_RATE_APP + 1;
    private static final int TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB =
            TASK_ID__CONFIRM_USER_TO_EXIT_APP + 1;
    private static final int TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT = 198;
    private static final int TASK_ID__RADIO_CHANNELS_FRAGMENT = TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT + 1;
    /**
     * msg.what codes that RadioChannelManagerFragment sends under
     * TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT, valued 0, 1 and 2; getItem hands the fragment one
     * Message per code.
     */
    private static final int MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_CREATED = 0;
    private static final int MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_DESTROYED =
            MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_CREATED + 1;
    private static final int MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__RADIO_REGION_CLICKED =
            MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_DESTROYED + 1;

    /**
     * Request code for the CountrySelectorFragment activity, matched in onActivityResult.
     */
    private static final int REQ_CHANGE_COUNTRY = 99;

    /**
     * Side of the navigation drawer, shared by the open check and the close call in onBackPressed
     * so both act on the same drawer.
     */
    private static final int NAVIGATION_VIEW_DRAWER_GRAVITY = Gravity.START;

    private final Go go = App.newGo("MainActivity");

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    private ViewPagerEx pager;
    private FragmentAdapter fragmentAdapter;
    private View progressBarBackgroundServicesStates;

    private AudioManager audioManager;

    /**
     * Binder proxies set in onServiceConnected and set back to null in onServiceDisconnected; they
     * are null while not connected.
     */
    private IWakeLockService radioChannelsUpdaterService, radioChannelPlayerService;

    private boolean startup = true;
    /**
     * Last state each service reported, starting at -1 before any report. onCreateOptionsMenu
     * enables change country and refresh only while the updater state is -1, so both stay enabled
     * before the updater connects.
     */
    private int radioChannelsUpdaterServiceState = -1, radioChannelPlayerServiceState = -1;

    /**
     * Receives replies from every Fad7 whose task id getMessenger maps to it, switching first on
     * the task id and then on msg.what. Any msg.what not listed under a task id is ignored.
     */
    @SuppressLint("HandlerLeak")
    @SuppressWarnings("unused")
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg) {
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                case TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT: {
                    FragmentManager childFragmentManager;
                    // getChildFragmentManager throws IllegalStateException when fad7 cannot supply
                    // one; the exception is passed to go.e and the message is dropped.
                    try {
                        childFragmentManager = fad7.getChildFragmentManager();
                    } catch (IllegalStateException e) {
                        go.e(e);
                        break;
                    }
                    // The back-stack listener is added when the manager fragment reports creation
                    // and removed when it reports destruction, so updateActionBar tracks its
                    // region drill-down only while it exists. Both calls use the same listener
                    // field, which removal needs in order to find the one that was added.
                    if (childFragmentManager != null)
                        switch (msg.what) {
                            case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_CREATED: {
                                childFragmentManager.addOnBackStackChangedListener(
                                        radioChannelManagerFragmentChildFragmentManagerOnBackStackChangedListener);
                                break;
                            }//case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_CREATED

                            case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_DESTROYED: {
                                childFragmentManager.removeOnBackStackChangedListener(
                                        radioChannelManagerFragmentChildFragmentManagerOnBackStackChangedListener);
                                break;
                            }//case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_DESTROYED

                            case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__RADIO_REGION_CLICKED: {
                                // The clicked region's name is kept in the activity intent so
                                // updateActionBar can read it as the subtitle; it is only shown
                                // while the manager fragment's child back stack is non-empty.
                                getIntent().putExtra(INTERNAL_EXTRA_SUB_TITLE,
                                        msg.getData().getCharSequence(RadioChannelManagerFragment.EXTRA_RADIO_REGION_NAME));
                                updateActionBar();
                                break;
                            }//case MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__RADIO_REGION_CLICKED
                        }//switch (msg.what)
                    break;
                }

                case TASK_ID__ASK_USER_TO_RATE_APP: {
                    switch (msg.what) {
                        case -3: {
                            // Recording acceptance here makes onCreate skip the second prompt on
                            // the tenth start.
                            AppSettings.setUserAcceptedToRateApp(getContext(), true);
                            showRatingDialog();
                            break;
                        }//positive button
                    }//switch (msg.what)
                    break;
                }

                case TASK_ID__CONFIRM_USER_TO_EXIT_APP: {
                    switch (msg.what) {
                        case -3: {
                            RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();
                            finish();
                            break;
                        }//positive button
                    }//switch (msg.what)
                    break;
                }

                case TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB: {
                    switch (msg.what) {
                        case -13: {
                            // When the ad is shown, the tab switch is deferred through
                            // addFragmentTasks to a task that relaunches MainActivity as a restart
                            // task on the player tab and finishes this instance; when no ad shows,
                            // the pager changes to the player tab at once.
                            if (showInterstitialAd())
                                addFragmentTasks(new Runnable() {
                                    @Override
                                    public void run() {
                                        new IntentBuilder(getContext())
                                                .setShowTab(PLAYER_FRAGMENT_INDEX)
                                                .makeRestartTask()
                                                .start();
                                        finish();
                                    }
                                });
                            else
                                MainActivity.this.switchPagerToPage(PLAYER_FRAGMENT_INDEX);
                            break;
                        }//operation completed
                    }//switch (msg.what)
                    break;
                }
            }//switch (taskId)
        }//handleMessage
    });

    /**
     * Keeps the subtitle in step with RadioChannelManagerFragment's child back stack: pushing a
     * region shows its stored name and popping back to an empty stack clears it.
     */
    private final FragmentManager.OnBackStackChangedListener radioChannelManagerFragmentChildFragmentManagerOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    updateActionBar();
                }
            };

    /**
     * Handles drawer items. It returns true for every item id, listed or not.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationViewOnNavigationItemSelectedListener =
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action__schedules: {
                            SchedulesFragment.startActivityAsEditor(getContext());
                            break;
                        }// R.id.action__schedules

                        case R.id.action__podcasts: {
                            // Nothing else fetches the podcasts before the first refresh.
                            if (AppSettings.getPodcastsLastUpdate(getContext()) == 0)
                                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
                            new ActivityWithFragments.IntentBuilder(getContext(), DialogWhenLargeActivity.class)
                                    .setHomeAsUp().setFragment(PodcastsFragment.class)
                                    .setTitle(R.string.podcasts).start();
                            break;
                        }// R.id.action__podcasts

                        case R.id.action__audio_effects: {
                            AudioEffectsFragment.startActivity(getContext());
                            break;
                        }// R.id.action__audio_effects

                        case R.id.action__contact_email: {
                            new EmailBuilder(getContext()).addRecipients(getString(R.string.s__support_email))
                                    .setSubject(getString(R.string.app_name)).start();
                            break;
                        }// R.id.action__contact_email

                        // Started for a result so onActivityResult can restart the activity once a
                        // new country is chosen.
                        case R.id.action__change_country: {
                            new ActivityWithFragments.IntentBuilder(getContext(), DialogWhenLargeActivity.class)
                                    .setHomeAsUp().setFragment(CountrySelectorFragment.class)
                                    .setTitle(R.string.text__change_country)
                                    .startForResult(MainActivity.this, REQ_CHANGE_COUNTRY);
                            break;
                        }//R.id.action__change_country

                        // ActivityNotFoundException, thrown when nothing can view the URL, is
                        // passed to go.e and nothing else happens.
                        case R.id.action__privacy_policy: {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, RadioWebService
                                        .ServerFactory.getServer(getContext()).getUrlOfPrivacyPolicies(getContext())));
                            } catch (ActivityNotFoundException e) {
                                go.e(e);
                            }
                            break;
                        }//R.id.action__privacy_policy

                        // Asks the updater to refresh every region from the server on any
                        // available network, then refreshes all podcasts; the updater's state
                        // callbacks then show progress and disable these drawer items.
                        case R.id.action__refresh_database: {
                            RadioChannelsUpdaterService.IntentBuilder
                                    .newAllRegionsUpdater(getContext())
                                    .setAlwaysUpdateFromServer(true)
                                    .setUpdateOnAllAvailableNetworks(true)
                                    .start();
                            PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
                            break;
                        }//R.id.action__refresh_database
                    }//switch (item.getItemId())
                    return true;
                }
            };

    /**
     * On each page change the subtitle is refreshed, a screen view is reported for the channels,
     * favorites or player tab (recent reports none), the position is recorded in the intent and
     * the options menu is rebuilt. getIndexOf maps the position to a logical index first, so
     * reordering tabs does not change which screen is reported.
     */
    private final ViewPager.OnPageChangeListener pagerOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    updateActionBar();

                    switch (fragmentAdapter.getIndexOf(position)) {
                        case CHANNELS_FRAGMENT_INDEX: {
                            GoogleAnalytics.sendScreenView(getContext(), GoogleAnalytics.SCREEN_RADIO_CHANNELS);
                            break;
                        }//case CHANNELS_FRAGMENT_INDEX

                        case FAVORITES_FRAGMENT_INDEX: {
                            GoogleAnalytics.sendScreenView(getContext(), GoogleAnalytics.SCREEN_FAVORITE_RADIO_CHANNELS);
                            break;
                        }//case FAVORITES_FRAGMENT_INDEX

                        case PLAYER_FRAGMENT_INDEX: {
                            GoogleAnalytics.sendScreenView(getContext(), GoogleAnalytics.SCREEN_RADIO_PLAYER);
                            break;
                        }//case PLAYER_FRAGMENT_INDEX
                    }//switch (fragmentAdapter.getIndexOf(position))

                    // The pager position, not the logical index, is saved under this key, matching
                    // the 0 that onCreate stores before any page is selected.
                    getIntent().putExtra(
                            "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", position);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            supportInvalidateOptionsMenu();
                        }
                    });
                }
            };

    /**
     * Mirrors the updater's running state into the UI. The state field is written before the
     * isFinishing check so onCreateOptionsMenu sees it, and all view work is posted with
     * runOnUiThread because this callback may be delivered on a thread other than the main one.
     */
    private final IWakeLockServiceEventListener radioChannelsUpdaterServiceEventListener =
            new IWakeLockServiceEventListener.Stub() {
                @Override
                public void onMessage(Message msg) throws RemoteException {
                }

                @Override
                public void onStateChanged(final int newState) throws RemoteException {
                    radioChannelsUpdaterServiceState = newState;
                    if (!isFinishing())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    supportInvalidateOptionsMenu();

                                    switch (newState) {
                                        // On -2 the progress bar from the layout is shown when the
                                        // layout has one; otherwise a LoadingFragment dialog takes
                                        // its place. On -1 whichever was used goes away, the
                                        // dialog being found again by LoadingFragment.DIALOG_TAG.
                                        case -2: {
                                            if (progressBarBackgroundServicesStates != null)
                                                progressBarBackgroundServicesStates.setVisibility(View.VISIBLE);
                                            else
                                                LoadingFragment.showAsDialog(getSupportFragmentManager(),
                                                        getString(R.string.text__loading_radios),
                                                        RadioChannelsUpdaterService.class);
                                            break;
                                        }//started

                                        case -1: {
                                            if (progressBarBackgroundServicesStates != null)
                                                progressBarBackgroundServicesStates.setVisibility(View.GONE);
                                            else {
                                                Fad7 f = (Fad7) getSupportFragmentManager().findFragmentByTag(
                                                        LoadingFragment.DIALOG_TAG);
                                                if (f != null)
                                                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                                            }
                                            break;
                                        }//stopped
                                    }//switch (newState)
                                } catch (Throwable t) {
                                    // Any failure while updating views or fragments is passed to
                                    // go.e instead of escaping the posted Runnable.
                                    go.e(t);
                                }
                            }
                        });
                }
            };

    /**
     * Follows the player service. When the reported channel differs from the one kept in the
     * intent, the new id is stored and, if the state is -2, a switch to the player tab is posted.
     * The first callback this listener receives also switches there on -2, whether or not the
     * channel changed.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener =
            new IWakeLockServiceEventListener.Stub() {
                // True only until the end of the first onStateChanged call; the finally block
                // clears it even on the early return, and nothing sets it back, so a later
                // reconnect does not count as a first connection.
                private boolean justConnected = true;

                @Override
                public void onStateChanged(final int newState) throws RemoteException {
                    try {
                        if (isFinishing())
                            return;
                        radioChannelPlayerServiceState = newState;

                        // The channel id comes from the service's PLAYER_STATE bundle; a missing
                        // bundle or key gives -1, which skips the id update. Example: the intent
                        // holds 7 and the service reports 9 with state -2, so the intent gets 9
                        // and the player tab is posted; a later report of 9 changes nothing here.
                        Bundle playerState = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
                        final long newChannelId =
                                playerState != null
                                        ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                                        : -1;
                        if (newChannelId != -1) {
                            final long currentChannelId =
                                    getIntent().getLongExtra(INTERNAL_EXTRA_RADIO_CHANNEL_ID, -1);

                            if (newChannelId != currentChannelId) {
                                getIntent().putExtra(INTERNAL_EXTRA_RADIO_CHANNEL_ID, newChannelId);

                                // pager.post queues the switch on the pager's thread, so it runs
                                // after this callback has returned.
                                if (newState == -2) {
                                    pager.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchPagerToPage(PLAYER_FRAGMENT_INDEX);
                                        }
                                    });
                                }
                            }
                        }//if (newChannelId != -1)

                        switch (newState) {
                            case -2: {
                                if (justConnected)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchPagerToPage(PLAYER_FRAGMENT_INDEX);
                                        }
                                    });
                                break;
                            }//started
                        }//switch (newState)
                    } finally {
                        justConnected = false;
                    }
                }

                @Override
                public void onMessage(Message msg) throws RemoteException {
                }
            };

    /**
     * Static entry points for other components: each sends one internal action as a Gi3 broadcast,
     * and onReceiveGi3Broadcast performs the matching step in the activity.
     */
    public static void showInterstitialAd(@NonNull Context context) {
        Gi3.sendBroadcast(context, INTERNAL_ACTION_SHOW_INTERSTITIAL_AD);
    }

    public static void showRatingDialog(@NonNull Context context) {
        Gi3.sendBroadcast(context, INTERNAL_ACTION_SHOW_RATING_DIALOG);
    }

    public static void showPlayerTab(@NonNull Context context) {
        Gi3.sendBroadcast(context, INTERNAL_ACTION_SHOW_PLAYER_TAB);
    }

    public static void reportRadioChannelDown(@NonNull Context context,
                                                          @Nullable CharSequence displayName) {
        Gi3.sendBroadcast(context, new Intent(INTERNAL_ACTION_REPORT_RADIO_CHANNEL_DOWN)
                .putExtra(INTERNAL_EXTRA_RADIO_CHANNEL_DISPLAY_NAME, displayName));
    }

    /**
     * Builds a PendingIntent that restarts the task on MainActivity. With request code 0 and
     * FLAG_UPDATE_CURRENT, repeated calls match the same PendingIntent and refresh its extras
     * instead of creating a new one.
     */
    @NonNull
    public static PendingIntent makeRestartTaskPendingIntent(@NonNull Context context) {
        return new IntentBuilder(context)
                .makeRestartTask()
                .buildPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The builder settings are assigned before super.onCreate, which inflates the layout given
        // here; the views looked up below exist only after that call.
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setLayoutId(R.layout.activity__main);
        super.onCreate(savedInstanceState);
        CommonReceiver.scheduleToUpdateRadioChannels(this);

        // The hardware volume keys adjust the music stream while this activity is in front,
        // including when onKeyDown passes them on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        drawerLayout = Views.findById(this, R.id.drawer);
        navigationView = Views.findById(this, R.id.navigation);
        tabLayout = Views.findById(this, R.id.tab_layout);
        Toolbar toolbar = Views.findById(this, R.id.toolbar);
        pager = Views.findById(this, R.id.pager);
        progressBarBackgroundServicesStates =
                Views.findById(this, R.id.activity__main__progress_bar__background_services_states);

        Themes.applyActionBarTheme(this, toolbar);
        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(navigationViewOnNavigationItemSelectedListener);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.text__open_drawer, R.string.text__close_drawer);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();

        // The adapter must be attached before setupWithViewPager, which takes the tab labels from
        // getPageTitle.
        fragmentAdapter = new FragmentAdapter(this, getSupportFragmentManager());
        pager.setAdapter(fragmentAdapter);
        pager.addOnPageChangeListener(pagerOnPageChangeListener);
        // Seeds the saved tab position with 0, since the page listener writes it only when the
        // page changes.
        getIntent().putExtra(
                "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", 0);
        tabLayout.setupWithViewPager(pager);
        // A requested tab is applied once the adapter is attached; an index that matches no tab
        // leaves the pager on position 0.
        if (getIntent().hasExtra(EXTRA_SHOW_TAB)) {
            int tabIndex = getIntent().getIntExtra(EXTRA_SHOW_TAB, CHANNELS_FRAGMENT_INDEX);
            switchPagerToPage(tabIndex);
        }

        // Both services are bound with this same connection, and onServiceConnected tells them
        // apart by class name. BIND_AUTO_CREATE creates each service if it is not already running.
        for (Class<?> cls : new Class[]{RadioChannelsUpdaterService.class,
                RadioChannelPlayerService.class})
            bindService(new Intent(this, cls), this, BIND_AUTO_CREATE);

        // The start count is incremented before it is read, so the first launch reads 1. The
        // rating prompt appears on the 4th launch and again on the 10th unless its positive button
        // was pressed; any other count shows nothing.
        AppSettings.incrementAppStartCount(this);
        int appStartCount = AppSettings.getAppStartCount(this);
        switch (appStartCount) {
            case 4:
                askUserToRateApp();
                break;
            case 10:
                if (!AppSettings.didUserAcceptToRateApp(this))
                    askUserToRateApp();
                break;
        }

        // The time of use is recorded here and again in onDestroy.
        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);
        if (AppSettings.incrementAppWithNewFeaturesStartCount(this) == 5)
            checkFullFeaturesToShowReminder();

        // TextUtils.isEmpty treats null and "" alike, so a missing country code shows
        // CountryCodeGetterFragment on every start until a code is stored.
        if (TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(this)))
            new CountryCodeGetterFragment().show(getSupportFragmentManager());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The toggle is null only if onCreate has not yet assigned it; otherwise the new
        // configuration is forwarded to it.
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Activation of app events runs only when the SDK flag resource is true and the device
        // runs API 15 (ICE_CREAM_SANDWICH_MR1) or later; onPause uses the same test, so activate
        // and deactivate stay paired.
        if (getResources().getBoolean(R.bool.facebook_sdk__enabled) && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getResources().getBoolean(R.bool.facebook_sdk__enabled) && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            AppEventsLogger.deactivateApp(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        setupCommonOptionMenu(menu);

        // The drawer menu is adjusted here because supportInvalidateOptionsMenu, called on page
        // changes and updater state changes, reruns this method. Change country and refresh are
        // disabled while the updater state is anything other than -1.
        if (navigationView != null) {
            Menu menu_ = navigationView.getMenu();
            for (int id : new int[]{
                    R.id.action__change_country,
                    R.id.action__refresh_database}) {
                MenuItem menuItem = menu_.findItem(id);
                if (menuItem != null)
                    menuItem.setEnabled(radioChannelsUpdaterServiceState == -1);
            }
            // findItem is used without a null check on these two lines, so the drawer menu must
            // contain both items.
            menu_.findItem(R.id.action__audio_effects).setVisible(AppSettings.Features.areAudioEffectsEnabled(this));
            menu_.findItem(R.id.action__schedules).setVisible(AppSettings.Features.areSchedulesEnabled(this));
        }

        // The enable-full-features item is hidden each time the menu is built, yet still receives
        // its coloured title.
        MenuItem miEnableFullFeatures = menu.findItem(R.id.action__enable_full_features);
        miEnableFullFeatures.setVisible(false);
        miEnableFullFeatures.setTitle(buildTitleForMenuItemEnableFullFeatures());

        return true;
    }

    @NonNull
    private CharSequence buildTitleForMenuItemEnableFullFeatures() {
        // A single ForegroundColorSpan covers the whole text, from 0 to its length, with no span
        // flags.
        SpannableString result = new SpannableString(getString(R.string.text__enable_pro_features_for_free));
        result.setSpan(new ForegroundColorSpan(Ru.getColor(this,
                        R.color.activity__main__menu_item__enable_full_features__text_color)),
                0, result.length(), 0);
        return result;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The drawer toggle gets the first look, so the toolbar's drawer icon opens or closes the
        // drawer before the switch below runs.
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }//case android.R.id.home

            case R.id.action__enable_full_features: {
                checkFullFeaturesToShowReminder();
                break;
            }//R.id.action__enable_full_features

            case R.id.action__exit: {
                // When exit popups are enabled and showNativeAdFragmentForLeaving returns true,
                // that replaces the exit confirmation. Otherwise a Fad7 under
                // TASK_ID__CONFIRM_USER_TO_EXIT_APP asks first, and fad7Messenger pauses playback
                // and finishes on its positive button.
                if (AppSettings.Ads.isPopupEnabledForExitMenuItem(this) &&
                        showNativeAdFragmentForLeaving(true))
                    break;

                new Fad7(TASK_ID__CONFIRM_USER_TO_EXIT_APP, this)
                        .setMessage(R.string.s__confirm_exiting_app)
                        .setPositiveButton(android.R.string.yes)
                        .setNegativeButton(android.R.string.no)
                        .show(getSupportFragmentManager());
                break;
            }// R.id.action__exit

            case R.id.action__rate_us: {
                showRatingDialog();
                break;
            }//R.id.action__rate_us

            // Shares a plain-text line with the app title and its listing address through
            // ACTION_SEND; when no app can take it, the exception is passed to go.e.
            case R.id.action__share: {
                try {
                    String msg = String.format("%s: %s",
                            getString(R.string.ptext__s_for_android, getString(R.string.app_name)),
                            "https://play.google.com/store/apps/details?id=com.radiogratis.Albania");
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType(Constants.MIME_TEXT_PLAIN)
                            .putExtra(Intent.EXTRA_TEXT, msg));
                } catch (ActivityNotFoundException e) {
                    go.e(e);
                }
                break;
            }//R.id.action__share

            default: {
                // Items not listed go to handleCommonMenuItemClicks and reach the framework only
                // if that returns false; handled stays true when the common handler took the item.
                if (!handleCommonMenuItemClicks(item.getItemId()))
                    handled = super.onOptionsItemSelected(item);
                break;
            }//default
        }//switch (item.getItemId())

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise any tab but channels returns to channels,
        // and only on the channels tab does the default back handling run, which may leave the
        // activity.
        if (drawerLayout.isDrawerOpen(NAVIGATION_VIEW_DRAWER_GRAVITY))
            drawerLayout.closeDrawer(NAVIGATION_VIEW_DRAWER_GRAVITY);
        else {
            switch (fragmentAdapter.getIndexOf(pager.getCurrentItem())) {
                case CHANNELS_FRAGMENT_INDEX: {
                    super.onBackPressed();
                    break;
                }

                default: {
                    switchPagerToPage(CHANNELS_FRAGMENT_INDEX);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Switches on event.getKeyCode(), the same value as keyCode for a normal key event. On the
        // player tab the volume keys change the music stream without the system volume UI, since
        // FLAG_SHOW_UI is not passed, and are consumed; on other tabs they fall to the default
        // handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (fragmentAdapter.isIndexOf(pager.getCurrentItem(), PLAYER_FRAGMENT_INDEX))
                    getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    handled = super.onKeyDown(keyCode, event);
                break;
            }//KeyEvent.KEYCODE_VOLUME_UP

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (fragmentAdapter.isIndexOf(pager.getCurrentItem(), PLAYER_FRAGMENT_INDEX))
                    getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    handled = super.onKeyDown(keyCode, event);
                break;
            }//KeyEvent.KEYCODE_VOLUME_DOWN

            default:
                handled = super.onKeyDown(keyCode, event);
        }//switch (event.getKeyCode())

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CHANGE_COUNTRY:
                switch (resultCode) {
                    case RESULT_OK: {
                        // A successful country change resets the last region to -1, pauses
                        // playback, relaunches MainActivity with makeRestartTask and finishes this
                        // instance; other result codes change nothing.
                        AppSettings.setUserLastWorkingRadioRegionId(this, -1);
                        RadioChannelPlayerService.IntentBuilder.newPauser(this).start();
                        new IntentBuilder(this).makeRestartTask().start();
                        finish();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds once for both bindings, since they share this connection, connected or not. The
        // listeners are unregistered and the fields cleared first (as on a disconnect), since no
        // disconnect callback comes after an unbind.
        for (Class<?> cls : new Class[]{RadioChannelsUpdaterService.class, RadioChannelPlayerService.class})
            onServiceDisconnected(new ComponentName(this, cls));
        try {
            unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }

        // Saves the last-use time on the way out, pairing with the call in onCreate.
        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);

        super.onDestroy();
    }

    @Override
    protected boolean showInterstitialAd() {
        try {
            // When a fragment found under this tag is a FullFeaturesEnablerFragment, no
            // interstitial is shown and false is returned; a failing lookup is passed to go.e and
            // falls through to the base method.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "513ca9be-cb24-4e62-87fe-99869c27c6d6");
            if (fragment instanceof FullFeaturesEnablerFragment)
                return false;
        } catch (Throwable t) {
            go.e(t);
        }

        return super.showInterstitialAd();
    }

    @Override
    protected void onInterstitialAdClosed() {
        super.onInterstitialAdClosed();
        // The flag is checked and then removed, so it affects only the ad that closes next.
        if (getIntent().getBooleanExtra(INTERNAL_EXTRA_FINISH_ON_INTERSTITIAL_AD_CLOSED, false))
            finish();
        for (String name : new String[]{
                INTERNAL_EXTRA_FINISH_ON_INTERSTITIAL_AD_CLOSED})
            getIntent().removeExtra(name);
    }

    /**
     * Any Throwable from showing RatingFragment is passed to go.e, so callers in menus, broadcasts
     * and Fad7 replies carry on.
     */
    private void showRatingDialog() {
        try {
            new RatingFragment().show(getSupportFragmentManager());
        } catch (Throwable t) {
            go.e(t);
        }
    }

    //**********************************************************************************************
    //BEGIN: ServiceConnection
    //**********************************************************************************************

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Both bindings share this connection, so the class name decides which one connected. If
        // registering the listener throws, a long toast is requested and the activity finishes,
        // since that service's state updates would not arrive.
        String className = name.getClassName();

        if (RadioChannelsUpdaterService.class.getName().equals(className)) {
            radioChannelsUpdaterService = IWakeLockService.Stub.asInterface(service);
            try {
                radioChannelsUpdaterService
                        .registerEventListener(radioChannelsUpdaterServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);

                ToastsService.startToShowLongToast(this,
                        R.string.msg__unknown_error_try_again);
                finish();
            }
        }

        else if (RadioChannelPlayerService.class.getName().equals(className)) {
            radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
            try {
                radioChannelPlayerService
                        .registerEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);

                ToastsService.startToShowLongToast(this,
                        R.string.msg__unknown_error_try_again);
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        String className = name.getClassName();

        // The null check makes this a no-op for a service already disconnected, which lets
        // onDestroy call it for both classes without tracking which are connected. An unregister
        // failure is passed to go.e and the field is still cleared.
        if (RadioChannelsUpdaterService.class.getName().equals(className)) {
            if (radioChannelsUpdaterService != null) {
                try {
                    radioChannelsUpdaterService
                            .unregisterEventListener(radioChannelsUpdaterServiceEventListener);
                } catch (RemoteException e) {
                    go.e(e);
                }
                radioChannelsUpdaterService = null;
            }
        }

        else if (RadioChannelPlayerService.class.getName().equals(className)) {
            if (radioChannelPlayerService != null) {
                try {
                    radioChannelPlayerService
                            .unregisterEventListener(radioChannelPlayerServiceEventListener);
                } catch (RemoteException e) {
                    go.e(e);
                }
                radioChannelPlayerService = null;
            }
        }
    }

    //**********************************************************************************************
    //END: ServiceConnection
    //**********************************************************************************************

    //**********************************************************************************************
    //BEGIN: MessengerProvider
    //**********************************************************************************************

    @Nullable
    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        // Five task ids reply to fad7Messenger; any other id is handed to the base class.
        switch (fad7.getTaskId()) {
            case TASK_ID__CONFIRM_USER_TO_EXIT_APP:
            case TASK_ID__ASK_USER_TO_RATE_APP:
            case TASK_ID__RADIO_CHANNELS_FRAGMENT:
            case TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT:
            case TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB:
                return fad7Messenger;

            default:
                return super.getMessenger(fad7);
        }
    }

    //**********************************************************************************************
    //END: MessengerProvider
    //**********************************************************************************************

    private void checkFullFeaturesToShowReminder() {
    }

    @NonNull
    private AudioManager getAudioManager() {
        // Looks up AUDIO_SERVICE on first use and keeps it for later volume keys.
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    /**
     * Rebuilds the subtitle from current state rather than from the event that triggered it. Only
     * on the channels tab, and only while the RadioChannelManagerFragment's child back stack has
     * an entry, is the stored region name shown; every other case, or an empty name, sets it to
     * null. Example: one region opened (count 1) with its name stored shows the name; going back
     * to count 0 clears it.
     */
    private void updateActionBar() {
        if (pager != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                boolean showSubTitle = false;
                CharSequence subTitle = null;

                switch (fragmentAdapter.getIndexOf(pager.getCurrentItem())) {
                    case CHANNELS_FRAGMENT_INDEX: {
                        if (fragmentManager != null) {
                            List<Fragment> fragments = fragmentManager.getFragments();
                            if (fragments != null)
                                findFragment:
                                        for (Fragment f : fragments)
                                            if (f instanceof RadioChannelManagerFragment) {
                                                FragmentManager childFragmentManager = f.getChildFragmentManager();
                                                // Only the first RadioChannelManagerFragment found
                                                // is checked; the labelled break ends the search
                                                // there.
                                                if (childFragmentManager != null)
                                                    showSubTitle = childFragmentManager.getBackStackEntryCount() > 0;
                                                else
                                                    showSubTitle = false;

                                                if (showSubTitle)
                                                    subTitle = getIntent().getCharSequenceExtra(INTERNAL_EXTRA_SUB_TITLE);

                                                break findFragment;
                                            }//if (f instanceof RadioChannelManagerFragment)
                        }//if (fragmentManager != null)
                        break;
                    }//case CHANNELS_FRAGMENT_INDEX
                }//switch (fragmentAdapter.getIndexOf(pager.getCurrentItem()))

                if (showSubTitle && !TextUtils.isEmpty(subTitle))
                    actionBar.setSubtitle(subTitle);
                else
                    actionBar.setSubtitle(null);
            }
        }
    }

    /**
     * Offers three buttons; fad7Messenger acts only on the positive one (-3), recording acceptance
     * and showing RatingFragment.
     */
    private void askUserToRateApp() {
        new Fad7(TASK_ID__ASK_USER_TO_RATE_APP, this)
                .setMessage(R.string.text__rate_this_app)
                .setPositiveButton(R.string.rate)
                .setNegativeButton(android.R.string.cancel)
                .setNeutralButton(R.string.later)
                .show(getSupportFragmentManager());
    }

    /**
     * Scans pager positions for the first one whose tab carries this logical index and selects it.
     * Example: PLAYER_FRAGMENT_INDEX 3 matches position 3, while -1 matches none and nothing
     * changes. It also does nothing before the pager and adapter exist.
     */
    private void switchPagerToPage(int index) {
        if (pager != null && fragmentAdapter != null) {
            for (int i = 0; i < fragmentAdapter.getCount(); i++)
                if (fragmentAdapter.isIndexOf(i, index)) {
                    pager.setCurrentItem(i);
                    return;
                }
        }
    }

    @Override
    protected IntentFilter shouldUseGi3() {
        // Lists the actions this activity receives as Gi3 broadcasts; an action has an effect only
        // through its branch in onReceiveGi3Broadcast.
        return Gi3.newIntentFilter(null,
                INTERNAL_ACTION_SHOW_INTERSTITIAL_AD,
                INTERNAL_ACTION_REPORT_RADIO_CHANNEL_DOWN,
                INTERNAL_ACTION_SHOW_RATING_DIALOG,
                INTERNAL_ACTION_SHOW_PLAYER_TAB,
                "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED",
                "a9c2069d-fb12-404c-881f-0242d8f5f4df.SHOW_FULL_FEATURES_REMINDER",
                "a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL",
                "a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_PODCAST_EPISODE");
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver,
            @NonNull Intent intent, @Nullable String action, @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        // Dispatches by action after the base class has handled the broadcast.
        if (INTERNAL_ACTION_SHOW_INTERSTITIAL_AD.equals(action))
            showInterstitialAd();

        else if (INTERNAL_ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
            try {
                new Fad7()
                        .setMessage(R.string.msg__channel_not_available)
                        .setPositiveButton(android.R.string.ok)
                        .show(getSupportFragmentManager());
            } catch (Throwable t) {
                go.e(t);
            }
        }

        else if (INTERNAL_ACTION_SHOW_RATING_DIALOG.equals(action))
            showRatingDialog();

        else if (INTERNAL_ACTION_SHOW_PLAYER_TAB.equals(action))
            switchPagerToPage(PLAYER_FRAGMENT_INDEX);

        else if ("a9c2069d-fb12-404c-881f-0242d8f5f4df.SHOW_FULL_FEATURES_REMINDER".equals(action))
            checkFullFeaturesToShowReminder();

        else if ("a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED".equals(action)) {
        }

        else if ("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL".equals(action)) {
            // A missing id extra yields -1.
            final long channelId = intent.getLongExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", -1);

            try {
                // If the requested channel is already the playing one, only the tab changes and
                // playback is not started again. No service or no player state gives -1, which
                // never counts as a match, and any failure falls through to a normal start.
                // Example: 5 playing and 5 requested shows the player tab only; 6 requested stores
                // 6, may start an ad flow, then starts 6.
                Bundle playerState = radioChannelPlayerService != null
                        ? radioChannelPlayerService.getBundleValue("PLAYER_STATE")
                        : null;
                long playingChannelId = playerState != null
                        ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                        : -1;
                if (playingChannelId != -1 && playingChannelId == channelId) {
                    switchPagerToPage(PLAYER_FRAGMENT_INDEX);
                    return;
                }
            } catch (Throwable t) {
                go.e(t);
            }

            // When an ad flow starts, the tab switch is left to that flow. The channel id is
            // stored before the tab switch, so the player fragment built for it picks it up.
            getIntent().putExtra(INTERNAL_EXTRA_RADIO_CHANNEL_ID, channelId);
            if (!checkUserChannelPlayedCountAndShowInterstitialAd())
                switchPagerToPage(PLAYER_FRAGMENT_INDEX);
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId).start();
        }

        else if ("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_PODCAST_EPISODE".equals(action)) {
            // Same flow for a podcast episode, matched on EXTRA_EPISODE_ID; unlike channels, no id
            // is written to the intent before the tab switch.
            final long episodeId = intent.getLongExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", -1);
            try {
                Bundle playerState = radioChannelPlayerService != null
                        ? radioChannelPlayerService.getBundleValue("PLAYER_STATE")
                        : null;
                long playingEpisodeId = playerState != null
                        ? playerState.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1)
                        : -1;
                if (playingEpisodeId != -1 && playingEpisodeId == episodeId) {
                    switchPagerToPage(PLAYER_FRAGMENT_INDEX);
                    return;
                }
            } catch (Throwable t) {
                go.e(t);
            }

            if (!checkUserChannelPlayedCountAndShowInterstitialAd())
                switchPagerToPage(PLAYER_FRAGMENT_INDEX);
            RadioChannelPlayerService.IntentBuilder.newEpisodePlayer(getContext(), episodeId).start();
        }
    }

    /**
     * Decides whether this play request starts an interstitial, returning true when an ad flow has
     * taken over the tab switch so the caller skips its own. Both frequencies must be positive,
     * since they are used as the right-hand side of %.
     */
    private boolean checkUserChannelPlayedCountAndShowInterstitialAd() {
        boolean shouldShowAd;
        // On the player tab each call counts one play tap. An ad qualifies when the count has
        // reached startAt and sits a whole number of frequency steps past it, and then only if
        // showSecondInterstitialAdsOnPlayerScreen succeeds, which && calls only when the count
        // qualifies. Example: startAt 3 and frequency 4 qualify taps 3, 7 and 11.
        if (fragmentAdapter.isIndexOf(pager.getCurrentItem(), PLAYER_FRAGMENT_INDEX)) {
            int playTapCount = AppSettings.incrementPlayerScreenPlayTapCount(this);
            int startAt = AppSettings.Ads.getSecondInterstitialAdStartAt(getContext());
            int frequency = AppSettings.Ads.getSecondInterstitialAdFrequency(getContext());
            shouldShowAd = playTapCount >= startAt && (playTapCount - startAt) % frequency == 0 &&
                    showSecondInterstitialAdsOnPlayerScreen(null);
        } else {
            // Elsewhere the channel-played count is only read, not incremented. The ad needs a
            // loaded interstitial and the same startAt and frequency test on that count, checked
            // in that order.
            int channelPlayedCount = AppSettings.getUserChannelPlayedCount(this);
            int startAt = AppSettings.Ads.getInterstitialStartAt(getContext());
            int frequency = AppSettings.Ads.getInterstitialFrequency(getContext());
            shouldShowAd = isInterstitialAdLoaded() && channelPlayedCount >= startAt &&
                    (channelPlayedCount - startAt) % frequency == 0;
            // When the test passes, a RadioChannelPlayerServiceLoadingFragment is shown under
            // TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB; its operation-completed reply (-13)
            // to fad7Messenger then shows the ad and moves to the player tab.
            if (shouldShowAd)
                RadioChannelPlayerServiceLoadingFragment.newInstance()
                        .addMessengerProviders(this)
                        .setTaskId(TASK_ID__SHOW_INTERSTITIAL_AD_THEN_PLAYER_TAB)
                        .show(getSupportFragmentManager());
        }
        return shouldShowAd;
    }

    /**
     * Supplies the four tabs from a fixed list of FragmentInfo entries: list order gives the pager
     * position, and EXTRA_INDEX in each Bundle gives the logical index that the activity compares.
     */
    private final class FragmentAdapter extends AmateurFragmentStatePagerAdapter {
        /**
         * Filled once in the constructor and not changed afterwards, so getCount returns 4.
         */
        private final List<ActivityWithFragments.FragmentInfo> fragmentInfos = new ArrayList<>();

        public FragmentAdapter(@NonNull Context context, @NonNull FragmentManager fm) {
            super(fm);

            //CHANNELS
            Bundle args = new Bundle();
            args.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.channels);
            args.putInt(BaseFragment.EXTRA_INDEX, CHANNELS_FRAGMENT_INDEX);
            fragmentInfos.add(new ActivityWithFragments.FragmentInfo(RadioChannelManagerFragment.class, args));

            //FAVORITES
            args = new Bundle();
            args.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.favorites);
            args.putInt(BaseFragment.EXTRA_INDEX, FAVORITES_FRAGMENT_INDEX);
            args.putBoolean(RadioChannelsFragment.EXTRA_SHOW_FAVORITES_ONLY, true);
            fragmentInfos.add(new ActivityWithFragments.FragmentInfo(RadioChannelsFragment.class, args));

            //RECENT
            args = new Bundle();
            args.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.recent);
            args.putInt(BaseFragment.EXTRA_INDEX, RECENT_FRAGMENT_INDEX);
            args.putBoolean(RadioChannelsFragment.EXTRA_SHOW_RECENT_PLAYED_ONLY, true);
            fragmentInfos.add(new ActivityWithFragments.FragmentInfo(RadioChannelsFragment.class, args));

            args = new Bundle();
            args.putInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME, R.string.player);
            args.putInt(BaseFragment.EXTRA_INDEX, PLAYER_FRAGMENT_INDEX);
            fragmentInfos.add(new ActivityWithFragments.FragmentInfo(RadioChannelPlayerFragment.class, args));
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on each call and wires it by type: the manager fragment gets
            // its region-click, create and destroy messages under
            // TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT, the favorites and recent lists get
            // TASK_ID__RADIO_CHANNELS_FRAGMENT, and the player fragment receives the channel id
            // held in the activity intent at that moment, or -1 if none.
            Fragment result = fragmentInfos.get(position).newFragment();
            if (result instanceof RadioChannelManagerFragment)
                ((RadioChannelManagerFragment) result)
                        .setOnRadioRegionClickedListener(
                                Message.obtain(null, MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__RADIO_REGION_CLICKED))
                        .setTaskId(TASK_ID__RADIO_CHANNEL_MANAGER_FRAGMENT)
                        .addMessengerProviderAsParentActivity()
                        .setOnCreateListener(Message.obtain(null, MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_CREATED))
                        .setOnDestroyListener(Message.obtain(null, MSG__RADIO_CHANNEL_MANAGER_FRAGMENT__FRAGMENT_DESTROYED));
            else if (result instanceof RadioChannelsFragment)
                ((RadioChannelsFragment) result).setTaskId(TASK_ID__RADIO_CHANNELS_FRAGMENT).addMessengerProviderAsParentActivity();
            else if (result instanceof RadioChannelPlayerFragment)
                result.getArguments().putLong(RadioChannelPlayerFragment.EXTRA_CHANNEL_ID,
                        getIntent().getLongExtra(INTERNAL_EXTRA_RADIO_CHANNEL_ID, -1));
            return result;
        }

        @Override
        public int getCount() {
            return fragmentInfos.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Turns the stored string resource id into the tab label.
            return getString(fragmentInfos.get(position).args.getInt(EXTRA_RES_FRAGMENT_DISPLAY_NAME));
        }

        public boolean isIndexOf(int position, int index) {
            return getIndexOf(position) == index;
        }

        public int getIndexOf(int position) {
            // The -1 default equals NEWS_FRAGMENT_INDEX and PODCASTS_FRAGMENT_INDEX; every entry
            // here sets EXTRA_INDEX, so no position maps to either.
            return fragmentInfos.get(position).args.getInt(BaseFragment.EXTRA_INDEX, -1);
        }
    }//FragmentAdapter
}
