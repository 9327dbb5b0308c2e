package bratania.android.underdogs;

/**
 * Lists the permissions a method needs. Documentation only.
 */
public @interface Permissions {

    String[] names();
}
