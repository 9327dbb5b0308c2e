package app;

import android.app.Application;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;

/**
 * The application. Its stand-ins for outside SDKs (stubs/) need no start-up work, so it only hands
 * out loggers.
 */
public final class App extends Application {

    /**
     * The log tag of every line the app writes.
     */
    private static final String TAG = "RadioApp";

    /**
     * @param subTag kept unchanged as {@link Go#subTag}, so {@code newGo(go.subTag)} gives the same
     *               prefix again.
     */
    @NonNull
    public static Go newGo(@NonNull String subTag) {
        return new Go(TAG, subTag);
    }
}
