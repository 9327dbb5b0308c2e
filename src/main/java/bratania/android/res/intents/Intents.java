package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;

/**
 * Intent utilities.
 */
public final class Intents {

    private Intents() {
    }

    /**
     * Takes a persistable permission on {@code data.getData()}, so the URI stays readable later. A
     * URI that offers no such grant is logged and ignored.
     *
     * @param flags {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} and/or
     *              {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION}.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void takePersistableUriPermission(@NonNull Context context, @NonNull Intent data, int flags) {
        try {
            context.getContentResolver().takePersistableUriPermission(data.getData(), flags);
        } catch (RuntimeException e) {
            Log.e("Intents", e.toString());
        }
    }
}
