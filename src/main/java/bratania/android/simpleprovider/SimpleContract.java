package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.underdogs.NonNull;

import java.util.Locale;

/**
 * URIs of {@link SimpleProvider} tables. A provider's authority is
 * {@code <package name>.<provider class simple name>}; a table is named by a nested class of the
 * provider, as the snake_case of its simple name ({@code RadioChannels} gives
 * {@code radio_channels}).
 */
public final class SimpleContract {

    /**
     * Value of a query parameter that is switched on, such as the provider's {@code use_raw_sql}.
     */
    public static final String TRUE_AS_STRING = "true";

    private SimpleContract() {
    }

    /**
     * {@code content://<authority>/<table>}.
     */
    @NonNull
    public static Uri getContentUri(@NonNull Context context, @NonNull Class<?> providerClass,
                                    @NonNull Class<?> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + '.' + providerClass.getSimpleName())
                .appendPath(getTableName(tableClass)).build();
    }

    /**
     * {@code content://<authority>/<table>/<id>}, the row with that {@code _id}.
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull Context context, @NonNull Class<?> providerClass,
                                        @NonNull Class<?> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    static String getTableName(Class<?> tableClass) {
        return tableClass.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
    }
}
