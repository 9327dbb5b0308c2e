package bratania.android.underdogs;

/**
 * Marks a field, parameter or return value that may be {@code null}. Documentation only.
 */
public @interface Nullable {
}
