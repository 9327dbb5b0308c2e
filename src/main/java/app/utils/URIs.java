package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * URI helpers.
 */
public final class URIs {

    /**
     * The display name of an openable URI (such as a picked document), or its last path segment
     * when the provider gives none.
     */
    @Nullable
    public static String getOpenableUriDisplayName(@NonNull Context context, @NonNull Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0))
                        return cursor.getString(0);
                } finally {
                    cursor.close();
                }
        }
        return uri.getLastPathSegment();
    }

    private URIs() {}

}
