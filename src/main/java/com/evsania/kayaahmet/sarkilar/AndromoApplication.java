/*
 * Runs once per process, before any activity, to set up the app. It installs MultiDex when the
 * base context attaches. It keeps the application's Resources and Context in static fields for
 * code that has no Context of its own, starts AppInitializer and configures the rate prompt. It
 * writes the prompt's install date only once and raises its launch counter in the shared
 * preference file on every process start.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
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
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();

        // Configures the prompt with a one-day install wait, a launch-count threshold of zero and
        // a one-day remind interval.
        AppRate rateThisApp = AppRate.with(this);

        rateThisApp.setInstallDays(1);

        rateThisApp.setLaunchTimes(0);

        rateThisApp.setRemindInterval(1);

        // Custom text
        rateThisApp.setMessage(R.string.rate_popup_text);

        // Store the install date on the first launch
        if (getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // Count this launch
        // Reads the stored launch count and stores it plus one, so each process start counts one
        // launch.
        int launchTimes = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
