/*
 * Download listener bound to an owner and an audio item: a finished download is passed to the
 * owner together with that item, and only error codes -3 and -1 record their message in
 * owner.downloadError.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582099192_a7c92e8cc1$16 implements Downloader.DownloadListener {
    final Audioplayer_1582099192_a7c92e8cc1 owner;
    final AudioItem audioItem;

    Audioplayer_1582099192_a7c92e8cc1$16(final Audioplayer_1582099192_a7c92e8cc1 owner, final AudioItem audioItemParam) {
        this.owner = owner;
        this.audioItem = audioItemParam;
    }

    @Override
    public final void onComplete(final TrackInfo2 download) {
        Audioplayer_1582099192_a7c92e8cc1.access$3300(this.owner, this.audioItem, download);
    }

    @Override
    public final void onError(final String error, final int errorCode) {
        switch (errorCode) {
            // Any other error code falls through the switch and is ignored.
            case -3:
            case -1: {
                this.owner.downloadError = error;
            }
        }
    }
}
