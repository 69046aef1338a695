/*
 * Fills the outer player's track fields once track details finish loading, then swaps dialog 3 for
 * dialog 2. The item always supplies the title and location. Artist, album and year come from the
 * details, or fall back to empty strings.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582701355_68165f304e$17 implements TrackInfoListener
{
    final Audioplayer_1582701355_68165f304e outer;
    final AudioItem item;

    Audioplayer_1582701355_68165f304e$17(Audioplayer_1582701355_68165f304e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1582701355_68165f304e.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result still completes the update. The fields are blanked instead, so the dialog
        // shows no values left over from an earlier track.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1582701355_68165f304e.access$5100(outer);
        outer.trackInfoReady = true;
        Audioplayer_1582701355_68165f304e.access$5500(outer);
        outer.showDialog(2);
    }
}
