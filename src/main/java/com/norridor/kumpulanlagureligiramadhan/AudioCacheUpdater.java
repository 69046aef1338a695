/*
 * A request names a cache file, an item key and the path of a downloaded file. The map is the one
 * AudioCacheService has registered under that name; failing that, the saved file read with
 * AudioCacheLoader.read; failing that, an empty map of default capacity. The item is then pointed
 * at the file, marked complete and DOWNLOADED, and the whole map is written back with
 * AudioCacheSaver.write. Like the saver, the service enters the foreground on API 26 and later and
 * answers with a local broadcast ending in SAVED or ERROR.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks an item as downloaded in a cache file other than the one AudioCacheService works on, and
 * saves that file. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.KEY");
        String path = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.PATH");
        String result = "ERROR";
        // Any other action, a missing or empty file name, or a null key or path ends as ERROR. An
        // empty path is not refused.
        if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    // A map read from disk or made new here is not registered with
                    // AudioCacheService; it is only written back.
                    cache = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.read(this, fileName)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // setPath keeps only the file's name, so getPath later finds the file only if it
                // lies in the map's cache directory. The first of these calls creates the item if
                // needed, which may trim the oldest item and delete its file.
                cache.setPath(key, path);
                cache.setComplete(key, true);
                // For a map read or made here, statusListener is null, so no one is told of the
                // change.
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries the request's extras, including the key and path.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
