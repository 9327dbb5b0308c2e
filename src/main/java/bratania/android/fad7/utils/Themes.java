package bratania.android.fad7.utils;

import android.app.Activity;
import android.support.v7.appcompat.R;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import bratania.android.res.Ru;
import bratania.android.underdogs.NonNull;

/**
 * Theme utilities.
 */
public final class Themes {

    private Themes() {
    }

    /**
     * Gives a toolbar that is about to become the action bar the theme's action bar look: the
     * {@code colorPrimary} background and the {@code actionBarPopupTheme}, each only where the
     * toolbar has none yet.
     */
    public static void applyActionBarTheme(@NonNull Activity activity, @NonNull Toolbar toolbar) {
        if (toolbar.getBackground() == null)
            toolbar.setBackgroundColor(Ru.getAttrColor(activity, R.attr.colorPrimary, 0));
        TypedValue value = new TypedValue();
        if (toolbar.getPopupTheme() == 0 && activity.getTheme().resolveAttribute(R.attr.actionBarPopupTheme, value, true))
            toolbar.setPopupTheme(value.resourceId);
    }
}
