/*
 * Shows radio channels in a grid and lets the user search them, play one or pick one, with the
 * fragment's arguments choosing a mode: favorites only, recently played, search only, or a single
 * region. Two cursor loaders feed the screen. The channels loader builds a raw SQL statement from
 * the arguments and the current search text, and the result goes into the adapter. The region
 * loader reads the region row and starts the region updater when that region has never been
 * updated. In onActivityCreated the fragment binds to RadioChannelPlayerService so the adapter can
 * mark the channel that is playing, and onDestroy unbinds and closes the adapter. A click plays
 * the channel, sends the caller's listener message, or finishes the host activity with the channel
 * URI as the result.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.activities.BaseAdsActivity;
import app.activities.DialogWhenLargeActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.io.IOException;

/**
 * The class is its own LoaderCallbacks and ServiceConnection, so it passes itself to initLoader,
 * restartLoader and bindService. It reads every option from getArguments() each time it needs one,
 * so those options must be in the arguments bundle before the lifecycle methods run.
 */
public final class RadioChannelsFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection {

    /**
     * This number is used to limit recent channels that will be shown to users.
     */
    public static final int MAX_RECENT_CHANNELS = 10;

    //**********************************************************************************************
    // KEY CONSTANTS
    //**********************************************************************************************

    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Returned by getSettingsId. getSettings() uses it to keep this fragment's saved scroll
     * position apart from other fragments' settings.
     */
    private static final String UUID = "db95e8d8-9c52-4da6-8855-d64408e11260";

    /**
     * The scroll listener writes this on every scroll, and onLoadFinished reads it on the first
     * channel load only.
     */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    //*********************************************************************************************
    // PUBLIC CONSTANTS
    //*********************************************************************************************

    private static final String CLASSNAME = RadioChannelsFragment.class.getName();

    /**
     * The key that handleChannelClicked uses for the clicked channel's ID in the data bundle of
     * the listener Message.
     */
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";

    //*********************************************************************************************
    // BRIDGE METHODS
    //*********************************************************************************************

    /**
     * Call this method to simulate back button click, or to finish the fragment gracefully.
     *
     * @param context the context
     */
    public static final void performBackButtonClick(Context context) {
        // Every instance that registers through shouldUseGi3 receives this broadcast, but
        // onReceiveGi3Broadcast acts only when the parent's current tab index is 0 and the
        // fragment is added and resumed.
        Gi3.sendBroadcast(context, new Intent(ACTION_PERFORM_BACK_BUTTON_CLICK));
    }

    /**
     * Even if using local search view in activity action bar with
     * {@link #EXTRA_USE_SEARCH_VIEW_IN_MENU}, users can still launch external search, by using
     * {@link app.R.id#fragment__radio_channels__action__external_search}. This one will show
     * search dialog and return the channel user choose (via {@link #onActivityResult(int, int, Intent)}).
     *
     * @param context           the context
     * @param args              your arguments for this fragment. It's really good to set the flag
     *                          {@link #EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED} to
     *                          {@code true} and the flag {@link #EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED}
     *                          to {@code true}, to make it easier to pick the result in
     *                          {@link #onActivityResult(int, int, Intent)}.
     * @param activityOrFragment this one is optional. If it's not {@code null} and
     *                           {@code requestCode >= 0}, result will be returned into
     *                           {@link #onActivityResult(int, int, Intent)} of that activity or fragment.
     * @param requestCode        the request code that will be returned into
     *                           {@link #onActivityResult(int, int, Intent)}.
     */
    public static void startActivityForExternalSearch(@NonNull Context context, @Nullable Bundle args, @Nullable Object activityOrFragment, int requestCode) {
        // The caller's arguments are copied into a new bundle, so the removals and flags below
        // never change the caller's bundle.
        Bundle fragmentArgs = new Bundle();
        if (args != null) {
            fragmentArgs.putAll(args);
            //~: remove unused arguments.
            for (String key : new String[]{
                    BaseFragment.EXTRA_INDEX,
                    EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER,
                    EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                    EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH,
            }) {
                // The launched search screen must not carry the caller's tab index, listener
                // messages or external-search flag. Its picked channel comes back through the
                // activity result instead.
                fragmentArgs.remove(key);
            }
        }
        //~: set TRUE to use search-only mode.
        fragmentArgs.putBoolean(EXTRA_FOR_SEARCH_ONLY, true);
        //~: set TRUE to use search view.
        fragmentArgs.putBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, true);
        //~: set TRUE to finish the parent activity when an item clicked.
        fragmentArgs.putBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        //~: set TRUE to NOT play the selected channel, since the parent activity will be finished anyway.
        fragmentArgs.putBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        // Hosts a new RadioChannelsFragment in DialogWhenLargeActivity with home-as-up, using the
        // search-only argument set built above.
        ActivityWithFragments.IntentBuilder intentBuilder = new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(RadioChannelsFragment.class, fragmentArgs);

        // A result is requested only for an Activity or a support Fragment with a non-negative
        // request code. For example, the shorter overloads pass null and -1, so they use a plain
        // start() and get no result.
        if ((activityOrFragment instanceof Activity || activityOrFragment instanceof Fragment) && requestCode >= 0) {
            if (activityOrFragment instanceof Activity) {
                intentBuilder.startForResult((Activity) activityOrFragment, requestCode);
            } else if (activityOrFragment instanceof Fragment) {
                intentBuilder.startForResult((Fragment) activityOrFragment, requestCode);
            }
        } else {
            intentBuilder.start();
        }
    }

    /**
     * The same as {@link #startActivityForExternalSearch(android.content.Context, Bundle, Object, int)}
     * {@code (context, args, null, -1)}.
     * <p>Note: set {@link #EXTRA_REGION_ID} to a proper ID value, if you want let users search in a
     * specified region (set it to {@code -1} if not set).</p>
     *
     * @param context the context
     * @param args    your arguments for this fragment.
     */
    public static void startActivityForExternalSearch(@NonNull Context context, @Nullable Bundle args) {
        // The request code -1 together with a null caller always leads to the plain start()
        // branch.
        startActivityForExternalSearch(context, args, null, -1);
    }

    /**
     * The same as {@link #startActivityForExternalSearch(android.content.Context, Bundle)}
     * {@code (context, null)}.
     *
     * @param context the context
     */
    public static void startActivityForExternalSearch(@NonNull Context context) {
        startActivityForExternalSearch(context, null);
    }

    //**********************************************************************************************
    // OPTIONS
    //**********************************************************************************************

    /**
     * Set to {@code true} if this fragment should show favorite radios only.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_FAVORITES_ONLY = CLASSNAME + ".SHOW_FAVORITES_ONLY";

    /**
     * The setters write into getArguments() and return this cast to the caller's inferred type. An
     * arguments bundle must already be set, because getArguments() returns null when none was
     * given.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setShowFavoritesOnly(boolean showFavoritesOnly) {
        getArguments().putBoolean(EXTRA_SHOW_FAVORITES_ONLY, showFavoritesOnly);
        return (T) this;
    }

    /**
     * Set to {@code true} if this fragment is used for searching only.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FOR_SEARCH_ONLY = CLASSNAME + ".FOR_SEARCH_ONLY";

    /**
     * Search-only mode shows "no channels" as the empty text. When the query is empty it also adds
     * the default filter from the string resource to the SQL.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setForSearchOnly(boolean forSearchOnly) {
        getArguments().putBoolean(EXTRA_FOR_SEARCH_ONLY, forSearchOnly);
        return (T) this;
    }

    /**
     * Set the region that this fragment shows its data only.
     * <p>Default is {@code -1l}, which means don't filter by region.</p>
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";

    /**
     * A region ID of -1 adds no region condition to the channel query. The region loader still
     * queries the region item URI built with that same ID.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setRegionId(long value) {
        getArguments().putLong(EXTRA_REGION_ID, value);
        return (T) this;
    }

    /**
     * Set to {@code true} if this fragment should show recent channels only.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = CLASSNAME + ".SHOW_RECENT_PLAYED_ONLY";

    /**
     * In onCreateLoader this mode adds last_played > 0, sorts by last_played descending, then by
     * name ignoring case, and caps the list at MAX_RECENT_CHANNELS rows.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setShowRecentPlayedOnly(boolean showRecentPlayedOnly) {
        getArguments().putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, showRecentPlayedOnly);
        return (T) this;
    }

    /**
     * Set a {@linkplain Message message} that will be called when a radio channel has been clicking.
     * The key {@link #EXTRA_CHANNEL_ID} holds the clicked channel ID. Note that result {@link Message}
     * is a <b>copy</b> of the one that you set to this method.
     *
     * @param msg parcelable {@link Message}.
     */
    public <T extends RadioChannelsFragment> T setOnRadioChannelClickedListener(@Nullable Message msg) {
        // Passing null removes the key, so cloneMessage in handleChannelClicked finds nothing and
        // no message is sent on a click.
        if (msg != null) getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, msg);
        else getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        return (T) this;
    }

    /**
     * The search box's input-method listener sends this message with 1 when the soft input
     * connects and with 0 when it disconnects.
     */
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = CLASSNAME + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /**
     * Set to {@code true} if you want show search view in the menu instead.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    private static final String EXTRA_USE_SEARCH_VIEW_IN_MENU = CLASSNAME + ".USE_SEARCH_VIEW_IN_MENU";

    /**
     * The key stays private. It is set only through setOnRadioChannelClickedListener and read by
     * cloneMessage for each click.
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASSNAME + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    /**
     * When this is true, the search view inside the layout is hidden and the menu's action-view
     * search box is set up instead.
     */
    private boolean isUsingSearchViewInMenu() {
        return getArguments().getBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, false);
    }

    /**
     * Set to {@code true} if this fragment should NOT play the selected radio channel.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED = CLASSNAME + ".DONT_PLAY_CHANNEL_ON_CLICKED";

    /**
     * Inverts the "don't play" flag, so by default a click broadcasts the play request.
     */
    private boolean shouldPlayChannelOnClicked() {
        return !getArguments().getBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }

    /**
     * startActivityForExternalSearch strips this key from the arguments it gives the external
     * search screen.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = CLASSNAME + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";

    /**
     * Set to {@code true} if this fragment should finish its parent activity when an item clicked.
     * <p>Default is {@code false}.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED = CLASSNAME + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";

    /**
     * When true, handleChannelClicked ends the host with RESULT_OK and the channel's item URI as
     * the result data.
     */
    private boolean isFinishingParentActivityOnItemClicked() {
        return getArguments().getBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }

    //**********************************************************************************************
    // PRIVATE VARIABLES
    //**********************************************************************************************

    private final Go go = App.newGo("RadioChannelsFragment");

    /**
     * The loader IDs are made per instance. onCreateLoader, onLoadFinished and onLoaderReset tell
     * the two loaders apart by comparing against these values, so the two must differ.
     */
    private final int idLoaderChannels = Ids.newUid();
    private final int idLoaderRegion = Ids.newUid();

    /**
     * The same action is sent by performBackButtonClick and matched by the filter from
     * shouldUseGi3.
     */
    private static final String ACTION_PERFORM_BACK_BUTTON_CLICK = CLASSNAME + ".PERFORM_BACK_BUTTON_CLICK";

    /**
     * This is the search view from the layout. The menu's search view is a separate local object,
     * but both share the same listeners and searchQuery.
     */
    private SearchViewEx searchView;

    /**
     * changeRegionCursor owns this cursor and closes the old one whenever the loader hands over a
     * different one.
     */
    private Cursor regionCursor;
    private RadioChannelsAdapter radioChannelsAdapter;

    /**
     * We need sync with {@link RadioChannelPlayerService} to get playing channel ID.
     */
    private IWakeLockService radioChannelPlayerService;
    /**
     * The service may call this listener off the main thread. For that reason it posts the adapter
     * update to the RecyclerView, and each state change or message triggers a fresh read of the
     * player state.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onStateChanged(int newState) throws RemoteException {
            updatePlayingChannelId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingChannelId();
        }

        // Returns early before the adapter or the RecyclerView exist. A missing "PLAYER_STATE"
        // bundle, or one without a channel ID, gives -1 to the adapter.
        private void updatePlayingChannelId() throws RemoteException {
            if (radioChannelsAdapter == null) return;
            final RecyclerView recyclerView = getRecyclerView();
            if (recyclerView == null) return;

            long newChannelId = -1;

            Bundle playerState = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
            if (playerState != null)
                newChannelId = playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1);

            // The anonymous Runnable needs a final copy of the computed channel ID.
            final long finalChannelId = newChannelId;
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    radioChannelsAdapter.setPlayingChannelId(finalChannelId);
                }
            });
        }
    };

    /**
     * Keeps the keyboard down while the list moves, and records the scroll position for the next
     * time the fragment is created.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change in scroll state, including the start of a drag, hides the soft input.
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast holds because newLayoutManager returns a GridLayoutManager, which extends
            // LinearLayoutManager. When no item is fully visible the stored value is NO_POSITION,
            // and onLoadFinished ignores that value.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    };

    /**
     * Hides the ads while the keyboard is up and shows them again when it goes away, then tells
     * the optional listener by message.
     */
    private final SearchViewSearchAutoCompleteEx.EventListener searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {

        @Override
        public void onInputMethodServiceConnect() {
            FragmentActivity activity = getActivity();
            // Only a BaseAdsActivity host has a banner container to hide.
            if (activity instanceof BaseAdsActivity) ((BaseAdsActivity) activity).showBannerAdContainer(false);

            //region Hide ads container when showing favorites or recent channels only
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                View view = getView();
                if (view != null) {
                    View adViewContainer = view.findViewById(R.id.fragment__ads);
                    if (adViewContainer != null) adViewContainer.setVisibility(View.GONE);
                }
            }
            //endregion Hide ads container when showing favorites or recent channels only

            //~: inform listener about the event.
            try {
                // Any failure while sending is logged, so a bad listener message cannot break the
                // keyboard handling.
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable e) {
                go.e(e);
            }
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseAdsActivity) ((BaseAdsActivity) activity).showBannerAdContainer(true);

            //region Show ads container when showing favorites or recent channels only
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                View view = getView();
                if (view != null) {
                    View adViewContainer = view.findViewById(R.id.fragment__ads);
                    if (adViewContainer != null) adViewContainer.setVisibility(View.VISIBLE);
                }
            }
            //endregion Show ads container when showing favorites or recent channels only

            //~: inform listener about the event.
            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable e) {
                go.e(e);
            }
        }
    };

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing and collapsing.
     * The listener only adds hiding the keyboard.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener() {

        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            return false;
        }
    };

    /**
     * onCreateLoader reads this value. Null or empty means no search condition and no LIKE clause.
     */
    @Nullable
    private String searchQuery;
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The loader restarts only when the trimmed query differs from the current one. For
            // example, submitting "rock" after typing "rock" causes no reload.
            if (!TextUtils.isEmpty(query)) query = query.trim();
            if (!TextUtils.equals(searchQuery, query)) {
                searchQuery = query;
                getLoaderManager().restartLoader(idLoaderChannels, null, RadioChannelsFragment.this);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every text change restarts the channels loader, so the list filters as the user
            // types.
            searchQuery = newText != null ? newText.trim() : null;
            getLoaderManager().restartLoader(idLoaderChannels, null, RadioChannelsFragment.this);
            return true;
        }
    };

    /**
     * Sends item clicks from the adapter to handleChannelClicked.
     */
    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener = new RadioChannelsAdapter.EventListener() {

        @Override
        public void onItemClick(long channelId) {
            handleChannelClicked(channelId);
        }
    };

    //*********************************************************************************************
    // LIFECYCLE METHODS
    //*********************************************************************************************

    @Override
    protected Object getSettingsId() {
        return UUID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_channels;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from a resource, and onActivityCreated passes that same count to
        // the adapter.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is called before super.onCreate so the host asks this fragment for
        // menu items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // The layout must contain a SearchViewEx with the ID search. Its visibility depends on
        // both the menu-search flag and the enabled resource.
        searchView = Views.findById(contentView, R.id.search);
        searchView.setVisibility(!isUsingSearchViewInMenu() && getResources().getBoolean(R.bool.fragment__radio_channels__search_view__enabled) ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        // This sets the first state before any data arrives. onActivityCreated sets the state
        // again using the search-only flag too.
        if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)) setEmptyText(R.string.msg__no_favorite_radios);
        else if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) setEmptyText(R.string.text__no_channels);
        else showProgressBarWithText(R.string.text__loading_radios);

        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Only the fragment the user can see adds menu items, so hidden pages of a pager add none.
        if (getUserVisibleHint()) {
            //~: check parent activity's current tab index.
            FragmentActivity activity = getActivity();
            // A tab index of -1 means there is no host activity or the extra is absent. The menu
            // is added then, or when the index equals this fragment's EXTRA_INDEX. For example, a
            // current tab of 2 inflates the menu in the fragment with index 2 and skips it in the
            // fragment with index 1.
            final int parentActivityCurrentTabIndex = activity != null ? activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;
            final int selfTabIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);

            if (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfTabIndex) {
                menuInflater.inflate(R.menu.fragment__radio_channels, menu);

                //~ menu item will be shown when using local search view.
                MenuItem menuItemSearch = menu.findItem(R.id.fragment__radio_channels__action__search);
                // Inside this branch the tab test is already true, so visibility here depends only
                // on the menu-search flag.
                menuItemSearch.setVisible(isUsingSearchViewInMenu() && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfTabIndex));

                if (isUsingSearchViewInMenu()) {
                    // The search menu item's action view must be a SearchViewEx for this cast to
                    // work.
                    final SearchViewEx menuSearchView = (SearchViewEx) MenuItemCompat.getActionView(menuItemSearch);
                    menuSearchView.setIconifiedByDefault(false);
                    menuSearchView.setSubmitButtonEnabled(false);
                    menuSearchView.setOnQueryTextListener(searchViewOnQueryTextListener);
                    menuSearchView.setOnCloseListener(searchViewOnCloseListener);
                    menuSearchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);
                    menuSearchView.getSearchViewSearchAutoCompleteEx().setTextColor(getResources().getColor(R.color.action_bar__text));
                    // Focus and the keyboard are requested in a posted Runnable so they run after
                    // the action view is attached and laid out.
                    menuSearchView.post(new Runnable() {

                        @Override
                        public void run() {
                            menuSearchView.requestFocus();
                            Views.showSoftInput(getContext(), menuSearchView.getSearchViewSearchAutoCompleteEx());
                        }
                    });
                }

                //~: menu item will be shown when user wants external search.
                MenuItem menuItemExternalSearch = menu.findItem(R.id.fragment__radio_channels__action__external_search);

                //~: visible if not using search view in menu, and this option is enabled in resources.
                menuItemExternalSearch.setVisible(!isUsingSearchViewInMenu() && getResources().getBoolean(R.bool.fragment__radio_channels__search_menu_item__enabled)
                        && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfTabIndex));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Passes this fragment's own arguments and REQ__PICK_RADIO_CHANNEL_TO_PLAY, so the
            // picked channel comes back to onActivityResult below.
            case R.id.fragment__radio_channels__action__external_search:
                //~: launch the radio channel picker.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), getArguments(), this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses BIND_AUTO_CREATE with this fragment as the connection. onServiceConnected then
        // registers the player listener, and onDestroy unbinds.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);

        // The adapter must exist before the loaders start, because onLoadFinished and the player
        // listener both use it.
        radioChannelsAdapter = new RadioChannelsAdapter(getActivity(), !showFavoritesOnly, getResources().getInteger(R.integer.fragment__radio_channels__columns));
        radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
        // Only the recent list gets the long-click menu handler.
        if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            radioChannelsAdapter.setItemLongClickMenuHandler(new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(getContext()));

        setAdapter(radioChannelsAdapter);

        // Search-only and favorites modes show an empty text. Other modes show the loading
        // indicator until the channels load.
        if (forSearchOnly) setEmptyText(R.string.text__no_channels);
        else if (showFavoritesOnly) setEmptyText(R.string.msg__no_favorite_radios);
        else showProgressBarWithText(R.string.text__loading_radios);

        // initLoader reuses an existing loader after recreation. For this reason onCreateLoader
        // does not run again, and the last cursor is delivered once more.
        getLoaderManager().initLoader(idLoaderChannels, null, this);
        getLoaderManager().initLoader(idLoaderRegion, null, this);

        // The AdsFragment is added only on first creation, in favorites or recent mode, when the
        // layout has the container. After recreation the child fragment manager restores it
        // itself.
        if (savedInstanceState == null
                && (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
                && getView().findViewById(R.id.fragment__ads) != null)
            getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, new AdsFragment()).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        //~: send broadcast to play radio channel.
                        Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered only when the service has connected; the binding is
        // released whether it connected or not.
        if (radioChannelPlayerService != null) {
            // Unregistering first stops the service calling back into a fragment that is being
            // torn down.
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (Throwable e) {
                go.e(e);
            }
        }
        try {
            // unbindService throws when the connection is not bound, so the error is logged
            // instead of stopping onDestroy.
            getContext().unbindService(this);
        } catch (Throwable e) {
            go.e(e);
        }

        // The adapter drops its cursor and then is closed, and only after that does the superclass
        // finish destroying.
        radioChannelsAdapter.changeCursor(null);
        try {
            radioChannelsAdapter.close();
        } catch (IOException e) {
            go.e(e);
        }
        super.onDestroy();
    }

    //**********************************************************************************************
    // LOADERCALLBACKS IMPLEMENTATION
    //**********************************************************************************************

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The region loader reads a single region row by its item URI. With no region argument the
        // ID is -1.
        if (id == idLoaderRegion) {
            return new CursorLoader(getContext(), SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class,
                    getArguments().getLong(EXTRA_REGION_ID, -1L)), null, null,
                    null, null);
        }

        if (id == idLoaderChannels) {
            // Each creation or restart of the channels loader shows the loading indicator, and
            // onLoadFinished hides it again.
            showProgressBarWithText(R.string.text__loading_radios);

            final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
            final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);

            final boolean isSearching = !TextUtils.isEmpty(searchQuery);
            // Clearing the query hides the keyboard from the inline search view.
            if (!isSearching && searchView != null) Views.hideSoftInput(getContext(), searchView);

            // Selects all channel columns plus the region's display name under an alias. Because
            // of the inner join, channels with no matching region row are left out. "1=1" lets
            // every later filter start with AND.
            StringBuilder sql = new StringBuilder(Strings.join("SELECT", "radio_channels.*", ',', "regions.display_name", "AS",
                    "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                    "FROM", "radio_channels",
                    "INNER", "JOIN", "regions",
                    "ON", "radio_channels.region_id", '=', "regions._id",
                    "WHERE", "1=1")); // do this to simplify other conditions.

            // With no query, search-only mode adds the filter stored in the string resource.
            if (forSearchOnly && !isSearching)
                sql.append(Strings.join(' ', "AND", getString(R.string.fragment__radio_channels__for_search_only__no_query__default_filter)));

            if (showFavoritesOnly) {
                sql.append(Strings.join(' ',
                        "AND", "radio_channels.favorite", '=', 1));
            }

            // sqlEscapeString wraps the query in single quotes and doubles any quote inside it.
            // The percent signs go just inside those quotes, so rock becomes 'rock' and then
            // '%rock%', which matches the text anywhere in display_name.
            if (isSearching) {
                StringBuilder likePattern = new StringBuilder(DatabaseUtils.sqlEscapeString(searchQuery));

                // Wrap by wildcards, inside the quotes.
                if (likePattern.length() >= 2) {
                    likePattern.insert(1, '%');
                    likePattern.insert(likePattern.length() - 1, '%');
                }

                sql.append(Strings.join(' ',
                        "AND",
                        "radio_channels.display_name",
                        "LIKE", likePattern));
            }

            // A region condition is added only when a region ID other than -1 was given.
            long regionId = getArguments().getLong(EXTRA_REGION_ID, -1);
            if (regionId != -1l) {
                sql.append(Strings.join(' ',
                        "AND",
                        "radio_channels.region_id",
                        '=', regionId));
            }

            // This block must come last because it appends ORDER BY and LIMIT, which have to
            // follow all the WHERE conditions.
            if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false)) {
                sql.append(Strings.join(' ',
                        "AND",
                        "radio_channels.last_played", '>', 0L,
                        "ORDER", "BY", "radio_channels.last_played", "DESC",
                        ',',
                        "radio_channels.display_name", "COLLATE", "NOCASE",
                        "LIMIT", MAX_RECENT_CHANNELS));
            }

            // The whole statement travels in the selection argument. The channels content URI
            // carries a use_raw_sql query parameter set to SimpleContract.TRUE_AS_STRING.
            return new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class).buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                    .build(),
                    null, sql.toString(), null, null);
        }

        // Any ID that matches neither loader gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();
        if (loaderId == idLoaderRegion) {
            changeRegionCursor(data);
        } else if (loaderId == idLoaderChannels) {
            //~: restore the last scroll position only on the first load.
            final boolean hasOldCursor = radioChannelsAdapter.getCursor() != null;
            radioChannelsAdapter.changeCursor(data);
            if (!hasOldCursor) {
                int lastCompletelyVisibleItemPosition = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, RecyclerView.NO_POSITION);
                if (lastCompletelyVisibleItemPosition > 0 && radioChannelsAdapter.getItemCount() > lastCompletelyVisibleItemPosition)
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
            }
            // In plain browse mode an empty list keeps the loading indicator showing. The
            // search-only, favorites and recent modes always hide it, which shows their empty
            // text.
            if (!getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY) && !getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                    && !getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY) && radioChannelsAdapter.getItemCount() <= 0) {
                showProgressBarWithText(R.string.text__loading_radios);
            } else hideProgressBar();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int loaderId = loader.getId();
        // On reset the region cursor is closed, and the adapter and the indicator are cleared, so
        // no cursor that the loader is releasing stays in use.
        if (loaderId == idLoaderRegion) {
            changeRegionCursor(null);
        } else if (loaderId == idLoaderChannels) {
            radioChannelsAdapter.changeCursor(null);
            hideProgressBar();
        }
    }

    /**
     * Owns the region cursor and closes the previous one on every swap, including a reset to null,
     * but not when the loader hands the same one again (on restart).
     */
    private void changeRegionCursor(@Nullable Cursor cursor) {
        if (regionCursor != null && regionCursor != cursor) regionCursor.close();

        regionCursor = cursor;
        if (cursor != null) {
            // An empty region cursor means no region row, so no updater is started.
            if (!cursor.moveToFirst()) return;

            // A last_update of zero or below means the region was never updated. In that case the
            // updater service is started for the same region ID the loader used.
            if (cursor.getLong(cursor.getColumnIndex("last_update")) <= 0l)
                RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(getContext(),
                        getArguments().getLong(EXTRA_REGION_ID, -1l))
                        .start();
        }
    }

    //**********************************************************************************************
    // SERVICECONNECTION IMPLEMENTATION
    //**********************************************************************************************

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Turns the binder into the AIDL interface that the player listener reads "PLAYER_STATE"
        // from.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            // A failed registration is only logged, so the adapter then shows no playing channel.
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes onDestroy skip unregistering on a dead connection. Unbinding
        // still happens.
        radioChannelPlayerService = null;
    }

    /**
     * The keyboard is hidden, then the play request is broadcast, then the listener message is
     * sent, and last the activity is finished. This order lets the play broadcast and the message
     * go out before the host finishes.
     */
    private void handleChannelClicked(long channelId) {
        if (searchView != null) Views.hideSoftInput(getContext(), searchView);

        //~: play selected channel.
        if (shouldPlayChannelOnClicked())
            Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));

        //~: send message.
        Message msgResult = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        // cloneMessage returns null when no listener message was set, so nothing is sent. The copy
        // gets the channel ID under EXTRA_CHANNEL_ID.
        if (msgResult != null) {
            Bundle data = new Bundle();
            data.putLong(EXTRA_CHANNEL_ID, channelId);
            msgResult.setData(data);
            sendMsg(msgResult);
        }

        //~: finish the parent activity if needed.
        if (isFinishingParentActivityOnItemClicked())
            finishActivity(Activity.RESULT_OK, new Intent(null,
                    SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, channelId)));
    }

    //**********************************************************************************************
    // GI3 IMPLEMENTATION
    //**********************************************************************************************

    @Override
    protected IntentFilter shouldUseGi3() {
        // This filter subscribes the fragment to the back-button broadcast sent by
        // performBackButtonClick.
        return new IntentFilter(ACTION_PERFORM_BACK_BUTTON_CLICK);
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent, @Nullable String action, @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        //~: check parent activity's current tab index.
        FragmentActivity activity = getActivity();
        final int parentActivityCurrentTabIndex = activity != null ? activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;

        // The back press happens only when the parent's current tab index is exactly 0 and the
        // fragment is added, attached, not being removed and resumed. An index of -1 or 1 ignores
        // the broadcast.
        if (ACTION_PERFORM_BACK_BUTTON_CLICK.equals(action)
                && parentActivityCurrentTabIndex == 0
                && isAdded() && !isDetached() && !isRemoving() && isResumed()
                && activity != null)
            activity.onBackPressed();
    }
}
