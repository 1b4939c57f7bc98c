// Stand-in for the analytics service's helper: the analytics service is not rebuilt, so nothing
// is sent; it keeps only whether analytics are on.
package com.evsania.kayaahmet.sarkilar;

import android.content.Context;

public final class AnalyticsHelper {
    private static volatile boolean enabled;

    private AnalyticsHelper() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
