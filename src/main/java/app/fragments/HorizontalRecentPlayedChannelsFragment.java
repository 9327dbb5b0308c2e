/*
 * Lists up to ten recently played radio channels horizontally, read from the radio channels
 * provider through a cursor loader. onViewCreated creates the adapter using the compact mode
 * argument, and onActivityCreated starts the loader. onLoadFinished and onLoaderReset hand the
 * cursor to the adapter, which re-reads column indexes on every non-null cursor. Each item shows a
 * logo and, outside compact mode, the channel name. A tap broadcasts a play request for the
 * channel id; a long press opens a menu that acts on the row id.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

public final class HorizontalRecentPlayedChannelsFragment extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String CLASSNAME = HorizontalRecentPlayedChannelsFragment.class.getName();

    /**
     * Boolean argument, false when absent; when true, the "recent" heading and every item title
     * are hidden.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_COMPACT_MODE =  CLASSNAME + ".COMPACT_MODE";

    /**
     * A fresh id per instance, checked in each loader callback so that only this loader's cursor
     * reaches the adapter.
     */
    private final int idLoaderRecentPlayedChannels = Ids.newUid();

    private RadioAdapter radioAdapter;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment__horizontal_recent_played_channels;
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager newLayoutManager()
    {
        // Not reversed, so the first cursor row is laid out at the start of the list.
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(getArguments().getBoolean(EXTRA_COMPACT_MODE,false)){
            view.findViewById(R.id.text__recent).setVisibility(View.GONE);
        }

        radioAdapter = new RadioAdapter(getContext(),getArguments().getBoolean(EXTRA_COMPACT_MODE,false));
        setAdapter(radioAdapter);

        setEmptyText(R.string.text__no_channels);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(idLoaderRecentPlayedChannels, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args)
    {
        // The joined pieces select rows whose last_played is above 0, newest first, ties ordered
        // by display_name ignoring case, at most 10 rows; any other id gets no loader.
        if (id == idLoaderRecentPlayedChannels)
            return new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null, Strings.join("last_played", '>', 0L), null,
                    Strings.join("last_played", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));

        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data)
    {
        var id = loader.getId();
        if (id == idLoaderRecentPlayedChannels)
        {
            // RadioAdapter.changeCursor refreshes its column indexes before the rows are rebound.
            radioAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        var id = loader.getId();
        if (id == idLoaderRecentPlayedChannels)
        {
            // The old cursor is dropped from the adapter; the column indexes keep their previous
            // values, because a null cursor skips the lookup.
            radioAdapter.changeCursor(null);
        }
    }

    /**
     * Binds cursor rows to channel views. The col fields are column indexes for the current
     * cursor, written only by changeCursor, so binding assumes a non-null cursor has been passed
     * in first.
     */
    private final class RadioAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder>
    {

        private int colId;
        private int colChannelId;
        private int colDisplayName;
        private int colLogoUri;
        private final boolean compactMode;

        private final RadioChannelsAdapter.ItemLongClickMenuHandler itemLongClickMenuHandler;
        public RadioAdapter(@NonNull Context context,boolean compactMode)
        {
            super(context);
            this.compactMode = compactMode;
            itemLongClickMenuHandler = new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler (context);
            // Ids come from the _id column through getItemId, so RecyclerView keeps item identity
            // across cursor swaps.
            setHasStableIds(true);
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor newCursor)
        {
            if (newCursor != null)
            {
                // Looked up before super.changeCursor so the indexes match the new cursor before
                // any rebind; getColumnIndex gives -1 for a missing column.
                colId = newCursor.getColumnIndex("_id");
                colChannelId = newCursor.getColumnIndex("channel_id");
                colDisplayName =  newCursor.getColumnIndex("display_name");
                colLogoUri = newCursor.getColumnIndex("logo_uri");
            }
            super.changeCursor(newCursor);
        }

        @Override
        public long getItemId(int position)
        {
            // Moving the shared cursor is a side effect that bindChannelViewHolder depends on to
            // read the rest of the same row.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            var itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__horizontal_recent_played_channels__list_item__radio_channel, parent, false);
            return new RadioAdapter.ChannelViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof RadioAdapter.ChannelViewHolder)
                bindChannelViewHolder((ChannelViewHolder) holder, position);
        }

        private void bindChannelViewHolder(@NonNull ChannelViewHolder holder, int position)
        {
            // getItemId must run first because it positions the cursor; the channel_id and
            // logo_uri reads below come from that row. rowId and channelId are captured because
            // the cursor will have moved by the time the listeners run.
            final var rowId = getItemId(position);
            final var channelId = getCursor().getLong(colChannelId);
            String logoUri = getCursor().getString(colLogoUri);

            if(TextUtils.isEmpty(logoUri)){
                // Without a logo URI, the placeholder logo's resource URI is used.
                holder.draweeLogo.setImageURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio));
            }else{
                holder.draweeLogo.setImageURI(Uri.parse(logoUri));
            }

            if(compactMode){
                // In compact mode only the logo is shown.
                holder.textTitle.setVisibility(View.GONE);
            }else {
                holder.textTitle.setText(getCursor().getString(colDisplayName));
                holder.textTitle.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap sends the channel_id column, not the row _id used by the long-press
                    // menu.
                    Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra
                            ("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The handler supplies both the menu resource and the item action, which
                    // receives the row _id. Returning true consumes the long press, so the tap
                    // listener does not fire as well.
                    var menu = new PopupMenu(getContext(), v);
                    menu.inflate(itemLongClickMenuHandler.getMenuRes());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            return itemLongClickMenuHandler.onMenuItemClick(item, rowId);
                        }
                    });
                    menu.show();

                    return true;
                }
            });
        }

        public final class ChannelViewHolder extends RecyclerView.ViewHolder
        {

            public final SimpleDraweeView draweeLogo;
            public final TextView textTitle;

            public ChannelViewHolder(@NonNull View itemView)
            {
                super(itemView);

                draweeLogo = Views.findById(itemView, R.id.drawee__logo);
                textTitle = Views.findById(itemView, R.id.text__title);
            }
        }
    }
}
