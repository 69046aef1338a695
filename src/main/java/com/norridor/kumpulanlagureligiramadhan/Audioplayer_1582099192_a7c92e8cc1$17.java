/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, then shows
 * dialog 2. It first removes dialog 3, blanks artist, album and year when the result is null, and
 * sets trackInfoReady before calling access$5500 and showing the dialog.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582099192_a7c92e8cc1$17 implements TrackInfoListener {
    final Audioplayer_1582099192_a7c92e8cc1 owner;
    final AudioItem audioItem;

    Audioplayer_1582099192_a7c92e8cc1$17(final Audioplayer_1582099192_a7c92e8cc1 owner, final AudioItem audioItemParam) {
        this.owner = owner;
        this.audioItem = audioItemParam;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this.owner.removeDialog(3);
        Audioplayer_1582099192_a7c92e8cc1.access$5300(this.owner);
        // The title and file always come from the audio item, not from the result, so they are set
        // even when the lookup returned null.
        this.owner.infoTitle = this.audioItem.title;
        if (result != null) {
            this.owner.infoArtist = result.artist;
            this.owner.infoAlbum = result.album;
            this.owner.infoYear = result.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoFile = this.audioItem.file;
        Audioplayer_1582099192_a7c92e8cc1.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        Audioplayer_1582099192_a7c92e8cc1.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
