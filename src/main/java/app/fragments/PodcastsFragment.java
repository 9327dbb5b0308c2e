/*
 * Shows a grid of podcasts and, once one is picked, a list of that podcast's episodes, switching
 * between the two by keeping only one of two cursor loaders alive. The selected podcast id and
 * title are kept in the fragment's settings, and whether the id key is present decides which
 * loader starts after the fragment is recreated. A back press or a broadcast removes that key to
 * return to the grid. A bound player service reports state changes through a remote listener, and
 * each report makes the episode adapter mark the episode that is playing. Episode clicks go out as
 * a copy of a Message taken from the arguments, or as a broadcast when no Message was given.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.adapters.PodcastAdapter;
import app.adapters.PodcastEpisodeAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

import bratania.android.fad7.fragments.RecyclerViewFragment;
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

/**
 * Acts as its own loader callbacks and its own service connection, so `this` is what initLoader,
 * bindService and unbindService receive.
 */
public final class PodcastsFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                          ServiceConnection
{

    /**
     * Returned by getCurrentView when neither loader exists or the lookup throws.
     */
    public static final int VIEW_UNKNOWN = -1;

    public static final int VIEW_PODCASTS = 0;

    public static final int VIEW_EPISODES = 1;

    private static final String UUID = "_33f6ed49_684e_4890_86e4_7b1d4d521b9a";

    private static final String CLASSNAME = PodcastsFragment.class.getName();

    /**
     * Sent by switchToPodcastsView and matched by the filter from shouldUseGi3.
     */
    private static final String ACTION_SWITCH_TO_PODCASTS_VIEW = CLASSNAME + ".SWITCH_TO_PODCASTS_VIEW";

    /**
     * Passed to sendMsg each time the fragment switches between the podcast and episode views.
     */
    @Param(dataTypes = Message.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_ON_VIEW_CHANGE_LISTENER = CLASSNAME + ".ON_VIEW_CHANGE_LISTENER";

    /**
     * Argument key for a template Message; handleEpisodeClicked sends a copy of it with the
     * episode id added.
     */
    @Param(dataTypes = Message.class,
           type = Param.Type.IN_OUT)
    public static final String EXTRA_ON_EPISODE_CLICK_LISTENER = CLASSNAME + ".ON_EPISODE_CLICK_LISTENER";

    @Param(dataTypes = long.class,
           type = Param.Type.OUTPUT)
    public static final String EXTRA_EPISODE_ID = CLASSNAME + ".EPISODE_ID";

    /**
     * While this key is present in the settings, the episode view is active; switchToPodcasts
     * removes it.
     */
    @Param(dataTypes = long.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_SELECTED_PODCAST_ID = "SELECTED_PODCAST_ID";

    @Param(dataTypes = CharSequence.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_SELECTED_PODCAST_TITLE = "SELECTED_PODCAST_TITLE";

    /**
     * Written by the scroll listener and read by onLoadFinished; the podcast and episode views
     * share this one key.
     */
    @Param(dataTypes = int.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    /**
     * The logger tag is the simple class name, here "PodcastsFragment".
     */
    private final Go go = App.newGo(CLASSNAME.substring(CLASSNAME.lastIndexOf('.') + 1));

    /**
     * Any instance that receives this broadcast while resumed goes back to the podcast grid.
     */
    public static final void switchToPodcastsView(Context context) {
        Gi3.sendBroadcast(context, new Intent(ACTION_SWITCH_TO_PODCASTS_VIEW));
    }

    private PodcastAdapter         podcastAdapter;
    private PodcastEpisodeAdapter  podcastEpisodeAdapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private IWakeLockService       radioChannelPlayerService;
    /**
     * The loader callbacks compare loader ids against these two fields to tell the podcast loader
     * from the episode loader.
     */
    private final int              idLoaderPodcasts        = Ids.newUid();
    private final int              idLoaderPodcastEpisodes = Ids.newUid();

    /**
     * Called by the player service; both events only refresh which episode is shown as playing.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new
            IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            updatePlayingEpisodeId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingEpisodeId();
        }

        private void updatePlayingEpisodeId() throws RemoteException {
            if (podcastEpisodeAdapter != null) {
                final RecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    final long playingEpisodeId;
                    // Asks the service for its player state; the id falls back to -1 when there is
                    // no state bundle or no id in it.
                    final Bundle playerState = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
                    playingEpisodeId = playerState != null ? playerState.getLong(RadioChannelPlayerService
                                                                                       .EXTRA_EPISODE_ID, -1L) : -1L;
                    // Posting to the RecyclerView runs the adapter update on the UI thread instead
                    // of the thread that delivered the callback.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            podcastEpisodeAdapter.setPlayingEpisodeId(playingEpisodeId);
                        }
                    });
                }
            }
        }
    };

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Saved on every scroll event. The cast works because GridLayoutManager extends
            // LinearLayoutManager. The value is -1 when no item is fully visible.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager)
                                                                                      recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition());
        }
    };

    private final PodcastAdapter.EventListener podcastAdapterEventListener = new PodcastAdapter.EventListener() {
        @Override
        public void onItemClick(long podcastId, CharSequence title) {
            handlePodcastClicked(podcastId, title);
        }
    };

    private final PodcastEpisodeAdapter.EventListener podcastEpisodeAdapterEventListener = new PodcastEpisodeAdapter
            .EventListener() {
        @Override
        public void onItemClick(long episodeId) {
            handleEpisodeClicked(episodeId);
        }
    };

    @Override
    protected Object getSettingsId() {
        return UUID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__podcasts;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The same column count from resources is passed to both adapters in onLoadFinished.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__podcast__columns));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The listener is added once per view so scroll positions are saved from the first scroll.
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);
        showProgressBarWithText(R.string.text__loading_podcasts);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With BIND_AUTO_CREATE the service is started if needed, and onServiceConnected arrives
        // later, not during this call.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context
                .BIND_AUTO_CREATE);

        showProgressBarWithText(R.string.text__loading_podcasts);
        // A podcast selected before recreation brings back the episode list, not the grid.
        if (getSettings().containsKey(KEY_SELECTED_PODCAST_ID))
            getLoaderManager().initLoader(idLoaderPodcastEpisodes, null, this);
        else getLoaderManager().initLoader(idLoaderPodcasts, null, this);

        // Only on first creation; after recreation the fragment manager restores the ads fragment,
        // so adding it again would duplicate it.
        if (savedInstanceState == null)
            if (getView().findViewById(R.id.fragment__ads) != null)
                getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, new AdsFragment()).commit();
    }

    @Override
    public boolean onBackPressed() {
        //  Switches view from "Episodes" back to "Podcasts" when user presses BACK key.
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            // This is -1 when the activity intent carries no tab index extra.
            final int currentTabIndex = activity != null
                    ? activity.getIntent().getIntExtra(
                            "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                    : -1;

            // When a tab index is present, back presses are left to the base class and the view
            // never switches.
            if (currentTabIndex != -1) return super.onBackPressed();
            // Returns true only when the fragment is showing and actually left the episode view;
            // otherwise the base class handles the press.
            if (!isAdded() || isDetached() || isRemoving() || !isResumed() || !switchToPodcasts())
                return super.onBackPressed();
            return true;
        }

        // In the episode view this switches and returns true; in the podcast view switchToPodcasts
        // returns false and the base class decides.
        return switchToPodcasts() || super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered only once the service has connected; the binding is
        // released whether it connected or not.
        if (radioChannelPlayerService != null)
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (Throwable t) {
                go.e(t);
            }
        try {
            getContext().unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }

        // Each cleanup step has its own try block, so a failure in one still lets the others and
        // super.onDestroy run.
        try {
            if (podcastAdapter != null) {
                podcastAdapter.changeCursor(null);
                podcastAdapter.close();
            }
        } catch (Throwable t) {
            go.e(t);
        }

        try {
            if (podcastEpisodeAdapter != null) {
                podcastEpisodeAdapter.changeCursor(null);
                podcastEpisodeAdapter.close();
            }
        } catch (Throwable t) {
            go.e(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registering right after the connection makes player events start refreshing the playing
        // episode from this point on.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped here; later events are ignored by onDestroy's null check
        // when it unregisters.
        radioChannelPlayerService = null;
    }

    /**
     * Returns false when already in the podcast view. Otherwise it drops the selection, replaces
     * the episode loader with the podcast loader, notifies listeners and returns true. The title
     * stays in the settings.
     */
    private boolean switchToPodcasts() {
        if (!getSettings().containsKey(KEY_SELECTED_PODCAST_ID)) {
            return false;
        } else {
            getSettings().remove(KEY_SELECTED_PODCAST_ID);
            getLoaderManager().destroyLoader(idLoaderPodcastEpisodes);
            getLoaderManager().initLoader(idLoaderPodcasts, null, this);

            sendMsg(EXTRA_ON_VIEW_CHANGE_LISTENER);

            return true;
        }
    }

    /**
     * The podcast loader is checked first, so if both somehow existed the result would be
     * VIEW_PODCASTS.
     */
    public int getCurrentView() {
        int result = VIEW_UNKNOWN;
        try {
            if (getLoaderManager().getLoader(idLoaderPodcasts) != null) result = VIEW_PODCASTS;
            else if (getLoaderManager().getLoader(idLoaderPodcastEpisodes) != null) result = VIEW_EPISODES;
        } catch (Throwable t) {
            go.e(t);
        }

        return result;
    }

    /**
     * @return title of the selected podcast.
     */
    @Nullable
    public CharSequence getSelectedPodcastTitle() {
        return getSettings().getCharSequence(KEY_SELECTED_PODCAST_TITLE);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final android.support.v4.content.Loader<Cursor> result;
        // The podcast query takes every row and column from the provider's podcasts content URI,
        // with no filter or sort order.
        if (id == idLoaderPodcasts) {
            showProgressBarWithText(R.string.text__loading_podcasts);
            result = new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(),
                                                                                 RadioChannelsProvider.class,
                                                                                 RadioChannelsProvider.Podcasts.class),
                                      null, null, null, null);
        } else if (id == idLoaderPodcastEpisodes) {
            showProgressBarWithText(R.string.text__loading_podcasts);
            // The query parameter switches the provider to raw SQL. The whole statement is passed
            // as the selection argument of CursorLoader; projection, selection args and sort order
            // stay null.
            result = new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(),
                                                                                 RadioChannelsProvider.class,
                                                                                 RadioChannelsProvider
                                                                                         .PodcastEpisodes.class)
                                               .buildUpon()
                                               .appendQueryParameter(
                                                       "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                                       SimpleContract.TRUE_AS_STRING)
                                               .build(),
                                      null,
                                      Strings.join("SELECT",
                                           "podcast_episodes.*", ',',
                                           "podcasts.title", "AS",
                                           "_b2ee671a_3df0_4039_a4a0_904cbe163808__podcast_title",
                                           "FROM", "podcast_episodes",
                                           "INNER", "JOIN", "podcasts",
                                           "ON", "podcast_episodes.podcast_id",
                                           '=', "podcasts._id",
                                           "WHERE",
                                           "podcast_episodes.podcast_id",
                                           '=', getSettings().getLong(KEY_SELECTED_PODCAST_ID, -1L),
                                           "ORDER", "BY",
                                           "podcast_episodes.title", "COLLATE",
                                           "NOCASE"),
                                      null, null);
        } else result = null;

        // Unknown loader ids give null.
        return result;
    }

    /**
     * Creates each adapter the first time it is needed and installs it as the RecyclerView
     * adapter. It then swaps in the new cursor and shows the loading text until the cursor has
     * rows.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        final boolean hasOldCursor;
        final RecyclerView.Adapter<?> adapter;

        final int id = loader.getId();
        if (id == idLoaderPodcasts) {
            if (podcastAdapter == null)
                podcastAdapter = new PodcastAdapter(getContext(), getResources()
                                                            .getInteger(R.integer.fragment__podcast__columns));

            podcastAdapter.setEventListener(podcastAdapterEventListener);
            setAdapter(podcastAdapter);

            // A cursor already in the adapter means this is a reload of the same view, so the
            // saved scroll position is not applied again.
            if (podcastAdapter.getCursor() != null) hasOldCursor = true;
            else hasOldCursor = false;

            adapter = podcastAdapter;
            podcastAdapter.changeCursor(cursor);

            // An empty result keeps the loading text visible instead of showing an empty grid.
            if (podcastAdapter.getItemCount() > 0) hideProgressBar();
            else showProgressBarWithText(R.string.text__loading_podcasts);

        } else if (id == idLoaderPodcastEpisodes) {
            if (podcastEpisodeAdapter == null)
                podcastEpisodeAdapter = new PodcastEpisodeAdapter(getContext(), getResources()
                        .getInteger(R.integer.fragment__podcast__columns));

            podcastEpisodeAdapter.setEventListener(podcastEpisodeAdapterEventListener);
            setAdapter(podcastEpisodeAdapter);

            if (podcastEpisodeAdapter.getCursor() != null) hasOldCursor = true;
            else hasOldCursor = false;

            adapter = podcastEpisodeAdapter;
            podcastEpisodeAdapter.changeCursor(cursor);

            if (podcastEpisodeAdapter.getItemCount() > 0) hideProgressBar();
            else showProgressBarWithText(R.string.text__loading_podcasts);
        } else {
            hasOldCursor = false;
            adapter = null;
        }

        // Restores the saved position only on the first load into an adapter. For example, with 12
        // saved and 30 items it scrolls to 12; with 12 saved and 10 items, or with 0 or -1 saved,
        // it does nothing.
        if (!hasOldCursor && adapter != null) {
            final int lastCompletelyVisibleItemPosition = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                                                                               -1);
            if (lastCompletelyVisibleItemPosition > 0 && adapter.getItemCount() > lastCompletelyVisibleItemPosition)
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
        }
    }

    /**
     * Releases the cursor of whichever view was reset and hides the progress bar.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id == idLoaderPodcasts) {
            podcastAdapter.changeCursor(null);
            hideProgressBar();
        } else if (id == idLoaderPodcastEpisodes) {
            podcastEpisodeAdapter.changeCursor(null);
            hideProgressBar();
        }
    }

    /**
     * Stores the id and title (the title may be null), swaps the podcast loader for the episode
     * loader, and notifies listeners of the view change.
     */
    private void handlePodcastClicked(long podcastId, @Nullable CharSequence title) {
        getSettings().putLong(KEY_SELECTED_PODCAST_ID, podcastId);
        getSettings().putCharSequence(KEY_SELECTED_PODCAST_TITLE, title);
        getLoaderManager().destroyLoader(idLoaderPodcasts);
        getLoaderManager().initLoader(idLoaderPodcastEpisodes, null, this);

        sendMsg(EXTRA_ON_VIEW_CHANGE_LISTENER);
    }

    private void handleEpisodeClicked(long episodeId) {
        // Message.obtain copies the template, including its target, so the stored template stays
        // unchanged for later clicks.
        final Message onEpisodeClickListener = getArguments().getParcelable(EXTRA_ON_EPISODE_CLICK_LISTENER);
        if (onEpisodeClickListener != null) {
            final Message msg = Message.obtain(onEpisodeClickListener);
            msg.getData().putLong(EXTRA_EPISODE_ID, episodeId);
            sendMsg(msg);
        } else Gi3.sendBroadcast(getContext(),
                                 new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_PODCAST_EPISODE")
                                         .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", episodeId));
    }

    /**
     * Lists the broadcast actions that reach onReceiveGi3Broadcast; here, only the switch action.
     */
    @Override
    protected IntentFilter shouldUseGi3() {
        return new IntentFilter(ACTION_SWITCH_TO_PODCASTS_VIEW);
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        if (ACTION_SWITCH_TO_PODCASTS_VIEW.equals(action)) {
            // A fragment that is not resumed ignores the request, so its loaders change only while
            // it is showing.
            if (!isAdded() || isDetached() || isRemoving() || !isResumed()) return;

            switchToPodcasts();

        }
    }

}
