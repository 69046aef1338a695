package com.norridor.kumpulanlagureligiramadhan;

import android.content.Context;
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
}
