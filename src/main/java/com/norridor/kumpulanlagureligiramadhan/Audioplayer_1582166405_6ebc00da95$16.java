/*
 * A download listener tied to one audio item. A result is passed with that item to the player's
 * touchInCachedTrackInfo. A failure with code -3 or -1 stores its message in the player's
 * trackInfoError, and any other failure code is ignored.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackResultCallback implements Downloader.DownloadListener {
    final Audioplayer_1582166405_6ebc00da95 audioplayer;
    final AudioItem item;

    TrackResultCallback(Audioplayer_1582166405_6ebc00da95 audioplayer, AudioItem i) {
        this.audioplayer = audioplayer;
        this.item = i;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        audioplayer.touchInCachedTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onFailure(String str, int i) {
        switch(i) {
            case -3:
                audioplayer.trackInfoError = str;
                break;
            case -1:
                audioplayer.trackInfoError = str;
                break;
            default:
                break;
        }
    }
}
