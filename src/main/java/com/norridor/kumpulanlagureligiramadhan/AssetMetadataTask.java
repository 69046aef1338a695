package com.norridor.kumpulanlagureligiramadhan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, album, artist and year tags of an asset track.
 */
public class AssetMetadataTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws Exception {
        try (AssetFileDescriptor fd = track) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
