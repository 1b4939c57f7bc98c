package com.evsania.kayaahmet.sarkilar;

import android.content.Context;

/**
 * App-wide set-up that needs the application context: it applies the stored analytics setting.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return;
        }
        // Analytics stay off until the user turns them on in the settings.
        AndromoApplication.setAnalyticsEnabled(
                context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                        .getBoolean("analytics_enabled", false));
    }
}
