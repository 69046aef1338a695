package com.norridor.kumpulanlagureligiramadhan;

/**
 * One entry of the offline cache: where a track's file is, and how far it got.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached file in the cache directory, empty while it has none. */
    public String fileName = "";
    /** True once the whole file is on the device. */
    public boolean complete;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
