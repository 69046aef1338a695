/*
 * Runnable that removes dialog 3 and fills the player's info fields for one item without track
 * details: title and path come from the item, while artist, album, year and comment are blank. It
 * then sets trackInfoReady and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582703443_6f3079f8a2$18 implements Runnable {
    Audioplayer_1582703443_6f3079f8a2$18(Audioplayer_1582703443_6f3079f8a2 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override public void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1582703443_6f3079f8a2.access$5300(this.this$0);
        Audioplayer_1582703443_6f3079f8a2.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1582703443_6f3079f8a2.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }

    final Audioplayer_1582703443_6f3079f8a2 this$0;
    final AudioItem val$item;
}
