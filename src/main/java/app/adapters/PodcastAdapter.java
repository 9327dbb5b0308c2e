package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Grid of podcasts (title and image) over a cursor of {@code podcasts}.
 */
public final class PodcastAdapter extends RecyclerViewFragment.BaseCursorAdapter<PodcastEpisodeAdapter.ItemViewHolder>
{
    public interface EventListener
    {
        /** @param podcastId the row's {@code _id}. */
        void onItemClick(long podcastId, CharSequence title);
    }

    private EventListener eventListener;
    private int colId, colTitle, colLogoUri;

    /** @param columns the grid's span count (every item takes one cell). */
    public PodcastAdapter(@NonNull Context context, int columns)
    {
        super(context);
        setHasStableIds(true);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    @Override
    public synchronized void changeCursor(@Nullable Cursor cursor)
    {
        if (cursor != null)
        {
            colId = cursor.getColumnIndex("_id");
            colTitle = cursor.getColumnIndex("title");
            colLogoUri = cursor.getColumnIndex("logo_uri");
        }
        super.changeCursor(cursor);
    }

    @Override
    public long getItemId(int position)
    {
        getCursor().moveToPosition(position);
        return getCursor().getLong(colId);
    }

    @NonNull
    @Override
    public PodcastEpisodeAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new PodcastEpisodeAdapter.ItemViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item__podcast, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PodcastEpisodeAdapter.ItemViewHolder holder, int position)
    {
        // getItemId moves the cursor to this row.
        final long podcastId = getItemId(position);
        final String title = getCursor().getString(colTitle);
        holder.bind(title, getCursor().getString(colLogoUri), false);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (eventListener != null)
                    eventListener.onItemClick(podcastId, title);
            }
        });
    }

    /** Releases the cursor. */
    public void close()
    {
        changeCursor(null);
    }
}
