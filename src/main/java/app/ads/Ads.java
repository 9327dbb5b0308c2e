package app.ads;

import android.content.Context;

import app.R;

import bratania.android.res.Ru;
import bratania.android.underdogs.NonNull;

/**
 * Which kind of banner the lists use, read from {@code R.integer.ads__lists__banner_ad}: one of
 * {@code R.integer.ads__banner__normal} or {@code ads__banner__native} (or neither, for none).
 */
public final class Ads {

    public static boolean isUsingNormalBannerInLists(@NonNull Context context) {
        return Ru.sameInt(context, R.integer.ads__lists__banner_ad, R.integer.ads__banner__normal);
    }

    public static boolean isUsingNativeBannerInLists(@NonNull Context context) {
        return Ru.sameInt(context, R.integer.ads__lists__banner_ad, R.integer.ads__banner__native);
    }

    private Ads() {}
}
