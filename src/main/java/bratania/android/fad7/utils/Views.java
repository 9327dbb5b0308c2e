/*
 * Static helpers that find a view cast to the caller's chosen type, and hide or show the soft
 * keyboard for a view through the input method service.
 */
package bratania.android.fad7.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * View utilities.
 */
public final class Views {

    private Views() {
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T findById(@NonNull Activity activity, int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the result
        // is used; an unknown id gives null.
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T findById(@NonNull View view, int id) {
        return (T) view.findViewById(id);
    }

    public static void hideSoftInput(@NonNull Context context, @NonNull View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service nothing happens.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(@NonNull Context context, @NonNull View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
