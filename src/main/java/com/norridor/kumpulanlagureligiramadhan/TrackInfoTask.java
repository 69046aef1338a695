package com.norridor.kumpulanlagureligiramadhan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what is known of a track off the main thread and hands it to the screen.
 *
 * @param <P> what the task reads: a URL or an asset's file descriptor
 * @param <R> what it hands on
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Told a stream's status; TrackInfo2.empty() when it cannot be had. */
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo2 trackInfo);
    }

    /** Told a track's tags; null for each one that cannot be had. */
    public interface Callback {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Reads the tags of a track whose data source the retriever has been given. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /** Hands tags read by readTags, or none, to the callback. */
    static void deliver(Callback callback, String[] tags) {
        if (callback != null) {
            if (tags == null) {
                callback.onTrackInfoLoaded(null, null, null, null);
            } else {
                callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
