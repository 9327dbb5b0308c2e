package bratania.android.underdogs;

/**
 * Describes a key (of an intent extra, an argument or a setting): the types of its value and
 * whether it goes in, out or both. Documentation only.
 */
public @interface Param {

    enum Type {
        INPUT, OUTPUT, IN_OUT
    }

    Class<?>[] dataTypes();

    Type type();
}
