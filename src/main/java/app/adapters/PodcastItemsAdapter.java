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
 * Grid of podcasts or podcast episodes (title and image) over a cursor with {@code _id},
 * {@code title} and {@code logo_uri}; the item whose {@code _id} is {@link #playingId} is marked.
 */
abstract class PodcastItemsAdapter extends RecyclerViewFragment.BaseCursorAdapter<PodcastItemsAdapter.ItemViewHolder>
{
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
    }

    /** The {@code _id} of the item marked as playing, -1 for none. */
    long playingId = -1;
    private int colId, colTitle, colLogoUri;

    PodcastItemsAdapter(@NonNull Context context)
    {
        super(context);
        setHasStableIds(true);
    }

    /** Called when the item with that {@code _id} is clicked. */
    abstract void onItemClick(long id, String title);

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
        final long id = getItemId(position);
        final String title = getCursor().getString(colTitle), logoUri = getCursor().getString(colLogoUri);
        holder.textTitle.setText(title);
        holder.draweeLogo.setImageURI(Uri.parse(TextUtils.isEmpty(logoUri) ? "android.resource://"
                + getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio : logoUri));
        holder.imagePlaying.setVisibility(id == playingId ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> onItemClick(id, title));
    }

    /** Releases the cursor. */
    public void close()
    {
        changeCursor(null);
    }
}
