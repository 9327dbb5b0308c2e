package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.Nullable;

/**
 * String utilities.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Joins {@code String.valueOf} of each part with single spaces, e.g. {@code join("a", '=', 1)}
     * gives {@code "a = 1"}; a null part gives "null".
     */
    public static String join(Object... parts) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) result.append(' ');
            result.append(parts[i]);
        }
        return result.toString();
    }

    /**
     * {@code toString()} of the object, trimmed if asked; null for null.
     */
    @Nullable
    public static String toString(@Nullable Object o, boolean trim) {
        return o == null ? null : trim ? o.toString().trim() : o.toString();
    }

    /**
     * The trimmed string; null for null.
     */
    @Nullable
    public static String toString(@Nullable String s) {
        return toString(s, true);
    }
}
