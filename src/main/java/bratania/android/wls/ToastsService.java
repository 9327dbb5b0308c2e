/*
 * Shows toasts from string resource ids. It either shows them directly on the calling thread, or
 * starts this service with the text id and duration as extras. The service then shows the toast
 * from its main thread and stops itself.
 */
package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;

/**
 * Shows toasts; started by {@code startToShow*} so a toast outlives a finishing activity.
 */
public final class ToastsService extends Service {

    private static final String CLASSNAME = ToastsService.class.getName();
    private static final String EXTRA_TEXT = CLASSNAME + ".TEXT";
    private static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    /**
     * Shows a short toast now; call on the UI thread.
     */
    public static void toastShort(@NonNull Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void startToShowShortToast(@NonNull Context context, int text) {
        start(context, text, Toast.LENGTH_SHORT);
    }

    public static void startToShowLongToast(@NonNull Context context, int text) {
        start(context, text, Toast.LENGTH_LONG);
    }

    /**
     * The int is a string resource id, carried as an extra along with the Toast duration constant.
     */
    private static void start(Context context, int text, int duration) {
        context.startService(new Intent(context, ToastsService.class)
                .putExtra(EXTRA_TEXT, text).putExtra(EXTRA_DURATION, duration));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing duration extra gives 0, which is Toast.LENGTH_SHORT.
        Toast.makeText(this, intent.getIntExtra(EXTRA_TEXT, 0), intent.getIntExtra(EXTRA_DURATION, 0)).show();
        // stopSelf with this startId stops the service only if no later start has arrived, so a
        // toast requested meanwhile is still shown.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
