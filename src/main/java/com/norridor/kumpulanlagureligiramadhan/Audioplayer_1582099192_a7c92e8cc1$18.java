/*
 * Fills the owner's track-info fields using only the item's title and file, with every other field
 * blank, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582099192_a7c92e8cc1$18 implements Runnable {
    final Audioplayer_1582099192_a7c92e8cc1 owner;
    final AudioItem audioItem;

    Audioplayer_1582099192_a7c92e8cc1$18(final Audioplayer_1582099192_a7c92e8cc1 owner, final AudioItem audioItemParam) {
        this.owner = owner;
        this.audioItem = audioItemParam;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1582099192_a7c92e8cc1.access$5300(this.owner);
        // Unlike the TrackInfoListener version, this calls access$5500 before the fields are
        // filled and before trackInfoReady is set.
        Audioplayer_1582099192_a7c92e8cc1.access$5500(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoFile = this.audioItem.file;
        Audioplayer_1582099192_a7c92e8cc1.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
