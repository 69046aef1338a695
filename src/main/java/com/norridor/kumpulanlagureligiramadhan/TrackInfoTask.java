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

    /** Told a stream's status. */
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo2 trackInfo);

        /** The stream's status page could not be had; by default, no information is shown. */
        default void onTrackInfoFailed(String url) {
            onTrackInfoLoaded(TrackInfo2.empty());
        }

        default void onTrackInfoCancelled() {
        }
    }

    /** Told a track's tags; null for each one that it lacks. */
    public interface Callback {
        void onTrackInfoLoaded(String title, String album, String artist, String year);

        /** The track could not be read; by default, it shows as one without tags. */
        default void onTrackInfoFailed(String reason) {
            onTrackInfoLoaded(null, null, null, null);
        }

        default void onTrackInfoCancelled() {
        }
    }

    /** Reads a track's title, album, artist and year tags with MediaMetadataRetriever. */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private final Callback callback;

        TagTask(Callback callback) {
            this.callback = callback;
        }

        /** Gives the retriever the track to read. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws Exception;

        private String failure;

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
                failure = String.valueOf(e.getMessage());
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
            if (callback != null && tags == null) {
                callback.onTrackInfoFailed(failure);
            } else if (callback != null) {
                callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                callback.onTrackInfoCancelled();
            }
        }
    }
}
