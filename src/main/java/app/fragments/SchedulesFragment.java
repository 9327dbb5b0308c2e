/*
 * Lists radio schedules in a recycler view, each row joined with its channel's display name and
 * logo. A cursor loader queries the schedules content URI with one SELECT that inner-joins
 * schedules to radio_channels, ordered by time_in_day. Each delivered cursor goes to
 * ScheduleAdapter, which caches column indexes and binds the rows. Row actions write back through
 * batch operations on the provider's authority: the switch updates enabled and re-arms the
 * schedule alarms, the popup menu deletes the row, and tapping a row or the add action opens the
 * schedule editor. The adapter is created in onViewCreated before the loader starts in
 * onActivityCreated, because onLoadFinished expects it to exist.
 */
package app.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ids;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public final class SchedulesFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String CLASSNAME = SchedulesFragment.class.getName();

    /**
     * Opens this fragment on its own in DialogWhenLargeActivity, with an up arrow and the
     * schedules title.
     */
    public static void startActivityAsEditor(@NonNull Context context) {
        new ActivityWithFragments.IntentBuilder(context,
                DialogWhenLargeActivity.class).setHomeAsUp().setFragment(SchedulesFragment.class)
                .setTitle(R.string.schedules).start();
    }

    /**
     * Binds each cursor row to a ScheduleViewHolder. Item ids come from the _id column, so the
     * stable ids hold only while _id is unique per row.
     */
    private final class ScheduleAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {
        private final int colorControlNormal;
        /**
         * Column indexes are refreshed for every non-null cursor in changeCursor. A column missing
         * from the cursor gives -1 from getColumnIndex.
         */
        private int colId, colEnabled, colTimeInDay, colDaysInWeek, colStopAfter,
                colChannelDisplayName, colChannelLogoUri;

        public ScheduleAdapter(@NonNull Context context) {
            super(context);
            // Stable ids let RecyclerView match views to rows by _id when the loader swaps in a
            // new cursor.
            setHasStableIds(true);

            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, -1);
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            // A null cursor leaves the old indexes as they are. They are resolved before
            // super.changeCursor so they already match the new cursor when it is swapped in.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colEnabled = cursor.getColumnIndex("enabled");
                colTimeInDay = cursor.getColumnIndex("time_in_day");
                colDaysInWeek = cursor.getColumnIndex("days_in_week");
                colStopAfter = cursor.getColumnIndex("stop_after");
                colChannelDisplayName = cursor.getColumnIndex(COLUMN_CHANNEL_DISPLAY_NAME);
                colChannelLogoUri = cursor.getColumnIndex(COLUMN_CHANNEL_LOGO_URI);
            }
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Moving the shared cursor is a side effect that bindScheduleViewHolder relies on,
            // since it reads columns right after calling getItemId and never moves the cursor
            // itself.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__schedules__list_item__schedule, parent, false);
            return new ScheduleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only ScheduleViewHolder is ever created, so the check just guards the cast.
            if (holder instanceof ScheduleViewHolder) bindScheduleViewHolder((ScheduleViewHolder) holder, position);
        }

        private void bindScheduleViewHolder(@NonNull ScheduleViewHolder holder, int position) {
            // This must come first, because it positions the cursor for every read below.
            final long rowId = getItemId(position);
            final int enabled = getCursor().getInt(colEnabled);
            final long timeInDay = getCursor().getLong(colTimeInDay);
            final int daysInWeek = getCursor().getInt(colDaysInWeek);
            final long stopAfter = getCursor().getLong(colStopAfter);
            final String channelDisplayName = getCursor().getString(colChannelDisplayName);
            final String channelLogoUri = getCursor().getString(colChannelLogoUri);

            // Detach the listener first so that recycling the view does not trigger an update
            holder.switchEnabled.setOnCheckedChangeListener(null);
            holder.switchEnabled.setChecked(enabled == 1);
            holder.switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The write goes through a batch operation on the provider's authority and is
                    // not applied to the cursor here; the loader is expected to deliver a fresh
                    // cursor once the row changes. The alarms are re-armed after the write.
                    final Uri uri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class, rowId);
                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, uri.getAuthority())
                            .addOperations(CPOBuilder.newUpdate(uri).withValue("enabled", isChecked ? 1 :
                                    0).build()).addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(
                                    getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).start();
                }
            });

            // An empty or null logo URI falls back to the placeholder logo's resource URI so the
            // drawee never keeps the logo of the recycled row.
            if (TextUtils.isEmpty(channelLogoUri))
                holder.draweeLogo.setImageURI
                        (Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio));
            else holder.draweeLogo.setImageURI(Uri.parse(channelLogoUri));
            holder.textTitle.setText(channelDisplayName);
            // Tints the menu icon with the theme's colorControlNormal, which is read once in the
            // adapter constructor.
            holder.imageMenu.setColorFilter(colorControlNormal);
            holder.imageMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu menu = new PopupMenu(getContext(), v);
                    menu.inflate(R.menu.fragment__schedules__list_item__schedule);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any item other than delete returns false, so the menu reports it as
                            // unhandled.
                            boolean processed = true;
                            switch (item.getItemId()) {
                                case R.id.action__delete:
                                    // Deletes this row's item URI in a one-operation batch. As
                                    // with the switch, the list changes only when the loader
                                    // delivers a new cursor.
                                    final Uri uri = SimpleContract.getContentItemUri(getContext(),
                                            RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, rowId);
                                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, uri.getAuthority())
                                            .addOperations(CPOBuilder.newDelete(uri).build()
                                            ).start();
                                    break;
                                default:
                                    processed = false;
                            }
                            return processed;
                        }
                    });
                    menu.show();
                }
            });

            // time_in_day is an offset in milliseconds added to the start of today. For example,
            // 30,600,000 ms is 8.5 hours after midnight, so the row shows 08:30 in whatever format
            // formatSameDayTime produces.
            holder.textTimeInDay.setText(DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() +
                    timeInDay));

            // An empty day string hides the days line. Otherwise the text is set and the line is
            // made visible again, since a recycled view may have been hidden.
            final CharSequence daysInWeekStr = ScheduleItemFragment.formatDaysInWeekString(daysInWeek);
            if (TextUtils.isEmpty(daysInWeekStr)) holder.textDaysInWeek.setVisibility(View.GONE);
            else {
                holder.textDaysInWeek.setText(daysInWeekStr);
                holder.textDaysInWeek.setVisibility(View.VISIBLE);
            }

            // A zero or negative stop_after hides the stop line. Visibility is set in both
            // branches because views are recycled.
            if (stopAfter > 0) {
                holder.textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
                holder.textStopAfter.setVisibility(View.VISIBLE);
            } else holder.textStopAfter.setVisibility(View.GONE);

            // rowId is captured on each bind, so a recycled view always opens the editor for the
            // row it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScheduleItemFragment.startActivityAsEditor(getContext(), rowId);
                }
            });
        }

        /**
         * Looks up every child view once, when the holder is created, so binding only sets values.
         */
        public final class ScheduleViewHolder extends RecyclerView.ViewHolder {
            @NonNull
            public final SimpleDraweeView draweeLogo;
            @NonNull
            public final CompoundButton switchEnabled;
            @NonNull
            public final ImageView imageMenu;
            @NonNull
            public final TextView textTitle, textTimeInDay, textDaysInWeek, textStopAfter;

            public ScheduleViewHolder(@NonNull View itemView) {
                super(itemView);
                draweeLogo = Views.findById(itemView,
                        R.id.fragment__schedules__list_item__schedule__drawee__radio_logo);
                switchEnabled = Views.findById(itemView,
                        R.id.fragment__schedules__list_item__schedule__switch__enabled);
                imageMenu = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__image__menu);
                textTitle = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__text__title);
                textTimeInDay = Views.findById(itemView,
                        R.id.fragment__schedules__list_item__schedule__text__time_in_day);
                textDaysInWeek = Views.findById(itemView,
                        R.id.fragment__schedules__list_item__schedule__text__days_in_week);
                textStopAfter = Views.findById(itemView,
                        R.id.fragment__schedules__list_item__schedule__text__stop_after);
            }
        }
    }

    /**
     * Prefix for the join's column aliases, which makes them unlikely to collide with any column
     * name that schedules.* brings in.
     */
    private static final String UUID = "d62b2738_db2f_4d43_80b8_2b688110f352";
    private static final String COLUMN_CHANNEL_DISPLAY_NAME = UUID + "__channel_display_name";
    private static final String COLUMN_CHANNEL_LOGO_URI = UUID + "__channel_logo_uri";

    /**
     * The loader id is taken from Ids.newUid when the fragment instance is created. Every loader
     * callback compares against it.
     */
    private final int idLoaderSchedules = Ids.newUid();
    private ScheduleAdapter scheduleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for the options menu so that onCreateOptionsMenu is called and the add action
        // can appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleAdapter = new ScheduleAdapter(getContext());
        setAdapter(scheduleAdapter);
        setEmptyText(R.string.text__no_schedules);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add action is inflated only while the fragment's user-visible hint is true.
        if (getUserVisibleHint()) inflater.inflate(R.menu.fragment__schedules, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.action__add:
                // Opens the editor without a row id.
                ScheduleItemFragment.startActivityAsEditor(getContext());
                break;
            default:
                processed = false;
        }
        return processed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onViewCreated has created scheduleAdapter, which onLoadFinished
        // calls without a null check.
        getLoaderManager().initLoader(idLoaderSchedules, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> ret = null;
        // The selection argument carries a whole SQL statement, and the URI carries a flag
        // parameter set to TRUE_AS_STRING. Projection, selection args and sort order are null
        // because the statement sets its own columns and ORDER BY. The INNER JOIN leaves out
        // schedules whose channel_id has no matching radio_channels row. Any other loader id
        // yields null.
        if (id == idLoaderSchedules) {
            // Raw SQL query: schedules joined with their radio channels' display names and logos
            ret = new CursorLoader(getContext(), SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.Schedules.class).buildUpon().appendQueryParameter(
                    "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                    SimpleContract.TRUE_AS_STRING).build(), null, Strings.join(
                    "SELECT", "schedules.*", ',', "radio_channels.display_name",
                    "AS", COLUMN_CHANNEL_DISPLAY_NAME, ',', "radio_channels.logo_uri", "AS", COLUMN_CHANNEL_LOGO_URI,
                    "FROM", "schedules", "INNER", "JOIN", "radio_channels",
                    "ON", "schedules.channel_id", '=', "radio_channels.channel_id",
                    "ORDER", "BY", "time_in_day"
            ), null, null);
        }
        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        // Hands the new cursor to the adapter, which re-resolves the column indexes before
        // swapping the cursor in.
        if (id == idLoaderSchedules) scheduleAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // Clears the adapter's cursor when the loader's data is no longer available.
        if (id == idLoaderSchedules) scheduleAdapter.changeCursor(null);
    }

}
