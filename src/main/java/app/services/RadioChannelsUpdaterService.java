/*
 * Handles two actions: refreshing the country's region list, or fetching one region's channels.
 * For all regions, it reads the region table and returns early if the table is not empty and
 * shouldUpdate says no. Otherwise it fetches the regions, syncs them, deletes channels of regions
 * that are gone, stores the time, and then re-fetches channels for regions that had been loaded
 * before. A single region is fetched if it was never loaded, or else when shouldUpdate allows it;
 * shouldUpdate checks for Wi-Fi and for data age. The static sync and deleteOthers methods turn
 * server rows into ContentProviderOperations, and PodcastUpdaterService uses them too.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.App;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the regions and radio channels of the country {@link AppSettings#getWebServiceCountryCode}
 * gives from {@link RadioWebService}. State -2 while it works, -1 after.
 */
public final class RadioChannelsUpdaterService extends WakeLockService {

    /**
     * CLASSNAME prefixes the action and extra names of this service.
     */
    private static final String CLASSNAME = RadioChannelsUpdaterService.class.getName();

    private static final String ACTION_UPDATE_ALL_REGIONS = CLASSNAME + ".UPDATE_ALL_REGIONS";
    private static final String ACTION_UPDATE_REGION = CLASSNAME + ".UPDATE_REGION";

    /**
     * This is the row _id of the region, read with -1 as the default.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    private static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";
    /**
     * False (default): the server is skipped while the data is younger than {@link #UPDATE_PERIOD}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    private static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";
    /**
     * False (default): the server is asked only over Wi-Fi, unless the data is missing.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    private static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * Data younger than this (two days) is kept unless the server is always asked.
     */
    private static final long UPDATE_PERIOD = 2L * 24 * 3600 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both update actions start a command; anything else goes to the base class.
        if (ACTION_UPDATE_ALL_REGIONS.equals(intent.getAction()) || ACTION_UPDATE_REGION.equals(intent.getAction())) {
            executeCommand(new Updater(intent, flags, startId));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class Updater extends CommandHandler {

        private final Go go = App.newGo("RadioChannelsUpdater");

        Updater(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            // One update at a time, so two runs do not insert the same rows.
            synchronized (RadioChannelsUpdaterService.class) {
                try {
                    final String country = AppSettings.getWebServiceCountryCode(getContext());
                    // If no country is set, no table is changed.
                    if (TextUtils.isEmpty(country)) return;
                    final boolean always = getIntent().getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false);
                    final boolean allNetworks = getIntent().getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false);
                    final Uri regionsUri = SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
                    if (ACTION_UPDATE_REGION.equals(getIntent().getAction())) {
                        // A region id that is not in the table, including the default -1 if no
                        // such row exists, makes the run return at once.
                        final long regionId = getIntent().getLongExtra(EXTRA_REGION_ID, -1);
                        final Cursor c = getContentResolver().query(regionsUri, new String[]{"last_update"},
                                "_id=?", new String[]{Long.toString(regionId)}, null);
                        final long lastUpdate;
                        try {
                            if (!c.moveToFirst()) return;
                            lastUpdate = c.getLong(0);
                        } finally {
                            c.close();
                        }
                        // A last_update of 0 or less means the channels were never loaded, so they
                        // are fetched on any network. For example, lastUpdate 0 fetches even
                        // without Wi-Fi.
                        if (lastUpdate <= 0 || shouldUpdate(always, allNetworks, lastUpdate))
                            updateRegion(country, regionId);
                        // The region action never goes on to refresh the region list.
                        return;
                    }

                    final List<Long> fetchedRegions = new ArrayList<>();
                    // An empty region table forces a fetch on any network and at any age.
                    boolean empty = true;
                    final Cursor c = getContentResolver().query(regionsUri, new String[]{"_id", "last_update"},
                            null, null, null);
                    try {
                        while (c.moveToNext()) {
                            empty = false;
                            // Only regions whose channels were loaded before (last_update > 0) are
                            // re-fetched after the list is refreshed.
                            if (c.getLong(1) > 0) fetchedRegions.add(c.getLong(0));
                        }
                    } finally {
                        c.close();
                    }
                    // The age check uses one app-wide timestamp, not the last_update of each
                    // region.
                    if (!empty && !shouldUpdate(always, allNetworks,
                            AppSettings.getRadioChannelsLastUpdate(getContext())))
                        return;

                    final JSONArray regions = RadioWebService.getRegions(getContext(), country);
                    final List<ContentValues> rows = new ArrayList<>();
                    for (int i = 0; i < regions.length(); i++) {
                        final JSONObject r = regions.getJSONObject(i);
                        final ContentValues values = new ContentValues();
                        values.put("_id", r.getLong("id"));
                        values.put("display_name", r.getString("name"));
                        // The server's channel_count is stored first; updateRegion later
                        // overwrites it with the number of channels actually fetched.
                        values.put("sub_channel_count", r.getInt("channel_count"));
                        rows.add(values);
                    }
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    // A null scope deletes any region that the server no longer lists.
                    final List<String> ids = sync(getContentResolver(), ops, regionsUri, "_id", rows, null, null);
                    // The channels of regions that are gone go too.
                    ops.add(deleteOthers(getChannelsUri(), "region_id", ids, null, null));
                    // Regions and channels share an authority, so one batch covers both.
                    getContentResolver().applyBatch(regionsUri.getAuthority(), ops);
                    // The timestamp is stored before the per-region re-fetches, so if one of those
                    // fails, this run still counts as done.
                    AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());

                    // The regions whose channels were fetched before get theirs again.
                    for (long regionId : fetchedRegions)
                        if (ids.contains(Long.toString(regionId)) && !isCancelled())
                            updateRegion(country, regionId);
                } catch (Throwable t) {
                    go.e(t);
                }
            }
        }

        /**
         * @return whether the server is to be asked for data of that age.
         */
        private boolean shouldUpdate(boolean always, boolean allNetworks, long lastUpdate) {
            // Without allNetworks, a connected Wi-Fi network is required even when always is true.
            // For example, always=true on mobile data gives false.
            if (!allNetworks) {
                final NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi == null || !wifi.isConnected()) return false;
            }
            // With the two-day period, data fetched 72 hours ago gives true, while data fetched 24
            // hours ago gives false unless always is set.
            return always || System.currentTimeMillis() - lastUpdate >= UPDATE_PERIOD;
        }

        /**
         * Fetches the channels of a region and sets its channel count and last update.
         */
        private void updateRegion(@NonNull String country, long regionId) throws Exception {
            final JSONArray channels = RadioWebService.getChannels(getContext(), country, regionId);
            final List<ContentValues> rows = new ArrayList<>();
            for (int i = 0; i < channels.length(); i++) {
                final JSONObject ch = channels.getJSONObject(i);
                final ContentValues values = new ContentValues();
                // The server id goes into channel_id, which is the sync key, and region_id is
                // fixed to the requested region.
                values.put("channel_id", ch.getLong("id"));
                values.put("region_id", regionId);
                values.put("display_name", ch.getString("name"));
                values.put("logo_uri", ch.optString("logo"));
                values.put("stream_uri", ch.getString("stream"));
                rows.add(values);
            }
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The delete is limited to region_id = regionId, so channels of other regions are
            // kept. The existing ids are read from the whole table, though, so a channel_id
            // already present elsewhere is updated, and its region_id moves to this region.
            sync(getContentResolver(), ops, getChannelsUri(), "channel_id", rows, "region_id",
                    Long.toString(regionId));
            // The region's count becomes the number of channels fetched; for example, 12 rows give
            // a sub_channel_count of 12.
            ops.add(ContentProviderOperation.newUpdate(SimpleContract.getContentItemUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.Regions.class, regionId))
                    .withValue("last_update", System.currentTimeMillis())
                    .withValue("sub_channel_count", rows.size()).build());
            // The channel sync and the region stamp run in one batch.
            getContentResolver().applyBatch(getChannelsUri().getAuthority(), ops);
        }

        private Uri getChannelsUri() {
            return SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class);
        }
    }

    /**
     * Adds the operations that make a table hold the given rows, matched by the server id in
     * {@code idColumn}: existing rows are updated (their other columns kept), new ones inserted,
     * and the rows of the scope ({@code scopeColumn = scopeValue}, or all) that are not listed
     * deleted.
     *
     * @return the ids of the rows.
     */
    @NonNull
    static List<String> sync(@NonNull ContentResolver resolver, @NonNull List<ContentProviderOperation> ops,
                             @NonNull Uri table, @NonNull String idColumn, @NonNull List<ContentValues> rows,
                             @Nullable String scopeColumn, @Nullable String scopeValue) {
        // Existing ids are read from the whole table, ignoring the scope, and the match against
        // them decides update or insert.
        final Set<String> existing = new HashSet<>();
        final Cursor c = resolver.query(table, new String[]{idColumn}, null, null, null);
        try {
            while (c.moveToNext()) existing.add(c.getString(0));
        } finally {
            c.close();
        }
        final List<String> ids = new ArrayList<>();
        for (ContentValues values : rows) {
            // getAsString turns a Long such as 42 into "42", which matches the string read from
            // the cursor.
            final String id = values.getAsString(idColumn);
            ids.add(id);
            // An update matches on idColumn alone and writes only the given columns, so any other
            // columns keep their values; ids not yet in the table become inserts.
            ops.add((existing.contains(id)
                    ? ContentProviderOperation.newUpdate(table).withSelection(idColumn + "=?", new String[]{id})
                    : ContentProviderOperation.newInsert(table)).withValues(values).build());
        }
        // The delete is added after the updates and inserts, so the batch applies it last.
        ops.add(deleteOthers(table, idColumn, ids, scopeColumn, scopeValue));
        // The ids are returned in row order as strings; the caller uses them to delete dependent
        // rows and to check which regions remain.
        return ids;
    }

    /**
     * @return a delete of the rows of the scope ({@code scopeColumn = scopeValue}, or all) whose
     * {@code column} is not one of {@code keep}.
     */
    @NonNull
    static ContentProviderOperation deleteOthers(@NonNull Uri table, @NonNull String column,
                                                 @NonNull List<String> keep, @Nullable String scopeColumn,
                                                 @Nullable String scopeValue) {
        // The kept ids fill the placeholders first and the scope value goes last. For example,
        // keep ["3","7"] with scope region_id "5" gives "_id NOT IN (?,?) AND region_id=?" and
        // args [3, 7, 5].
        final List<String> args = new ArrayList<>(keep);
        final StringBuilder selection = new StringBuilder(column).append(" NOT IN (");
        // One placeholder is added for each kept id, separated by commas.
        for (int i = 0; i < keep.size(); i++) selection.append(i > 0 ? ",?" : "?");
        selection.append(')');
        // A null scopeColumn applies the delete to the whole table, and scopeValue is then not
        // used.
        if (scopeColumn != null) {
            selection.append(" AND ").append(scopeColumn).append("=?");
            args.add(scopeValue);
        }
        return ContentProviderOperation.newDelete(table)
                .withSelection(selection.toString(), args.toArray(new String[0])).build();
    }

    /**
     * Builds intents for this service.
     */
    public static final class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Fetches the country's regions, and the channels of the regions fetched before.
         */
        @NonNull
        public static IntentBuilder newAllRegionsUpdater(@NonNull Context context) {
            // This builder refreshes the region list, then re-fetches channels of regions that
            // were loaded before.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS);
        }

        /**
         * Fetches the channels of a region ({@code regions._id}).
         */
        @NonNull
        public static IntentBuilder newRegionUpdater(@NonNull Context context, long regionId) {
            // The region id goes into an extra; the update returns without fetching if no region
            // row has that _id.
            final IntentBuilder result = new IntentBuilder(context, ACTION_UPDATE_REGION);
            result.getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return result;
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, RadioChannelsUpdaterService.class, action, null);
        }

        @NonNull
        public IntentBuilder setAlwaysUpdateFromServer(boolean value) {
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, value);
            return this;
        }

        @NonNull
        public IntentBuilder setUpdateOnAllAvailableNetworks(boolean value) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, value);
            return this;
        }
    }
}
