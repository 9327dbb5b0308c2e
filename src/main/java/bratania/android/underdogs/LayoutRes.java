package bratania.android.underdogs;

/**
 * Marks an int that is a layout resource id. Documentation only.
 */
public @interface LayoutRes {
}
