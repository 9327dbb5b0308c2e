// Stand-in for Google Analytics' HitBuilders: builds empty hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static final class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    private HitBuilders() {}
}
