package bratania.android.simpleprovider.utils;

import android.database.DatabaseUtils;

import bratania.android.underdogs.NonNull;

/**
 * SQLite utilities.
 */
public final class SQLite {

    private SQLite() {
    }

    /**
     * The text as a quoted SQL string literal: {@code it's} gives {@code 'it''s'}.
     */
    @NonNull
    public static String escape(@NonNull String text) {
        return DatabaseUtils.sqlEscapeString(text);
    }
}
