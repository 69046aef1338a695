package com.norridor.kumpulanlagureligiramadhan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a track file, local or on the web.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Callback callback;

    public FileTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }
}
