/*
 * Returns the versionName of the app's own installed package, or an empty string when it has none
 * or the package cannot be found.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed package's version.
 */
public final class AppVersionUtils {
    private AppVersionUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
