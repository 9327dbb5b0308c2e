package bratania.android.underdogs;

/**
 * Marks a field, parameter or return value that is never {@code null}. Documentation only.
 */
public @interface NonNull {
}
