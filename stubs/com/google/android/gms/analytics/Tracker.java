// Stand-in for Google Analytics' Tracker: logs and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker() {}

    public void setScreenName(String screenName) {}

    public void send(Map<String, String> hit) {}
}
