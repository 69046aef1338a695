/*
 * Fills the outer player's track fields from the item alone, leaving artist, album, year and
 * comment empty. It then marks the info as ready and replaces dialog 3 with dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582701355_68165f304e$18 implements Runnable
{
    final Audioplayer_1582701355_68165f304e outer;
    final AudioItem item;

    Audioplayer_1582701355_68165f304e$18(Audioplayer_1582701355_68165f304e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1582701355_68165f304e.access$5300(outer);
        // Unlike the details listener, this calls access$5500 before the fields are set rather
        // than after trackInfoReady.
        Audioplayer_1582701355_68165f304e.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1582701355_68165f304e.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
