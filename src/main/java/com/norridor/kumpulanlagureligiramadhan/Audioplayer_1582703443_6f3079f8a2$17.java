/*
 * Track-info callback for one item: it removes dialog 3, fills the player's info fields from the
 * item's title and path and from info, sets trackInfoReady and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582703443_6f3079f8a2$17 implements TrackInfoListener {
    Audioplayer_1582703443_6f3079f8a2$17(Audioplayer_1582703443_6f3079f8a2 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1582703443_6f3079f8a2.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null info still leads to dialog 2, with artist, album and year blank; the comment is
        // always blank.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1582703443_6f3079f8a2.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1582703443_6f3079f8a2.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    final Audioplayer_1582703443_6f3079f8a2 this$0;
    final AudioItem val$item;
}
