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

    /** Reads a track's title, album, artist and year tags with MediaMetadataRetriever. */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private final Callback callback;

        TagTask(Callback callback) {
            this.callback = callback;
        }

        /** Gives the retriever the track to read. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws Exception;

        @Override
        @SafeVarargs
        protected final String[] doInBackground(P... tracks) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, tracks[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // already released
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            if (callback != null) {
                callback.onTrackInfoLoaded(tags != null ? tags[0] : null, tags != null ? tags[1] : null,
                        tags != null ? tags[2] : null, tags != null ? tags[3] : null);
            }
        }
    }
}
