// Stand-in for the ad service's helper: the ad service is not rebuilt, so no banner is loaded and
// nothing shows.
package com.evsania.kayaahmet.sarkilar;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the container; the stand-in leaves the container empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state when a screen comes back; the stand-in has none. */
    public static void reset() {
    }
}
