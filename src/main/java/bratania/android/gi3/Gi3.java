package bratania.android.gi3;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * In-app broadcasts over {@link LocalBroadcastManager}. Receivers are the {@code shouldUseGi3()} and
 * {@code onReceiveGi3Broadcast()} hooks of {@code ActivityWithFragments} and {@code Fad7}.
 */
public final class Gi3 {

    private Gi3() {
    }

    public static void sendBroadcast(@NonNull Context context, @NonNull String action) {
        sendBroadcast(context, new Intent(action));
    }

    public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @param base filter to copy, may be {@code null}.
     * @return a new filter with {@code base}'s content plus the given actions.
     */
    @NonNull
    public static IntentFilter newIntentFilter(@Nullable IntentFilter base, @NonNull String... actions) {
        IntentFilter result = base != null ? new IntentFilter(base) : new IntentFilter();
        for (String action : actions)
            result.addAction(action);
        return result;
    }
}
