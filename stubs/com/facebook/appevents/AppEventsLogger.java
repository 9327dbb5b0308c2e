// Stand-in for the Facebook SDK's AppEventsLogger: logs and sends nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    public static void activateApp(Context context) {}

    public static void deactivateApp(Context context) {}

    private AppEventsLogger() {}
}
