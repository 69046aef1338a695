/*
 * Forwards download callbacks for one audio item to the player activity: completion goes to its
 * static track-info handler, and errors -3 or -1 record the URL in failedDownloadUrl.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackDownloadListener implements Downloader.DownloadListener {

    final AudioItem item;
    final Audioplayer_1582093543_432e9fc4d8 activity;

    TrackDownloadListener(Audioplayer_1582093543_432e9fc4d8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /** Handles download complete */
    @Override
    public final void onDownloadComplete(TrackInfo2 trackInfo)
    {
        Audioplayer_1582093543_432e9fc4d8.onTrackInfoDownloaded(activity, item, trackInfo);
    }

    /** Handles download errors */
    @Override
    public final void onDownloadError(String url, int error)
    {
        // Any other error code is dropped, leaving failedDownloadUrl unchanged.
        if (error == -3 || error == -1)
        {
            activity.failedDownloadUrl = url;
        }
    }
}
