/*
 * Holds fixed constants that identify the library: its name, code name, version, UUID, log tag and
 * release date; a private constructor blocks instances.
 */
package bratania.android.net;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Library main class.
 * 
 */
public final class Net
{

    public static final @NonNull String LIB_NAME = "Net";

    public static final @NonNull String LIB_CODE_NAME = "net";

    public static final @NonNull String LIB_VERSION_NAME = "1.2.0";

    public static final @NonNull String UUID = "d6214c65-2207-4a66-aea2-cad2817b52d2";

    /**
     * The tag ends with the same version text as LIB_VERSION_NAME, so change both together.
     */
    public static final @NonNull String TAG = "NET_9104E59C_1.2.0";

    public static final @NonNull Calendar RELEASE_DATE = new GregorianCalendar(2017, Calendar.DECEMBER, 2);

    /** Utility class. */
    private Net()
    {
    }

}/* END CLASS */
