package app.adapters;

import android.content.Context;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Grid of podcasts (title and image) over a cursor of {@code podcasts}.
 */
public final class PodcastAdapter extends PodcastItemsAdapter
{
    public interface EventListener
    {
        /** @param podcastId the row's {@code _id}. */
        void onItemClick(long podcastId, CharSequence title);
    }

    private EventListener eventListener;

    /** @param columns the grid's span count; every item takes one cell, so it needs no more. */
    public PodcastAdapter(@NonNull Context context, int columns)
    {
        super(context);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    @Override
    void onItemClick(long id, String title)
    {
        eventListener.onItemClick(id, title);
    }
}
