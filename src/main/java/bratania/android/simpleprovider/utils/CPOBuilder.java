/*
 * Static shortcuts that start ContentProviderOperation builders, which callers finish with values
 * and build into batch operations.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import bratania.android.underdogs.NonNull;

/**
 * Starts ContentProviderOperation builders.
 */
public final class CPOBuilder {

    private CPOBuilder() {
    }

    @NonNull
    public static ContentProviderOperation.Builder newInsert(@NonNull Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    /**
     * An update of the rows that match the selection (no selection args).
     */
    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri, String selection) {
        // The selection args are null, so the selection should carry its values inline, for
        // example quoted with SQLite.escape. Against an item URI, SimpleProvider puts _id=? before
        // it.
        return ContentProviderOperation.newUpdate(uri).withSelection(selection, null);
    }

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }
}
