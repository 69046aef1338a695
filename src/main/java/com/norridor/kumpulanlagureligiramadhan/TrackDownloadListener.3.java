/*
 * Relays download outcomes for one AudioItem to the owning player: a loaded TrackInfo2 goes to
 * setStatus, and an error may record the failed filename.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1582100189_f50a472ade owner;

    TrackDownloadListener(final Audioplayer_1582100189_f50a472ade container, final AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        owner.setStatus(item, trackInfo2);
    }

    @Override
    public final void onError(final String filename, final int errorCode) {
        // Only error codes -3 and -1 record the filename; any other code is dropped.
        if ((errorCode == -3)
                || ((errorCode == -1))) {
            owner.failedFileName = filename;
        }
    }
}
