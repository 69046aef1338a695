/*
 * Receives download callbacks for one audio item and reports back to the owning Audio305935. A
 * finished download goes to its static showTrackInfo along with the item, and some status codes
 * record the cache file name.
 */
package com.norridor.kumpulanlagureligiramadhan;

/**
 * TrackInfoDownloadListener
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    /**
     * Item.
     */
    private final AudioItem item;

    /**
     * A Audio305935.
     */
    private final Audio305935 outer;

    TrackInfoDownloadListener(final Audio305935 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo2 trackInfo) {
        Audio305935.showTrackInfo(outer, item, trackInfo);
    }

    @Override
    public final void onDownloadStatus(final String httpCacheFilename, final int status) {
        // Any other status leaves lastBadHtml as it was, so a later call does not clear a name
        // recorded earlier.
        if (status == -3 ||
                status == -1) {
            // Keep the cache file name for these error codes.
            outer.lastBadHtml = httpCacheFilename;
        }
    }
}
