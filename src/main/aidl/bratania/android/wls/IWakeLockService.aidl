package bratania.android.wls;

import android.os.Bundle;
import bratania.android.wls.IWakeLockServiceEventListener;

/**
 * Binder interface of a WakeLockService.
 */
interface IWakeLockService {

    /**
     * Registers a listener; it gets onStateChanged with the current state at once.
     */
    void registerEventListener(IWakeLockServiceEventListener listener);

    void unregisterEventListener(IWakeLockServiceEventListener listener);

    /**
     * -2 while any command runs, -1 when none does (wake lock released).
     */
    int getServiceState();

    /**
     * A bundle the service keeps under the key, or null.
     */
    Bundle getBundleValue(String key);
}
