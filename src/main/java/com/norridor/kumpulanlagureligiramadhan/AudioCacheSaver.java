/*
 * Each request names a file. The map that AudioCacheService has registered under that name is
 * written to the app's private file of the same name, as toJson renders it. On API 26 and later,
 * the service enters the foreground with a download notification as soon as it is created. The
 * static write and startForeground are shared with AudioCacheUpdater. The outcome goes out as a
 * local broadcast whose action ends in SAVED or ERROR and carries the request's extras.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves the cache map that AudioCacheService registered under a file name to the app's files
 * and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the cache map under the file name. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content. openFileOutput writes to the same directory
        // getFileStreamPath reads from, which is where AudioCacheLoader.read looks.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void startForeground(Service service, int id) {
        // Below API 26 nothing is posted, since only services started with startForegroundService
        // need it.
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 2 is this service's. AudioCacheUpdater uses 3 and AudioService 1, so
        // each keeps its own notification.
        startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default. It stays ERROR when no map is registered under the name, and then
        // nothing is written.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries the request's extras, the file name among them.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
