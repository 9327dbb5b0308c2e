package bratania.android.go;

import android.util.Log;

import bratania.android.underdogs.NonNull;

/**
 * A small logger over {@link Log}: every line goes under one tag, prefixed with {@link #subTag}.
 */
public class Go {

    @NonNull
    public final String subTag;
    private final String tag;

    public Go(@NonNull String tag, @NonNull String subTag) {
        this.tag = tag;
        this.subTag = subTag;
    }

    public void d(String msg) {
        Log.d(tag, subTag + ": " + msg);
    }

    public void i(String msg) {
        Log.i(tag, subTag + ": " + msg);
    }

    public void e(Throwable t) {
        Log.e(tag, subTag + ": " + t, t);
    }
}
