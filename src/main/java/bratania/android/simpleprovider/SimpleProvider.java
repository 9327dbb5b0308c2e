package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.underdogs.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A ContentProvider over one SQLite database. Each public nested class of the subclass names a
 * table (see {@link SimpleContract}): {@code content://<authority>/<table>} is the table and
 * {@code .../<table>/<_id>} one row.
 * <ul>
 * <li>Query parameter {@code 8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql} =
 * {@link SimpleContract#TRUE_AS_STRING}: the selection (with its args) is run as the whole SQL
 * statement; projection and sort order are ignored.</li>
 * <li>Query parameter {@code 8f0c7dd3-8671-464d-982e-fa8d93658938.limit}: the most rows a query
 * returns.</li>
 * <li>Writes notify the table URI, {@link #applyBatch} once its transaction is committed. Cursors
 * watch their table URI; raw SQL cursors watch the whole authority, as they may join any
 * table.</li>
 * </ul>
 */
public abstract class SimpleProvider extends ContentProvider {

    private static final String PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";
    private static final String PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    private final String databaseName;
    private final int databaseVersion;
    private final Set<String> tables = new HashSet<>();
    /**
     * Table URIs changed by the batch running on this thread, notified after its commit.
     */
    private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<>();
    private SQLiteOpenHelper helper;

    /**
     * @param databaseName    file name of the database.
     * @param databaseVersion schema version; when it changes, the tables are dropped and created
     *                        again.
     */
    protected SimpleProvider(@NonNull String databaseName, int databaseVersion) {
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    /**
     * The statements that create the schema (tables, indexes), run in order on a new database.
     */
    @NonNull
    protected abstract String[] getSchema();

    @Override
    public boolean onCreate() {
        for (Class<?> c : getClass().getClasses()) tables.add(SimpleContract.getTableName(c));
        helper = new SQLiteOpenHelper(getContext(), databaseName, null, databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : getSchema()) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String table : tables) db.execSQL("DROP TABLE IF EXISTS " + table);
                onCreate(db);
            }
        };
        return true;
    }

    /**
     * No MIME types: nothing asks for them.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor;
        final Uri notificationUri;
        if (SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(PARAM_USE_RAW_SQL))) {
            cursor = db.rawQuery(selection, selectionArgs);
            notificationUri = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                    .path("/").build();
        } else {
            cursor = db.query(getTable(uri), projection, getWhere(uri, selection),
                    getWhereArgs(uri, selectionArgs), null, null, sortOrder, uri.getQueryParameter(PARAM_LIMIT));
            notificationUri = getTableUri(uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final long id = helper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(getTableUri(uri), id);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().update(getTable(uri), values,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().delete(getTable(uri), getWhere(uri, selection),
                getWhereArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    /**
     * Applies all operations in one transaction: all or none.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final Set<Uri> changes = new HashSet<>();
        final ContentProviderResult[] results;
        batchChanges.set(changes);
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            batchChanges.remove();
        }
        for (Uri uri : changes) notifyChange(uri);
        return results;
    }

    private void notifyChange(Uri uri) {
        uri = getTableUri(uri);
        final Set<Uri> changes = batchChanges.get();
        if (changes != null) changes.add(uri);
        else getContext().getContentResolver().notifyChange(uri, null);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    private static String getTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static Uri getTableUri(Uri uri) {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .appendPath(getTable(uri)).build();
    }

    /**
     * An item URI adds {@code _id=?} to the selection.
     */
    private static String getWhere(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ')';
    }

    private static String[] getWhereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        final String id = Long.toString(ContentUris.parseId(uri));
        if (selectionArgs == null) return new String[]{id};
        final String[] result = new String[selectionArgs.length + 1];
        result[0] = id;
        System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        return result;
    }
}
