/*
 * Lists radio regions from a content provider in a grid, mixing in ad cells when enabled, and,
 * when a resource flag allows it, swaps the list for a channel search driven by the search view.
 * updateLoaders picks which of two cursor loaders to run and installs a fresh adapter.
 * onCreateLoader builds the query, and onLoadFinished hands the cursor to that adapter, restores
 * the saved scroll position and sets the empty or progress text. The fragment binds to the channel
 * updater service in onActivityCreated and unbinds in onDestroy; the service's state changes feed
 * updateEmptyText, and an empty region list starts an update when a network is available. Region
 * clicks, including the automatic one for the last chosen region, leave as a cloned Message taken
 * from the fragment arguments, while keyboard show and hide events hide or show all ads.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.CardView;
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
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.BaseAdsActivity;
import app.activities.MainActivity;
import app.adapters.AdViewCache;
import app.adapters.AdViewHolder;
import app.adapters.RadioChannelsAdapter;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.res.Ids;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.SQLite;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows offline radio regions. User may select a region to explore
 * channels.
 */
public final class RadioRegionsFragment extends RecyclerViewFragment implements //
        LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection {

    /**
     * Request code for the external search activity; onActivityResult matches it before
     * broadcasting the picked channel.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Returned by getSettingsId, so it keys the settings that hold the saved scroll position.
     */
    private static final String UUID = "401ae6c4-31a3-4271-a410-06b945cdcf5c";

    private static final String CLASSNAME = RadioRegionsFragment.class.getName();
    /**
     * Argument flag read and then cleared by isStartup; when absent it counts as true.
     */
    @Param(dataTypes = boolean.class,
            type = Param.Type.IN_OUT)
    private static final String INTERNAL_EXTRA_STARTUP = CLASSNAME + ".INTERNAL.STARTUP";
    /**
     * Bundle key carrying the search text from updateLoaders into onCreateLoader.
     */
    @Param(dataTypes = String.class,
            type = Param.Type.IN_OUT)
    private static final String INTERNAL_EXTRA_QUERY = CLASSNAME + ".INTERNAL.QUERY";
    /**
     * Keys in the data Bundle that notifyOnRegionClicked attaches to the outgoing Message.
     */
    @Param(dataTypes = long.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";
    /**
     * Argument key of a Message that the keyboard listener passes to sendMsg, with 1 when the
     * input method connects and 0 when it disconnects.
     */
    @Param(dataTypes = Message.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = CLASSNAME +
            ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";
    /**
     * Carries the display name exactly as read from the cursor, not the upper-cased form shown on
     * the card.
     */
    @Param(dataTypes = CharSequence.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_REGION_NAME = CLASSNAME + ".REGION_NAME";

    private static final String COLUMN_COUNT = "COUNT";

    /**
     * Argument key under which setOnRegionClickedListener stores the Message that
     * notifyOnRegionClicked later clones.
     */
    private static final String EXTRA_ON_REGION_CLICK_LISTENER = CLASSNAME + ".ON_REGION_CLICK_LISTENER";

    /**
     * Settings key for the first completely visible item position; it is written on every scroll
     * and read only on the first load into a fresh adapter.
     */
    @Param(dataTypes = int.class,
            type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    /**
     * Stores the listener in the fragment arguments, so arguments must already be set; null
     * removes any stored listener. Returns this, cast to the caller's type, for chaining.
     */
    public <T extends RadioRegionsFragment> T setOnRegionClickedListener(@Nullable Message listener) {
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, listener);
        else //noinspection ConstantConditions
            getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);
        return (T) this;
    }

    /**
     * Static, so the alternation between app-install and content native ads runs across every
     * adapter and fragment instance in the process: odd counts request app-install ads, even
     * counts request content ads.
     */
    private static final AtomicInteger AD_LOADER_COUNTER = new AtomicInteger();

    @Override
    protected Object getSettingsId() {
        return UUID;
    }

    private final Go go = App.newGo("RadioRegionsFragment");
    /**
     * Loader ids come from Ids.newUid per instance; onLoadFinished and onLoaderReset compare
     * against them to tell the two loaders apart.
     */
    private final int idLoaderRegions = Ids.newUid();
    private final int idLoaderChannelSearch = Ids.newUid();
    /**
     * Created with the looper of the thread that constructs the fragment; the service listener
     * posts to it so its UI work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last state reported by the updater service; the start value -1 selects the loading or
     * no-network text in updateEmptyText, and -2 selects the downloading text.
     */
    private int radioChannelsUpdaterServiceState = -1;
    private RadioRegionsAdapter radioRegionsAdapter;
    private RadioChannelsAdapter radioChannelsAdapter;
    private SearchViewEx searchView;
    private IWakeLockService radioChannelsUpdaterService;

    /**
     * Hides the keyboard whenever scrolling starts or stops, and saves the position to settings on
     * each scroll.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast holds because newLayoutManager returns a GridLayoutManager, which extends
            // LinearLayoutManager. Example: with the fourth item at the top and fully shown, 3 is
            // saved.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    };

    /**
     * Registered with the updater service in onServiceConnected and unregistered in onDestroy.
     */
    private final IWakeLockServiceEventListener radioChannelsUpdaterServiceEventListener = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onStateChanged(int newState) throws RemoteException {
            // The state is stored at once on the calling thread; only the UI update is posted.
            radioChannelsUpdaterServiceState = newState;
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // While a loader runs, its own progress text is shown and must not be
                        // replaced by the service state; onLoadFinished calls updateEmptyText
                        // itself when the region cursor is empty.
                        if (getLoaderManager().hasRunningLoaders())
                            return;
                        updateEmptyText();
                    } catch (Throwable t) {
                        go.e(t);
                    }
                }
            });
        }

        // Messages from the service are ignored; only state changes are used here.
        @Override
        public void onMessage(Message msg) throws RemoteException {
        }

    };

    /**
     * Hides every ad while the keyboard is up and shows them again when it goes: the activity's
     * banner container, the fragment's own ad view and the inline ad cells of both adapters.
     */
    private final SearchViewSearchAutoCompleteEx.EventListener //
    searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {

        @Override
        public void onInputMethodServiceConnect() {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseAdsActivity)
                ((BaseAdsActivity) activity).showBannerAdContainer(false);
            View view;
            if ((view = getView()) != null) {
                view = view.findViewById(R.id.fragment__ads);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
            // Failures around the listener Message are caught so the adapter ad changes below
            // still run.
            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable t) {
                go.e(t);
            }

            // Either adapter may be null, depending on which loader updateLoaders last started.
            if (radioRegionsAdapter != null)
                radioRegionsAdapter.setAdsVisible(false);
            if (radioChannelsAdapter != null)
                radioChannelsAdapter.setAdsVisible(false);
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseAdsActivity)
                ((BaseAdsActivity) activity).showBannerAdContainer(true);
            View view;
            if ((view = getView()) != null) {
                view = view.findViewById(R.id.fragment__ads);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable t) {
                go.e(t);
            }

            if (radioRegionsAdapter != null)
                radioRegionsAdapter.setAdsVisible(true);
            if (radioChannelsAdapter != null)
                radioChannelsAdapter.setAdsVisible(true);
        }

    };

    /**
     * Returning false lets SearchView carry on with its default close handling after the keyboard
     * is hidden.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            return false;
        }
    };

    /**
     * Both submit and every text change restart the loaders, so the list follows the query as it
     * is typed; returning true marks the event handled.
     */
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            updateLoaders();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            updateLoaders();
            return true;
        }
    };

    /**
     * For a channel picked from search results: starts playback of that channel, clears the query
     * and opens the player tab of MainActivity in a restarted task.
     */
    private final RadioChannelsAdapter.EventListener //
    radioChannelsAdapterEventListener = new RadioChannelsAdapter.EventListener() {
        @Override
        public void onItemClick(long channelId) {
            RadioChannelPlayerService.IntentBuilder
                    .newChannelPlayer(
                            getContext(),
                            channelId
                    )
                    .start();
            // Posted so the query is cleared after the click returns; submitting the empty query
            // runs updateLoaders, which switches back to the region list.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(null, true);
                }
            });
            new MainActivity.IntentBuilder(getContext())
                    .setShowTab(MainActivity.PLAYER_FRAGMENT_INDEX)
                    .makeRestartTask()
                    .start();
        }
    };

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_regions;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from the same integer resource that updateLoaders passes to each
        // new adapter.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests onCreateOptionsMenu calls for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The base progress bar is hidden at once; each loader shows its own loading text when it
        // starts.
        super.hideProgressBar();

        // The search view is shown or hidden by a resource flag, and its listeners are attached
        // either way.
        searchView = Views.findById(contentView, R.id.search);
        searchView
                .setVisibility(getResources().getBoolean(R.bool.fragment__radio_regions__search_view__enabled) ?
                        View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        // The view is new, so the list starts without an adapter and any old adapters are
        // released, with their cursors dropped and their references cleared. onActivityCreated
        // then calls updateLoaders, which builds fresh adapters.
        setAdapter(null);
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        if (radioChannelsAdapter != null) {
            radioChannelsAdapter.changeCursor(null);
            radioChannelsAdapter.setEventListener(null);
            radioChannelsAdapter = null;
        }
        if (radioRegionsAdapter != null) {
            radioRegionsAdapter.changeCursor(null);
            radioRegionsAdapter = null;
        }

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is built only when this fragment is the visible one and, inside a tabbed
        // parent, only when the parent's current tab index equals this fragment's EXTRA_INDEX
        // argument. A parent index below zero means there is no tab info, and the menu is built.
        if (getUserVisibleHint()) {
            FragmentActivity activity = getActivity();
            int parentActivityCurrentTabIndex =
                    activity != null
                            ? activity.getIntent().getIntExtra(
                                    "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                            : -1;
            int selfIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);
            if (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex) {
                inflater.inflate(R.menu.fragment__radio_regions, menu);
                // The external search item also needs its resource flag to be enabled.
                menu.findItem(R.id.fragment__radio_regions__action__external_search)
                        .setVisible(
                                getResources()
                                        .getBoolean(R.bool.fragment__radio_regions__search_menu_item__enabled)
                                        &&
                                        (parentActivityCurrentTabIndex < 0 ||
                                                parentActivityCurrentTabIndex == selfIndex)
                        );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.fragment__radio_regions__action__external_search:
                // The picked channel comes back to onActivityResult under
                // REQ__PICK_RADIO_CHANNEL_TO_PLAY.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding lets this fragment receive the updater's state changes. The binding is released
        // in onDestroy().
        getContext().bindService(
                new Intent(getContext(), RadioChannelsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        // Starts the first load with the current query, so an empty search view shows the region
        // list.
        updateLoaders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The channel id is the last path segment of the returned URI, parsed by
                        // ContentUris.parseId; other result codes are ignored.
                        Gi3.sendBroadcast(getContext(), //
                                new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                        .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                ContentUris.parseId(data.getData()))
                        );
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding runs whether the service connected or not, and if unregistering throws.
        if (radioChannelsUpdaterService != null) {
            try {
                // The listener is unregistered before unbinding so the service stops calling into
                // this fragment.
                radioChannelsUpdaterService.unregisterEventListener(radioChannelsUpdaterServiceEventListener);
            } catch (Throwable t) {
                go.e(t);
            }
        }
        try {
            getContext().unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // The query text comes from the args Bundle built in updateLoaders; empty text gives no
        // LIKE pattern, which for regions means no selection at all.
        String queryText = Strings.toString(args.getString(INTERNAL_EXTRA_QUERY), true);
        StringBuilder likePattern = TextUtils.isEmpty(queryText) ? null : new StringBuilder(SQLite.escape(queryText));
        // Puts wildcards just inside the first and the last characters of the escaped text.
        if (likePattern != null && likePattern.length() >= 2) {
            // Example: an escaped text of five characters ABCDE becomes A%BCD%E. The first insert
            // shifts the rest right, so length() - 1 is read afterwards. A text of one character
            // gets no wildcards.
            likePattern.insert(1, '%');
            likePattern.insert(likePattern.length() - 1, '%');
        }
        CursorLoader ret = null;

        // Both loaders show the loading text while they run, and onLoadFinished hides it again.
        if (id == idLoaderRegions) {
            showProgressBarWithText(R.string.text__loading_radios);

            // The region query goes to the provider's regions URI with no projection and no sort
            // order passed.
            ret = new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(), //
                    RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), null, //
                    /* SELECTION */
                    likePattern != null ? Strings.join("display_name", "LIKE", likePattern) : null,
                    null,
                    /* ORDER */
                    null);

        } else if (id == idLoaderChannelSearch) {
            showProgressBarWithText(R.string.text__loading_radios);
            // The selection is a full SELECT statement that joins each channel to its region,
            // matches on channel name, sorts case-insensitively and caps the result at 10 rows.
            // likePattern is non-null here because updateLoaders starts this loader only for a
            // non-empty query.
            StringBuilder selection = new StringBuilder(
                    Strings.join("SELECT", "radio_channels.*", ',', "regions.display_name", "AS",
                            "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                            "FROM", "radio_channels", "INNER", "JOIN", "regions", "ON", "radio_channels.region_id",
                            '=', "regions._id", "WHERE", "radio_channels.display_name", "LIKE", likePattern,
                            "ORDER", "BY", "radio_channels.display_name", "COLLATE", "NOCASE", "LIMIT", 10
                    )
            );
            // The extra query parameter marks the URI so the selection is run as raw SQL; the
            // region name comes back under the aliased column.
            ret = new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(), //
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null, selection.toString(), null,
                    /* ORDER */null);
        }

        // Returns null for an id that matches neither loader.
        return ret;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // cursorIsNull is read before changeCursor, so it is true only when an adapter gets its
        // first cursor; that is the only case in which the saved scroll position is restored.
        int id = loader.getId();
        boolean cursorIsNull = false;
        final RecyclerView.Adapter<?> adapter;
        if (id == idLoaderRegions) {
            adapter = radioRegionsAdapter;
            cursorIsNull = radioRegionsAdapter.getCursor() == null;

            radioRegionsAdapter.changeCursor(data);
            hideProgressBar();
            // A null cursor gets the retry error text.
            if (data == null) {
                setEmptyText(R.string.msg__unknown_error_try_again);
            } else if (data.getCount() == 0) {
                // An empty region table shows the updater's status and, when a network is
                // available, starts a full region update.
                updateEmptyText();
                if (Networks.isNetworkAvailable(getContext()))
                    //noinspection ConstantConditions
                    RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
            }
        } else if (id == idLoaderChannelSearch) {
            adapter = radioChannelsAdapter;
            cursorIsNull = radioChannelsAdapter.getCursor() == null;

            radioChannelsAdapter.changeCursor(data);
            // Null and empty search results both show the no-channels text; setEmptyText(null)
            // clears it when rows exist.
            if (data == null || data.getCount() == 0) {
                setEmptyText(R.string.text__no_channels);
            } else {
                setEmptyText(null);
            }
            hideProgressBar();
        } else {
            adapter = null;
        }

        if (cursorIsNull && adapter != null) {
            int lastCompletelyVisibleItemPosition =
                    getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, RecyclerView.NO_POSITION);
            // Position 0 needs no scroll, and a position at or beyond the new item count is
            // skipped. Example: a saved 12 with 15 items scrolls to 12, while with 10 items the
            // list stays at the top.
            if (lastCompletelyVisibleItemPosition > 0 &&
                    adapter.getItemCount() > lastCompletelyVisibleItemPosition)
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter of the loader being reset; updateLoaders builds a new one before it
        // restarts a loader.
        int id = loader.getId();
        if (id == idLoaderRegions) {
            if (radioRegionsAdapter != null)
                radioRegionsAdapter.changeCursor(null);
            radioRegionsAdapter = null;
            hideProgressBar();
        } else if (id == idLoaderChannelSearch) {
            if (radioChannelsAdapter != null) {
                radioChannelsAdapter.changeCursor(null);
                radioChannelsAdapter.setEventListener(null);
            }
            radioChannelsAdapter = null;
            hideProgressBar();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Converts the binder to the service interface and subscribes to state changes; if that
        // fails, it shows an error toast and finishes the activity.
        radioChannelsUpdaterService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelsUpdaterService.registerEventListener(radioChannelsUpdaterServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
            ToastsService.startToShowLongToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so onDestroy does not unregister from a lost service; the binding itself is
        // released in onDestroy.
        radioChannelsUpdaterService = null;
    }

    /** @return {@code true} if it's first time the fragment is loaded. */
    public synchronized boolean isStartup() {
        // Reads the flag, defaulting to true, and the finally block clears it, so only the first
        // call returns true. Because the method is synchronized, two concurrent callers cannot
        // both see true.
        try {
            return getArguments().getBoolean(INTERNAL_EXTRA_STARTUP, true);
        } finally {
            getArguments().putBoolean(INTERNAL_EXTRA_STARTUP, false);
        }
    }

    /**
     * Acts only when the region list is empty or not yet loaded; states other than -2 and -1 leave
     * the current text as it is.
     */
    private void updateEmptyText() {
        Cursor cursor = radioRegionsAdapter.getCursor();
        if (cursor == null || cursor.getCount() <= 0) {
            switch (radioChannelsUpdaterServiceState) {
                case -2:
                    showProgressBarWithText(R.string.msg__downloading_channels_data);
                    break;
                case -1:
                    // Example: with state -1 and no network, the user is asked to try again
                    // instead of seeing the loading text.
                    showProgressBarWithText(Networks.isNetworkAvailable(getContext()) ?
                            R.string.text__loading_radios : R.string.msg__network_not_available_try_again);
                    break;
            }
        }
    }

    /**
     * Rebuilds the list for the current query. A resource flag selects the mode: when it is set,
     * an empty query loads regions and a non-empty one searches channels; when it is not, the
     * query only filters regions by name. The loader not in use is destroyed first, each run gets
     * a new adapter, and restartLoader discards any earlier result.
     */
    private void updateLoaders() {
        String query = Strings.toString(searchView.getQuery(), true);
        setAdapter(null);
        // The keyboard is hidden after a cleared query; posting lets the current search view event
        // finish first.
        if (TextUtils.isEmpty(query))
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    Views.hideSoftInput(getContext(), searchView);
                }
            });

        Bundle args = new Bundle();
        args.putString(INTERNAL_EXTRA_QUERY, query);
        LoaderManager loaderManager = getLoaderManager();
        if (getResources().getBoolean(R.bool.fragment__radio_regions__use_search_view_for_channels_instead_of_regions)) {
            if (TextUtils.isEmpty(query)) {
                loaderManager.destroyLoader(idLoaderChannelSearch);
                radioRegionsAdapter = new RadioRegionsAdapter(getContext(),
                        getResources().getInteger(R.integer.fragment__radio_channels__columns));
                setAdapter(radioRegionsAdapter);
                loaderManager.restartLoader(idLoaderRegions, args, this);
            } else {
                loaderManager.destroyLoader(idLoaderRegions);
                radioChannelsAdapter = new RadioChannelsAdapter(getContext(), true,
                        getResources().getInteger(R.integer.fragment__radio_channels__columns));
                radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
                setAdapter(radioChannelsAdapter);
                loaderManager.restartLoader(idLoaderChannelSearch, args, this);
            }
        } else {
            radioRegionsAdapter = new RadioRegionsAdapter(getContext(),
                    getResources().getInteger(R.integer.fragment__radio_channels__columns));
            setAdapter(radioRegionsAdapter);
            loaderManager.restartLoader(idLoaderRegions, args, this);
        }
    }

    /**
     * Region cursor adapter that interleaves ad cells. When ads are on, position 0 and every
     * (listItemsPerBannerAd + 1)-th position after it hold an ad, and the other positions map back
     * to cursor rows. Ad views and native ads are kept per ad item id so that scrolling back
     * reuses an ad already loaded.
     */
    private final class RadioRegionsAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {

        private final String CLASSNAME = getClass().getName();
        private final int columnCount;
        private final int colorControlNormal;
        /**
         * These three maps and adViewCache exist only when banner ads in lists are enabled; ad
         * positions need that same flag, so the ad code never meets them null.
         */
        private final LongSparseArray<NativeAppInstallAd> nativeAppInstallAds;
        private final LongSparseArray<NativeContentAd> nativeContentAds;
        /**
         * True for ad ids whose ad has loaded; an entry evicted from the cache drops its status,
         * so a later bind loads a fresh ad.
         */
        private final LongSparseArray<Boolean> adViewStatuses;
        private final AdViewCache adViewCache;
        /**
         * Number of region rows between ad cells; it is used as a divisor, so the resource must be
         * positive when ads are on.
         */
        private final int listItemsPerBannerAd;
        private final boolean showBannerAdsInLists;
        /**
         * Toggled by setAdsVisible while the keyboard is shown, whereas showBannerAdsInLists is
         * fixed at construction.
         */
        private boolean bannerAdsVisible;
        private int colId;
        private int colDisplayName;
        private int colSubChannelCount;

        public RadioRegionsAdapter(@NonNull Context context, int columnCount) {
            super(context);
            // Stable ids: region rows use their _id, and ad cells use the non-positive ids from
            // getItemId.
            setHasStableIds(true);
            this.columnCount = columnCount;
            // Read once here; onBindRegionViewHolder tints both icons of every card with it.
            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);

            //noinspection ConstantConditions
            showBannerAdsInLists = AdMob.isSupported(getContext()) &&
                    getResources().getBoolean(R.bool.ads__show_banners_in_lists);
            bannerAdsVisible = showBannerAdsInLists;
            //noinspection ConstantConditions
            listItemsPerBannerAd = getResources().getInteger(R.integer.ads__lists__items_per_banner);
            adViewCache = showBannerAdsInLists ? new AdViewCache() {
                @Override
                protected void entryRemoved(boolean evicted, Long key, View oldValue, View newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    if (evicted)
                        adViewStatuses.remove(key);
                }
            } : null;
            adViewStatuses = showBannerAdsInLists ? new LongSparseArray<Boolean>() : null;
            nativeAppInstallAds = showBannerAdsInLists ? new LongSparseArray<NativeAppInstallAd>() : null;
            nativeContentAds = showBannerAdsInLists ? new LongSparseArray<NativeContentAd>() : null;
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            // Column indices are looked up once per cursor, and getColumnIndex gives -1 for a
            // missing column. The cursor is then scanned for the region the user last opened, and
            // on a match the click listener is notified as if that region were clicked; this
            // happens for every new cursor, including reloads after a query change.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colSubChannelCount = cursor.getColumnIndex("sub_channel_count");

                // -1 means no region has been stored yet.
                long lastWorkingRegionId = AppSettings.getUserLastWorkingRadioRegionId(getContext());
                if (lastWorkingRegionId != -1 && cursor.moveToFirst())
                    do {
                        long regionId = cursor.getLong(colId);
                        if (lastWorkingRegionId == regionId) {
                            notifyOnRegionClicked(regionId, cursor.getString(colDisplayName));
                            break;
                        }
                    } while (cursor.moveToNext());
            }
            super.changeCursor(cursor);
        }

        @Override
        public int getItemCount() {
            // Adds one ad per started group of listItemsPerBannerAd regions. Example with 5 per
            // ad: 12 regions give 12 + ceil(12 / 5) = 15 items, with ads at 0, 6 and 12; 10
            // regions give 12 items.
            int regionCount = super.getItemCount();
            return regionCount
                    + ((bannerAdsVisible && showBannerAdsInLists)
                    ? (int) Math.ceil(((float) regionCount) / listItemsPerBannerAd)
                    : 0);
        }

        /**
         * Ads sit at multiples of listItemsPerBannerAd + 1. Example with 5 per ad: positions 0, 6
         * and 12.
         */
        private boolean isPositionForAdView(int position) {
            return
                    bannerAdsVisible && showBannerAdsInLists &&
                    (position % (listItemsPerBannerAd + 1) == 0);
        }

        /**
         * Subtracts the number of ad cells at or before the item. Example with 5 per ad: item 1
         * maps to row 0, item 5 to row 4, and item 7 to 7 - ceil(7 / 6) = 5. The result is
         * meaningful only for non-ad positions.
         */
        private int getCursorPosition(int itemPosition) {
            return (bannerAdsVisible && showBannerAdsInLists) ?
                    (int) (itemPosition - Math.ceil(((float) itemPosition) / (listItemsPerBannerAd + 1))) : itemPosition;
        }

        @Override
        public long getItemId(int position) {
            // Ad cells get -2 times their position, so their ids are never positive; region rows
            // move the cursor and return its _id, or -1 if the move fails. The cursor is left on
            // that row, and onBindRegionViewHolder relies on this.
            return isPositionForAdView(position) ?
                    (-position * 2) : (getCursor().moveToPosition(getCursorPosition(position)) ? getCursor().getLong(colId) : -1);
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionForAdView(position) ? R.layout.ad_view_container : RegionViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // The view type doubles as the layout resource id, so it is inflated directly.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                case RegionViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                    holder = new RegionViewHolder(itemView);
                    break;
                case R.layout.ad_view_container:
                    holder = new AdViewHolder(itemView);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RegionViewHolder)
                onBindRegionViewHolder((RegionViewHolder) holder, position);
            else if (holder instanceof AdViewHolder)
                onBindAdViewHolder((AdViewHolder) holder, position);
        }

        @SuppressWarnings("deprecation")
        private void onBindRegionViewHolder(RegionViewHolder holder, int position) {
            Cursor cursor = getCursor();
            // getItemId moves the cursor to this item's row, so the reads below come from the
            // right region.
            final long regionId = getItemId(position);
            final String displayName = cursor.getString(colDisplayName);
            int subChannelCount = cursor.getInt(colSubChannelCount);

            // The title is upper-cased for display only; the click listener passes the name
            // unchanged.
            holder.textTitle.setText(displayName != null ? displayName.toUpperCase() : null);
            holder.textSubTitle.setText(getResources().getQuantityString(
                    R.plurals.ptext__x_stations, subChannelCount, subChannelCount
            ));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.textSubTitle.setTypeface(Typeface.MONOSPACE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is saved before notifying, so the next cursor passed to changeCursor
                    // reopens this region.
                    AppSettings.setUserLastWorkingRadioRegionId(getContext(), regionId);
                    notifyOnRegionClicked(regionId, displayName);
                }
            });
            // Both icons are tinted with the colorControlNormal value read in the constructor.
            for (ImageView v : new ImageView[]{holder.imageLocation, holder.imageNavigateNext})
                v.setColorFilter(colorControlNormal);
        }

        /**
         * Binds an ad cell either from the cache, keyed by the cell's stable id, or by creating a
         * new ad. The Ads settings choose the kind: a normal banner AdView, or a native ad whose
         * view is inflated only when the AdLoader delivers it.
         */
        private void onBindAdViewHolder(final AdViewHolder holder, int position) {
            AdRequest adMobAdRequest = AdMob.newAdRequest();
            final long adViewId = getItemId(position);

            // A null result from the cache means a new ad must be created below.
            holder.adView = adViewCache.get(adViewId);
            boolean adViewWasFromCache = holder.adView != null;
            if (adViewWasFromCache) {
                go.d("Getting AdView #" + adViewId + " from cache");
                // A cached view is shown again only if its ad had loaded; for native views the
                // stored ad is bound to the view again first.
                if (adViewStatuses.get(adViewId, false)) {
                    if (holder.adView instanceof AdView) {
                        holder.showBannerAd(true);
                    } else if (holder.adView instanceof NativeAppInstallAdView) {
                        NativeAppInstallAd nativeAppInstallAd = nativeAppInstallAds.get(adViewId);
                        if (nativeAppInstallAd != null) {
                            go.d("... restoring NativeAppInstallAdView");
                            AdMob.populateNativeAdAdvancedAppInstallAdView(
                                    nativeAppInstallAd,
                                    (NativeAppInstallAdView) holder.adView
                            );
                            holder.showBannerAd(true);
                        }
                    } else if (holder.adView instanceof NativeContentAdView) {
                        NativeContentAd nativeContentAd = nativeContentAds.get(adViewId);
                        if (nativeContentAd != null) {
                            go.d("... restoring NativeContentAdView");
                            AdMob.populateNativeAdAdvancedContentAdView(
                                    nativeContentAd,
                                    (NativeContentAdView) holder.adView
                            );
                            holder.showBannerAd(true);
                        }
                    }
                }
            } else {
                go.d("Creating AdView #" + adViewId);
                // Clears whatever view the reused container held before the new ad is made.
                holder.adViewContainer.removeAllViews();
                if (Ads.isUsingNormalBannerInLists(getContext())) {
                    holder.adView = new AdView(getContext());
                    // Banner views go into the cache at once, before loading, while native views
                    // are cached only when their ad arrives.
                    adViewCache.put(adViewId, holder.adView);
                    ((AdView) holder.adView).setAdUnitId(AdMob.getBannerAdUnitId(getContext()));
                    ((AdView) holder.adView).setAdSize(
                            AdMob.BANNER_AD_SIZE
                    );
                } else if (Ads.isUsingNativeBannerInLists(getContext())) {
                    AdLoader.Builder builder = new AdLoader.Builder(
                            getContext(),
                            AdMob.getNativeAdAdvancedAdUnitId(getContext())
                    );
                    // Alternates on the shared counter: odd values request an app-install ad, even
                    // values a content ad.
                    if (AD_LOADER_COUNTER.incrementAndGet() % 2 == 1) {
                        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                                nativeAppInstallAds.put(adViewId, ad);
                                @SuppressLint("InflateParams")
                                View adView = LayoutInflater.from(getContext()).inflate(
                                        R.layout.google__ad_mob__native_ad_advanced__app_install__for__lists,
                                        null);
                                holder.adView = adView;
                                adViewCache.put(adViewId, holder.adView);
                                AdMob.populateNativeAdAdvancedAppInstallAdView(
                                        ad,
                                        (NativeAppInstallAdView) holder.adView
                                );

                                // If a content ad was stored earlier under the same id, it is
                                // destroyed and removed so that only one native ad per cell stays
                                // alive.
                                NativeContentAd nativeContentAd = nativeContentAds.get(adViewId);
                                if (nativeContentAd != null) {
                                    nativeContentAd.destroy();
                                    nativeContentAds.remove(adViewId);
                                }

                                holder.showBannerAd(true);
                            }
                        });
                    } else {
                        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                nativeContentAds.put(adViewId, ad);
                                @SuppressLint("InflateParams")
                                View adView = LayoutInflater.from(getContext()).inflate(
                                        R.layout.google__ad_mob__native_ad_advanced__content__for__lists,
                                        null);
                                holder.adView = adView;
                                adViewCache.put(adViewId, holder.adView);
                                AdMob.populateNativeAdAdvancedContentAdView(
                                        ad,
                                        (NativeContentAdView) holder.adView
                                );

                                // Same rule as the app-install path: any app-install ad stored
                                // under this id is destroyed and removed.
                                NativeAppInstallAd nativeAppInstallAd = nativeAppInstallAds.get(adViewId);
                                if (nativeAppInstallAd != null) {
                                    nativeAppInstallAd.destroy();
                                    nativeAppInstallAds.remove(adViewId);
                                }

                                holder.showBannerAd(true);
                            }
                        });
                    }

                    // The loader's listener keeps the status map current: success marks the id as
                    // loaded, and failure removes it so a later bind from the cache shows nothing.
                    AdLoader adLoader = builder
                            .withNativeAdOptions(AdMob.buildNativeAdAdvancedOptions())
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    go.d("AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);
                                    adViewStatuses.remove(adViewId);
                                }

                                @Override
                                public void onAdLoaded() {
                                    go.d("AdMob native ad advanced >> onAdLoaded()");
                                    adViewStatuses.put(adViewId, true);
                                }
                            })
                            .build();
                    // Loading runs after bind returns; the per-type callbacks above inflate, cache
                    // and show the view.
                    adLoader.loadAd(adMobAdRequest);
                }
            }

            // The listener is set on every bind because onAdViewHolderRecycled clears it; a
            // failure hides the cell and clears its status.
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        go.d("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);
                        adViewStatuses.remove(adViewId);
                        holder.showBannerAd(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        go.d("AdMob banner ad >> onAdLoaded()");
                        adViewStatuses.put(adViewId, true);
                        holder.showBannerAd(true);
                    }
                });

            /* The following "if" statement must be at the end. */
            if (holder.adView instanceof AdView) {
                // A cached banner is resumed rather than reloaded; a new banner starts loading
                // only now that its listener is set.
                if (adViewWasFromCache)
                    ((AdView) holder.adView).resume();
                else
                    ((AdView) holder.adView).loadAd(adMobAdRequest);
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                onAdViewHolderAttachedToWindow((AdViewHolder) holder);
        }

        /**
         * Banner ads run only while attached to the window: they are resumed here and paused on
         * detach.
         */
        private void onAdViewHolderAttachedToWindow(AdViewHolder holder) {
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).resume();
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                onAdViewHolderDetachedFromWindow((AdViewHolder) holder);
        }

        private void onAdViewHolderDetachedFromWindow(AdViewHolder holder) {
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).pause();
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                onAdViewHolderRecycled((AdViewHolder) holder);
        }

        private void onAdViewHolderRecycled(AdViewHolder holder) {
            // The container is emptied first so the ad view can be attached to another holder
            // later.
            holder.adViewContainer.removeAllViews();
            final View adView = holder.adView;
            if (adView != null) {
                // Removing the listener stops load callbacks from acting on a holder that is being
                // reused.
                if (adView instanceof AdView)
                    ((AdView) adView).setAdListener(null);
                // The id is the stable one the holder was bound with (its adapter position may be
                // unknown by now). If the cached view for that id is this same view, it is only
                // paused so it can be reused; otherwise the view and its native ad are destroyed.
                final long adViewId = holder.getItemId();
                if (adViewCache.get(adViewId) == adView) {
                    if (adView instanceof AdView) {
                        go.d("#onAdViewHolderRecycled() >> pausing #" + adViewId);
                        ((AdView) adView).pause();
                    }
                } else {
                    go.d("#onAdViewHolderRecycled() >> destroying #" + adViewId);
                    if (adView instanceof AdView) {
                        ((AdView) adView).destroy();
                    } else if (adView instanceof NativeAppInstallAdView) {
                        // A native view is not destroyed itself; instead, the native ad stored for
                        // its id is destroyed and its entry removed.
                        NativeAppInstallAd nativeAppInstallAd = nativeAppInstallAds.get(adViewId);
                        if (nativeAppInstallAd != null) {
                            nativeAppInstallAd.destroy();
                            nativeAppInstallAds.remove(adViewId);
                        }
                    } else if (adView instanceof NativeContentAdView) {
                        NativeContentAd nativeContentAd = nativeContentAds.get(adViewId);
                        if (nativeContentAd != null) {
                            nativeContentAd.destroy();
                            nativeContentAds.remove(adViewId);
                        }
                    }
                }
            }
        }

        /**
         * Sends a copy made by cloneMessage of the Message stored by setOnRegionClickedListener,
         * with a data Bundle holding the region id and name; a null copy sends nothing.
         */
        private void notifyOnRegionClicked(long regionId, @Nullable CharSequence regionName) {
            final Message msg = cloneMessage(EXTRA_ON_REGION_CLICK_LISTENER);
            if (msg != null) {
                Bundle data = new Bundle();
                data.putLong(EXTRA_REGION_ID, regionId);
                data.putCharSequence(EXTRA_REGION_NAME, regionName);
                msg.setData(data);
                sendMsg(msg);
            }
        }

        /**
         * Changing visibility changes the item count and every position mapping, so the whole list
         * is refreshed; calls that repeat the current value do nothing.
         */
        public void setAdsVisible(boolean visible) {
            if (bannerAdsVisible != visible) {
                this.bannerAdsVisible = visible;
                notifyDataSetChanged();
            }
        }

        /**
         * Holds the views of one region card; VIEW_TYPE_AND_LAYOUT_ID is both the view type
         * returned by getItemViewType and the layout inflated for it.
         */
        public final class RegionViewHolder extends RecyclerView.ViewHolder {

            @LayoutRes
            public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.list_item__radio_region;
            @NonNull
            public final CardView cardView;
            @NonNull
            public final TextView textTitle;
            @NonNull
            public final TextView textSubTitle;
            @NonNull
            public final ImageView imageLocation;
            @NonNull
            public final ImageView imageNavigateNext;

            public RegionViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = Views.findById(itemView, R.id.card);
                textTitle = Views.findById(itemView, R.id.text__title);
                textSubTitle = Views.findById(itemView, R.id.text__sub_title);
                imageLocation = Views.findById(itemView, R.id.image__location);
                imageNavigateNext = Views.findById(itemView, R.id.image__navigate_next);
            }

        }

    }

}
