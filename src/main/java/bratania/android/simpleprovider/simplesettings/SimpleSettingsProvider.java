/*
 * Keeps typed settings as text rows in one SQLite table, served by the SimpleProvider base class.
 * SimpleSettings turns each value into its string form and inserts it through the content resolver
 * at a table URI built from the provider and nested class names. Reads query that URI by name and
 * parse the text back. Because the name column replaces on conflict, every insert also acts as an
 * update.
 */
package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Keeps {@link SimpleSettings}: table {@code simple_settings}, one row per name, values as text.
 */
public final class SimpleSettingsProvider extends SimpleProvider {

    /**
     * Version 1. Raising it makes the base helper drop simple_settings and create it again, which
     * loses every stored setting.
     */
    public SimpleSettingsProvider() {
        super("simple_settings.db", 1);
    }

    /**
     * The table name must stay the snake_case of SimpleSettings ("SimpleSettings" gives
     * "simple_settings"), because both the URI and the upgrade drop derive it from that class.
     */
    @NonNull
    @Override
    protected String[] getSchema() {
        // Writing a name again replaces its row.
        return new String[]{"CREATE TABLE simple_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, value TEXT)"};
    }

    /**
     * Typed key/value settings kept through {@link SimpleSettingsProvider}. Each key is written and
     * read with one type; a missing value gives the default.
     */
    public static final class SimpleSettings {

        private SimpleSettings() {
        }

        public static void setValue(@NonNull Context context, @NonNull String key, long value) {
            put(context, key, Long.toString(value));
        }

        public static void setValue(@NonNull Context context, @NonNull String key, int value) {
            put(context, key, Integer.toString(value));
        }

        public static void setValue(@NonNull Context context, @NonNull String key, boolean value) {
            put(context, key, Boolean.toString(value));
        }

        /**
         * A null value is stored as SQL NULL. getValue then returns null, so every getter gives
         * its default.
         */
        public static void setValue(@NonNull Context context, @NonNull String key, @Nullable String value) {
            put(context, key, value);
        }

        public static long getLong(@NonNull Context context, @NonNull String key, long defaultValue) {
            final String value = getValue(context, key);
            // The text must be a decimal long. Text written as a boolean, such as "true", makes
            // parseLong throw.
            return value == null ? defaultValue : Long.parseLong(value);
        }

        public static int getInt(@NonNull Context context, @NonNull String key, int defaultValue) {
            // The long is narrowed by a cast, so a stored 4294967297 reads back as 1.
            return (int) getLong(context, key, defaultValue);
        }

        public static boolean getBoolean(@NonNull Context context, @NonNull String key, boolean defaultValue) {
            final String value = getValue(context, key);
            // parseBoolean gives true only for "true", ignoring case. Any other stored text gives
            // false, not the default.
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        /**
         * The stored text, or null when missing.
         */
        @Nullable
        public static String getValue(@NonNull Context context, @NonNull String key) {
            // A table URI with no item segment, so the provider uses the selection name=?
            // unchanged.
            final Cursor cursor = context.getContentResolver().query(getUri(context),
                    new String[]{"value"}, "name=?", new String[]{key}, null);
            try {
                // The name is unique, so there is at most one row. An absent name gives no row and
                // null.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        private static void put(Context context, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put("name", key);
            values.put("value", value);
            // Inserting an existing name replaces its row, which gets a new _id, and the provider
            // notifies the table URI.
            context.getContentResolver().insert(getUri(context), values);
        }

        private static Uri getUri(Context context) {
            return SimpleContract.getContentUri(context, SimpleSettingsProvider.class, SimpleSettings.class);
        }
    }
}
