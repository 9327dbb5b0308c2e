package bratania.android.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique ids, e.g. for loaders of several instances sharing one LoaderManager.
 */
public final class Ids {

    private static final AtomicInteger LAST_UID = new AtomicInteger(0x10000);

    private Ids() {
    }

    /**
     * @return a fresh id, never returned before in this process.
     */
    public static int newUid() {
        return LAST_UID.incrementAndGet();
    }
}
