package com.norridor.kumpulanlagureligiramadhan;

import android.os.Environment;

/**
 * When the offline cache may store files.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Files may be cached while the storage that holds the cache is mounted. */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
