/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the track, its
 * asset folder and the sound type from the extras. store() adds a MediaStore entry and copies the
 * track's bytes into it, and the entry's uri then becomes the default for that type. Every request
 * ends in one local broadcast, either RINGTONE_SET or ERROR, and both carry the sound type.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it from its asset,
 * cached file or URL into the shared folder of that sound type, adds it to MediaStore and makes
 * it the default. Reports RINGTONE_SET or ERROR to the screen.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys this service reads and the actions of its reply broadcasts.
     */
    private static final String PREFIX = "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Turns a missing item or a live stream into an IOException, so it takes the same
            // error reply path as a failed copy.
            if (item == null || item.source.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, ""));
            }
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Adds a copy of the track to MediaStore as a sound of the type: through MediaStore itself
     * from Android 10 on, as a file in the shared folder of the type before.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own shared folders; any other type goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = item.uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        name = name.length() > 0 ? name : "track.mp3";
        // Takes the MIME type from the extension, with audio/mpeg when the extension is unknown.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        // From Android 10 on, MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH;
        // before that, the entry points at a file in the public folder through DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(Build.VERSION.SDK_INT >= 29 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A failed insert leaves nothing to write into, so it is reported with the file name as
        // the message.
        if (uri == null) {
            throw new IOException(name);
        }
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        // Picks the source in this order: the asset under the folder (or the asset root when the
        // folder is null or empty), the cached download, then the URL itself.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getPath(item.uri))
                : new URL(item.uri).openStream();
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // Removes the half-made MediaStore entry so a failed copy leaves no broken sound
            // behind, then rethrows for the error reply.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
