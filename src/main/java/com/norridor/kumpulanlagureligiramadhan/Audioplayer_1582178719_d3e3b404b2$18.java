/*
 * Fallback for one item that fills the player's track fields with just the item's title and URL,
 * blanks the rest, and then shows the same dialog as the listener path.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582178719_d3e3b404b2$18 implements Runnable {
    final Audioplayer_1582178719_d3e3b404b2 outer;
    final AudioItem item;

    Audioplayer_1582178719_d3e3b404b2$18(Audioplayer_1582178719_d3e3b404b2 o, AudioItem i) {
        outer = o;
        item = i;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1582178719_d3e3b404b2.access$5300(outer);
        // Unlike the listener path, this call runs before the fields are written.
        Audioplayer_1582178719_d3e3b404b2.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1582178719_d3e3b404b2.access$5100(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
