/*
 * Declares the offline-cache operations that screens call, each naming a track by its URL string:
 * downloading, queueing, cancelling and deleting files, looking entries up, and setting an entry's
 * state, size and completeness, plus a listener type that receives a URL with its new state.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.PendingIntent;

/**
 * What the screens ask of the offline cache.
 */
public interface CacheController {

    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    boolean download(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String url);

    boolean containsItem(String url);

    boolean isFileCached(String url);

    void setStatus(String url, CacheItem.CacheState state);

    void setSize(String url, int size);

    void setComplete(String url, boolean complete);

    void setSizeAndStatus(String url, int size, CacheItem.CacheState state);

    String getCacheDirectory();
}
