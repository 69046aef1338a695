package com.norridor.kumpulanlagureligiramadhan;

import android.app.Activity;

/**
 * The app's defaults for the screens' theme color and title.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** The theme's primary color. */
    public static int getDefaultTheme(Activity activity) {
        return ThemeUtils.resolveColor(activity, R.attr.colorPrimary);
    }

    /** The app's name, for texts that name it. */
    public static String getDefaultTitle(Activity activity, int themeColor) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
}
