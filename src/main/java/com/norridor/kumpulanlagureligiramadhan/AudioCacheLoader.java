/*
 * Each request is handled on the IntentService worker thread, one after another. The file name in
 * the request selects a private app file, and read parses its JSON into a map. The answer is sent
 * through LocalBroadcastManager, so only receivers in this process get it, and the action's last
 * word carries the outcome.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a saved cache map from the app's files, registers it with AudioCacheService under its
 * file name and reports LOADED, FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache map saved under the file name. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The buffer is sized from the file's length first. The loop keeps reading because one
        // read may return fewer bytes than asked, and it stops when the buffer is full or the
        // stream ends.
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int done = 0;
            int n;
            while (done < data.length && (n = in.read(data, done, data.length - done)) != -1) {
                done += n;
            }
        }
        // The map gets the default capacity, not one kept in the file. fromJson puts the items in
        // directly, so nothing is trimmed or deleted while reading.
        return AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8), AudioCacheService.defaultCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
        String result;
        // A missing or empty name is an error without touching the disk. A name whose file is
        // absent is reported separately as FILE_NOT_FOUND.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast." + result);
        // With this category added, a receiver's filter must list DEFAULT too, since an intent
        // matches only filters that hold all its categories.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the answer, including the file name.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
