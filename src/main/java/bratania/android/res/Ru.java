package bratania.android.res;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import bratania.android.underdogs.NonNull;

/**
 * Resource utilities.
 */
public final class Ru {

    private Ru() {
    }

    public static int getColor(@NonNull Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * @return the colour of the theme attribute, or {@code defaultColor} when the theme lacks it.
     */
    public static int getAttrColor(@NonNull Context context, int attrRes, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true))
            return defaultColor;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? getColor(context, value.resourceId) : defaultColor;
    }

    /**
     * @return whether the two integer resources have the same value.
     */
    public static boolean sameInt(@NonNull Context context, int integerRes1, int integerRes2) {
        return context.getResources().getInteger(integerRes1) == context.getResources().getInteger(integerRes2);
    }
}
