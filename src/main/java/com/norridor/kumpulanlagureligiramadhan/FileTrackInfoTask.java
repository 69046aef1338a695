package com.norridor.kumpulanlagureligiramadhan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a track file, local or on the web.
 */
public class FileTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public FileTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String track) {
        if (track.startsWith("http://") || track.startsWith("https://")) {
            retriever.setDataSource(track, new HashMap<String, String>());
        } else {
            retriever.setDataSource(track);
        }
    }
}
