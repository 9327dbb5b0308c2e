package bratania.android.fad7;

import android.os.Messenger;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Gives a {@link Fad7} the messenger its results and events go to.
 *
 * @param <T> the requesting fragment type.
 */
public interface MessengerProvider<T> {

    /**
     * @param fad7 the requesting fragment; its task id tells the tasks apart.
     * @return the messenger, or {@code null} to receive nothing.
     */
    @Nullable
    Messenger getMessenger(@NonNull T fad7);
}
