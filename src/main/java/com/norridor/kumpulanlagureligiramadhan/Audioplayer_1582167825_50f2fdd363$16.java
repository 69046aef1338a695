/*
 * Download callback tied to one player instance and track. A successful load passes the TrackInfo2
 * with the captured track to the outer class's static handleLoadResult. An error stores the cache
 * URI on the player only for codes -3 and -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167825_50f2fdd363$16 implements Downloader.DownloadListener {

    final Audioplayer_1582167825_50f2fdd363 this$0;

    final AudioItem val$track;

    Audioplayer_1582167825_50f2fdd363$16(Audioplayer_1582167825_50f2fdd363 outer,
                                      AudioItem track) {
        this.this$0 = outer;
        this.val$track = track;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Audioplayer_1582167825_50f2fdd363.handleLoadResult(this.this$0, this.val$track, trackInfo2);
    }

    @Override
    public final void onError(String cacheUri, int errorCode) {
        // Remember the cache location for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code is ignored, leaving cacheUri unchanged.
            this.this$0.cacheUri = cacheUri;
        }
    }
}
