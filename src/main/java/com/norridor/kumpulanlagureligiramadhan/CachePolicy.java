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

    /** Cached files may be used while the storage that holds them can be read. */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads start by themselves while files may be cached. */
    public static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
