/*
 * Runs one action: it downloads the podcasts of the stored web-service country, each with its
 * nested episodes, and turns them into podcast rows and episode rows. It then makes the provider's
 * podcast and episode tables match those rows in one batch, using
 * RadioChannelsUpdaterService.sync. All other intents go to the base WakeLockService. A class-wide
 * lock stops two updates from overlapping, and any failure is logged without storing a new
 * last-update time.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.App;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the podcasts and podcast episodes of the country {@link AppSettings#getWebServiceCountryCode}
 * gives from {@link RadioWebService}, matched by the server's ids.
 */
public final class PodcastUpdaterService extends WakeLockService {

    /**
     * The action name is prefixed with the class name so it cannot clash with the base service's
     * actions.
     */
    private static final String ACTION_UPDATE_ALL_PODCASTS = PodcastUpdaterService.class.getName()
            + ".UPDATE_ALL_PODCASTS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action is handled by the base class and gets its default return value.
        if (!ACTION_UPDATE_ALL_PODCASTS.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);
        // The update runs as a base-class command, and START_NOT_STICKY means the system does not
        // restart the service with this intent after killing it.
        executeCommand(new Updater(intent, flags, startId));
        return START_NOT_STICKY;
    }

    private final class Updater extends CommandHandler {

        private final Go go = App.newGo("PodcastUpdater");

        Updater(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            // One update at a time, so two runs do not insert the same rows.
            synchronized (PodcastUpdaterService.class) {
                try {
                    final String country = AppSettings.getWebServiceCountryCode(getContext());
                    // If no country is set, nothing is fetched and the last-update time stays as
                    // it was.
                    if (TextUtils.isEmpty(country)) return;
                    final JSONArray podcasts = RadioWebService.getPodcasts(getContext(), country);
                    // A single pass over the response fills both lists, so each episode is read
                    // while its parent podcast object is at hand.
                    final List<ContentValues> podcastRows = new ArrayList<>(), episodeRows = new ArrayList<>();
                    for (int i = 0; i < podcasts.length(); i++) {
                        final JSONObject p = podcasts.getJSONObject(i);
                        final ContentValues values = new ContentValues();
                        // The server id is stored as _id, which is the key sync matches on, so a
                        // second run updates rows instead of adding new ones.
                        values.put("_id", p.getLong("id"));
                        values.put("title", p.getString("title"));
                        // The logo is optional, so optString does not throw when it is missing,
                        // while a missing id or title aborts the whole update.
                        values.put("logo_uri", p.optString("logo"));
                        podcastRows.add(values);
                        // If any podcast lacks an episodes array, the run is aborted before any
                        // operation has been built, so no table is changed.
                        final JSONArray episodes = p.getJSONArray("episodes");
                        for (int j = 0; j < episodes.length(); j++) {
                            final JSONObject e = episodes.getJSONObject(j);
                            final ContentValues episode = new ContentValues();
                            episode.put("_id", e.getLong("id"));
                            // Each episode points to its parent by the podcast's server id, which
                            // is the same value stored as that podcast's _id.
                            episode.put("podcast_id", p.getLong("id"));
                            episode.put("title", e.getString("title"));
                            episode.put("logo_uri", e.optString("logo"));
                            episode.put("media_uri", e.getString("media"));
                            episodeRows.add(episode);
                        }
                    }
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    final Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Podcasts.class);
                    // A null scope means any podcast row whose id the server no longer lists is
                    // deleted, across the whole table.
                    RadioChannelsUpdaterService.sync(getContentResolver(), ops, uri, "_id", podcastRows,
                            null, null);
                    // Episodes are synced across the whole table as well, so episodes of removed
                    // podcasts are deleted because they are missing from episodeRows.
                    RadioChannelsUpdaterService.sync(getContentResolver(), ops,
                            SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.PodcastEpisodes.class),
                            "_id", episodeRows, null, null);
                    // Both syncs only added operations; nothing is written until this one batch
                    // runs, on the authority that both tables share.
                    getContentResolver().applyBatch(uri.getAuthority(), ops);
                    // The timestamp is stored only after applyBatch returned without throwing.
                    AppSettings.setPodcastsLastUpdate(getContext(), System.currentTimeMillis());
                } catch (Throwable t) {
                    // Errors are logged and swallowed, so the caller is not told that the update
                    // failed.
                    go.e(t);
                }
            }
        }
    }

    /**
     * Builds intents for this service.
     */
    public static final class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * This is the only way to build an intent, and it always carries
         * ACTION_UPDATE_ALL_PODCASTS.
         */
        @NonNull
        public static IntentBuilder newAllPodcastsUpdater(@NonNull Context context) {
            return new IntentBuilder(context);
        }

        private IntentBuilder(@NonNull Context context) {
            super(context, PodcastUpdaterService.class, ACTION_UPDATE_ALL_PODCASTS, null);
        }
    }
}
