package bratania.android.wls;

import android.os.Message;

/**
 * Events of a WakeLockService, called on binder threads.
 */
oneway interface IWakeLockServiceEventListener {

    void onStateChanged(int newState);

    void onMessage(in Message msg);
}
