/*
 * Binds a RecyclerView grid to a cursor of radio channels and, when ads are allowed, mixes banner
 * rows into it. Adapter positions are mapped onto cursor rows by arithmetic on itemsPerAd.
 * getItemCount adds one ad row per started group of channels, isAdPosition finds those rows, and
 * moveTo turns any other position into a cursor row. The span lookup set on attach lets ad rows
 * fill the grid's width. Each ad holder owns one AdView, kept in adViews until close destroys it,
 * and an optional long-press handler supplies a popup menu for each channel.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of radio channels over a cursor of {@code radio_channels.*} plus the region name under
 * {@link #COLUMN_REGION_DISPLAY_NAME}. The playing channel is marked. Banner ads, when allowed, take
 * a full row before every {@code R.integer.ads__lists__items_per_banner} channels; {@link #close()}
 * destroys them.
 */
public final class RadioChannelsAdapter extends RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder>
        implements Closeable
{
    public interface EventListener
    {
        /** @param channelId the row's {@code channel_id}. */
        void onItemClick(long channelId);
    }

    /** The menu shown on a long press of an item. */
    public interface ItemLongClickMenuHandler
    {
        int getMenuRes();

        /** @param rowId the item's {@code radio_channels._id}. */
        boolean onMenuItemClick(@NonNull MenuItem item, long rowId);
    }

    /** Menu of the recent list: removes a channel from it (its {@code last_played} back to 0). */
    public static class RecentPlaylistItemLongClickMenuHandler implements ItemLongClickMenuHandler
    {
        private final Context context;

        public RecentPlaylistItemLongClickMenuHandler(@NonNull Context context)
        {
            // Keeps the application context, which outlives the activity that builds this handler.
            this.context = context.getApplicationContext();
        }

        @Override
        public int getMenuRes()
        {
            return R.menu.list_item__radio_channel__recent;
        }

        @Override
        public boolean onMenuItemClick(@NonNull MenuItem item, long rowId)
        {
            if (item.getItemId() != R.id.action__remove_from_recent)
                return false;
            Uri uri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class, rowId);
            // The update is handed to CPOExecutor as a batch for the item's authority instead of
            // being applied here.
            CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                    .addOperations(CPOBuilder.newUpdate(uri).withValue("last_played", 0).build()).start();
            // Returning true marks the click as handled; any other item falls through with false.
            return true;
        }
    }

    /** The region name column of the callers' queries. */
    public static final String COLUMN_REGION_DISPLAY_NAME = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name";

    private final int columns;
    /**
     * Fixed at construction from the caller's flag, the resource switch and the lists' banner
     * kind.
     */
    private final boolean showAds;
    /**
     * The n of the position arithmetic: channels per ad row.
     */
    private final int itemsPerAd;
    /**
     * Every banner created by this adapter, so close can destroy them all.
     */
    private final List<AdView> adViews = new ArrayList<>();
    private boolean adsVisible = true;
    private EventListener eventListener;
    private ItemLongClickMenuHandler itemLongClickMenuHandler;
    private long playingChannelId = -1;
    /**
     * Cursor column indexes, refreshed by changeCursor for each new cursor.
     */
    private int colId, colChannelId, colDisplayName, colLogoUri, colRegionName;

    /**
     * @param adsAllowed whether banner ads may show in the list.
     * @param columns    the grid's span count; an ad spans all of them.
     */
    public RadioChannelsAdapter(@NonNull Context context, boolean adsAllowed, int columns)
    {
        super(context);
        this.columns = columns;
        showAds = adsAllowed && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists)
                && Ads.isUsingNormalBannerInLists(context);
        itemsPerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        setHasStableIds(true);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    public void setItemLongClickMenuHandler(@Nullable ItemLongClickMenuHandler handler)
    {
        itemLongClickMenuHandler = handler;
    }

    /** @param channelId the playing {@code channel_id}, -1 for none. */
    public void setPlayingChannelId(long channelId)
    {
        if (playingChannelId != channelId)
        {
            playingChannelId = channelId;
            // Only the playing mark changes, but it may move between any two items, so all items
            // are rebound.
            notifyDataSetChanged();
        }
    }

    /** Shows or hides the ad rows (hidden while the soft keyboard is up). */
    public void setAdsVisible(boolean visible)
    {
        if (adsVisible != visible)
        {
            adsVisible = visible;
            // Showing or hiding ads changes the item count and every position, so a full refresh
            // is needed.
            notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void changeCursor(@Nullable Cursor cursor)
    {
        if (cursor != null)
        {
            // Indexes are looked up before the cursor is handed on, so later binds use the new
            // cursor's layout; a null cursor keeps the old ones.
            colId = cursor.getColumnIndex("_id");
            colChannelId = cursor.getColumnIndex("channel_id");
            colDisplayName = cursor.getColumnIndex("display_name");
            colLogoUri = cursor.getColumnIndex("logo_uri");
            colRegionName = cursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME);
        }
        super.changeCursor(cursor);
    }

    private boolean adsShown()
    {
        // Both switches must be on; with either one off, positions map one to one onto cursor
        // rows.
        return showAds && adsVisible;
    }

    /** Ad rows sit at 0, n+1, 2(n+1)... where n is the number of channels per ad. */
    private boolean isAdPosition(int position)
    {
        // With n = 4 the ad rows are 0, 5, 10 and so on; every other position is a channel.
        return adsShown() && position % (itemsPerAd + 1) == 0;
    }

    /** Moves the cursor to the channel at {@code position} (not an ad position). */
    private Cursor moveTo(int position)
    {
        Cursor cursor = getCursor();
        // With n = 4, position 6 gives 6 - 6/5 - 1 = 4, the fifth channel, because ads sit at 0
        // and 5 before it.
        cursor.moveToPosition(adsShown() ? position - position / (itemsPerAd + 1) - 1 : position);
        return cursor;
    }

    @Override
    public int getItemCount()
    {
        int count = super.getItemCount();
        // One ad for each started group of n channels: with n = 4, 8 channels give 8 + 2 = 10
        // items, 9 give 9 + 3 = 12, and none give 0.
        return count + (adsShown() ? (count + itemsPerAd - 1) / itemsPerAd : 0);
    }

    @Override
    public long getItemId(int position)
    {
        // Ad rows get negative ids, -1 at position 0 and -6 at position 5 with n = 4, so each ad
        // row has its own stable id.
        return isAdPosition(position) ? -1 - position : moveTo(position).getLong(colId);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The layout resource doubles as the view type, so onCreateViewHolder can inflate it
        // directly.
        return isAdPosition(position) ? R.layout.ad_view_container : R.layout.list_item__radio_channel;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        // The list must use a GridLayoutManager; the lookup makes each ad row span all columns and
        // each channel take one cell.
        super.onAttachedToRecyclerView(recyclerView);
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return isAdPosition(position) ? columns : 1;
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // The grid may get another adapter (the regions list swaps adapters).
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Channel rows get a plain holder; everything below builds an ad row.
        if (viewType != R.layout.ad_view_container)
            return new ChannelViewHolder(itemView);

        // One banner per ad row, loaded once; the row shows once the ad has loaded.
        final AdViewHolder holder = new AdViewHolder(itemView);
        AdView adView = new AdView(getContext());
        adView.setAdUnitId(AdMob.getBannerAdUnitId(getContext()));
        adView.setAdSize(AdMob.BANNER_AD_SIZE);
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // Reveals the row only once a banner has loaded, so an ad with no fill takes no
                // space.
                holder.showBannerAd(true);
            }
        });
        holder.adView = adView;
        holder.showBannerAd(false);
        // Kept for close even after the holder is recycled.
        adViews.add(adView);
        adView.loadAd(AdMob.newAdRequest());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Ad rows need no binding, because their banner was set up when the holder was created.
        if (!(holder instanceof ChannelViewHolder))
            return;
        ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
        // getItemId moves the cursor to this row.
        final long rowId = getItemId(position);
        Cursor cursor = getCursor();
        // channel_id goes to the click listener, while _id goes to the long-press menu.
        final long channelId = cursor.getLong(colChannelId);
        String logoUri = cursor.getString(colLogoUri);

        // An empty logo falls back to the app's icon resource.
        channelHolder.draweeLogo.setImageURI(Uri.parse(TextUtils.isEmpty(logoUri)
                ? "android.resource://" + getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio : logoUri));
        channelHolder.textTitle.setText(cursor.getString(colDisplayName));
        channelHolder.textSubTitle.setText(cursor.getString(colRegionName));
        channelHolder.imagePlaying.setVisibility(channelId == playingChannelId ? View.VISIBLE : View.GONE);

        channelHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is read at click time, so one set after binding still gets the
                // click.
                if (eventListener != null)
                    eventListener.onItemClick(channelId);
            }
        });
        final ItemLongClickMenuHandler handler = itemLongClickMenuHandler;
        // A null handler clears any long-press listener left on a recycled view.
        channelHolder.itemView.setOnLongClickListener(handler == null ? null : new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.inflate(handler.getMenuRes());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // rowId is captured at bind time, so the menu acts on the row this view
                        // showed then.
                        return handler.onMenuItemClick(item, rowId);
                    }
                });
                menu.show();
                return true;
            }
        });
    }

    /** Destroys the banner ads. */
    @Override
    public void close() throws IOException
    {
        for (AdView adView : adViews)
            adView.destroy();
        // Emptying the list means a second close destroys nothing twice.
        adViews.clear();
    }

    private static final class ChannelViewHolder extends RecyclerView.ViewHolder
    {
        final SimpleDraweeView draweeLogo;
        final TextView textTitle, textSubTitle;
        final View imagePlaying;

        ChannelViewHolder(@NonNull View itemView)
        {
            super(itemView);
            draweeLogo = Views.findById(itemView, R.id.drawee__logo);
            textTitle = Views.findById(itemView, R.id.text__title);
            textSubTitle = Views.findById(itemView, R.id.text__sub_title);
            imagePlaying = Views.findById(itemView, R.id.image__playing);
        }
    }
}
