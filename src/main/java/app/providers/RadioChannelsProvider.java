package app.providers;

import android.util.SparseIntArray;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.underdogs.NonNull;

import java.util.Calendar;

/**
 * Regions, radio channels, schedules, podcasts and podcast episodes. Regions, podcasts and episodes
 * keep the web service's ids as {@code _id}; a channel keeps its server id in {@code channel_id}.
 */
public final class RadioChannelsProvider extends SimpleProvider {

    public RadioChannelsProvider() {
        super("radio_channels.db", 1);
    }

    @NonNull
    @Override
    protected String[] getSchema() {
        return new String[]{
                "CREATE TABLE regions (_id INTEGER PRIMARY KEY, display_name TEXT, " +
                        "sub_channel_count INTEGER NOT NULL DEFAULT 0, last_update INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "channel_id INTEGER NOT NULL UNIQUE, region_id INTEGER NOT NULL, display_name TEXT, " +
                        "logo_uri TEXT, stream_uri TEXT, favorite INTEGER NOT NULL DEFAULT 0, " +
                        "last_played INTEGER NOT NULL DEFAULT 0)",
                // A new schedule shows as enabled in its editor, so enabled defaults to 1.
                "CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "enabled INTEGER NOT NULL DEFAULT 1, time_in_day INTEGER NOT NULL DEFAULT 0, " +
                        "days_in_week INTEGER NOT NULL DEFAULT 0, channel_id INTEGER, backup_media_uri TEXT, " +
                        "stop_after INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE podcasts (_id INTEGER PRIMARY KEY, title TEXT, logo_uri TEXT)",
                "CREATE TABLE podcast_episodes (_id INTEGER PRIMARY KEY, podcast_id INTEGER NOT NULL, " +
                        "title TEXT, logo_uri TEXT, media_uri TEXT)"};
    }

    /**
     * Table {@code regions}: {@code _id} (server id), {@code display_name}, {@code sub_channel_count},
     * {@code last_update} (epoch ms of the last fetch of its channels, 0: never).
     */
    public static final class Regions {
        private Regions() {}
    }

    /**
     * Table {@code radio_channels}: {@code _id}, {@code channel_id} (server id), {@code region_id}
     * ({@code regions._id}), {@code display_name}, {@code logo_uri}, {@code stream_uri},
     * {@code favorite} (1/0), {@code last_played} (epoch ms, 0: never).
     */
    public static final class RadioChannels {
        private RadioChannels() {}
    }

    /**
     * Table {@code schedules}: {@code _id}, {@code enabled} (1/0), {@code time_in_day} (ms after
     * midnight), {@code days_in_week} (flags of {@link #DAYS_IN_WEEK}, 0: once), {@code channel_id},
     * {@code backup_media_uri}, {@code stop_after} (ms, 0: none).
     */
    public static final class Schedules {

        /**
         * The day flags of {@code days_in_week}, Monday to Sunday. Stored in the database: keep the
         * values.
         */
        public static final int[] DAYS_IN_WEEK = {1, 2, 4, 8, 16, 32, 64};

        /**
         * @return each flag of {@link #DAYS_IN_WEEK} mapped to its {@link Calendar#DAY_OF_WEEK}.
         */
        @NonNull
        public static SparseIntArray getMapScheduleDaysToCalendarDays() {
            final SparseIntArray result = new SparseIntArray(DAYS_IN_WEEK.length);
            // Monday is 2 and Sunday is 1 in Calendar.
            for (int i = 0; i < DAYS_IN_WEEK.length; i++) result.put(DAYS_IN_WEEK[i], (i + 1) % 7 + 1);
            return result;
        }

        /**
         * @return whether the flags hold today's (local calendar) day.
         */
        public static boolean daysInWeekIncludesTodayCalendar(int daysInWeek) {
            return (daysInWeek & DAYS_IN_WEEK[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]) != 0;
        }

        private Schedules() {}
    }

    /**
     * Table {@code podcasts}: {@code _id} (server id), {@code title}, {@code logo_uri}.
     */
    public static final class Podcasts {
        private Podcasts() {}
    }

    /**
     * Table {@code podcast_episodes}: {@code _id} (server id), {@code podcast_id}
     * ({@code podcasts._id}), {@code title}, {@code logo_uri}, {@code media_uri}.
     */
    public static final class PodcastEpisodes {
        private PodcastEpisodes() {}
    }
}
