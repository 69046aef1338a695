package com.norridor.kumpulanlagureligiramadhan;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.content.res.TypedArray;

/**
 * Values read from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Whether the theme asks lists to fit their column count to the reference width. */
    public static boolean isColumnLayoutEnabled(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.columnLayoutEnabled});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The theme's reference width in pixels, which its span count divides into columns. */
    public static int getReferenceWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.columnReferenceWidth});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The color that the theme attribute holds, or 0. */
    public static int resolveColor(Activity activity, int attr) {
        return getColor(activity, attr, 0);
    }

    /** The resource id that the theme attribute holds, or 0. */
    public static int resolveThemeRes(Activity activity, int attr) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A context with the given theme style applied over the activity's. */
    public static Context getThemeStyle(Activity activity, int style) {
        return new ContextThemeWrapper(activity, style);
    }

    /** The primary text color of the themed context. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text color of the themed context, or the fallback. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
