package com.evsania.kayaahmet.sarkilar;

import android.content.Context;

/**
 * The text that stands for the app when there is nothing else to share: its name.
 */
public final class AppTextProvider {
    private AppTextProvider() {
    }

    /** The string resource id of the app's name. */
    public static int getTextResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getText(Context context, int resId) {
        return context.getString(resId != -1 && resId != 0 ? resId : getTextResId(context));
    }
}
