package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Grid of podcast episodes (title and image) over a cursor of {@code podcast_episodes}; the
 * playing episode is marked.
 */
public final class PodcastEpisodeAdapter extends RecyclerViewFragment.BaseCursorAdapter<PodcastEpisodeAdapter.ItemViewHolder>
{
    public interface EventListener
    {
        /** @param episodeId the row's {@code _id}. */
        void onItemClick(long episodeId);
    }

    /** An item of the podcast and episode grids: image, title and the "playing" mark. */
    static final class ItemViewHolder extends RecyclerView.ViewHolder
    {
        private final SimpleDraweeView draweeLogo;
        private final TextView textTitle;
        private final View imagePlaying;

        ItemViewHolder(@NonNull View itemView)
        {
            super(itemView);
            draweeLogo = Views.findById(itemView, R.id.drawee__logo);
            textTitle = Views.findById(itemView, R.id.text__title);
            imagePlaying = Views.findById(itemView, R.id.image__playing);
        }

        void bind(@Nullable String title, @Nullable String logoUri, boolean playing)
        {
            textTitle.setText(title);
            draweeLogo.setImageURI(Uri.parse(TextUtils.isEmpty(logoUri) ? "android.resource://"
                    + itemView.getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio : logoUri));
            imagePlaying.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private EventListener eventListener;
    private long playingEpisodeId = -1;
    private int colId, colTitle, colLogoUri;

    /** @param columns the grid's span count (every item takes one cell). */
    public PodcastEpisodeAdapter(@NonNull Context context, int columns)
    {
        super(context);
        setHasStableIds(true);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    /** @param episodeId the playing episode's {@code _id}, -1 for none. */
    public void setPlayingEpisodeId(long episodeId)
    {
        if (playingEpisodeId != episodeId)
        {
            playingEpisodeId = episodeId;
            notifyDataSetChanged();
        }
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
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ItemViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item__podcast, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
    {
        // getItemId moves the cursor to this row.
        final long episodeId = getItemId(position);
        holder.bind(getCursor().getString(colTitle), getCursor().getString(colLogoUri), episodeId == playingEpisodeId);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (eventListener != null)
                    eventListener.onItemClick(episodeId);
            }
        });
    }

    /** Releases the cursor. */
    public void close()
    {
        changeCursor(null);
    }
}
