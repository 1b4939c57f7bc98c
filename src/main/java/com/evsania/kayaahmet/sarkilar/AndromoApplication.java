package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

import a.a.a.a_2;
import a.a.a.e;

/**
 * Application entry point: keeps static resources and context and records launch data for the rate
 * prompt.
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    static void setAnalyticsEnabled(boolean enabled) {
        if (enabled) {
            AnalyticsHelper.enable();
        } else {
            AnalyticsHelper.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before any class from a secondary dex
        // is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        // Set before AppInitializer runs so that code using getAppContext sees a non-null context.
        appContext = getApplicationContext();
        AppInitializer.initialize();

        a_2 rateThisApp = a_2.a(this);

        rateThisApp.c = 1;

        rateThisApp.d = 0;

        rateThisApp.e_3 = 1;

        // Custom text
        rateThisApp.b_3.g_3 = R.string.rate_popup_text;

        // Store the install date on the first launch
        if (rateThisApp.a_5.getSharedPreferences("android_rate_pref_file", 0)
                .getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = e.a(rateThisApp.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // Count this launch
        Context rateContext = rateThisApp.a_5;
        // Reads the stored launch count and stores it plus one, so each process start counts one
        // launch.
        int launchTimes = e.c(rateThisApp.a_5) + 1;
        SharedPreferences.Editor editor = e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
