package app.adapters;

import android.content.Context;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Grid of podcast episodes (title and image) over a cursor of {@code podcast_episodes}; the
 * playing episode is marked.
 */
public final class PodcastEpisodeAdapter extends PodcastItemsAdapter
{
    public interface EventListener
    {
        /** @param episodeId the row's {@code _id}. */
        void onItemClick(long episodeId);
    }

    private EventListener eventListener;

    /** @param columns the grid's span count; every item takes one cell, so it needs no more. */
    public PodcastEpisodeAdapter(@NonNull Context context, int columns)
    {
        super(context);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    /** @param episodeId the playing episode's {@code _id}, -1 for none. */
    public void setPlayingEpisodeId(long episodeId)
    {
        if (playingId != episodeId)
        {
            playingId = episodeId;
            notifyDataSetChanged();
        }
    }

    @Override
    void onItemClick(long id, String title)
    {
        eventListener.onItemClick(id);
    }
}
