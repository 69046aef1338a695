/*
 * Track-info listener for one item that fills the player's track fields from the lookup result,
 * then closes one dialog and opens another.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582178719_d3e3b404b2$17 implements TrackInfoListener {
    final Audioplayer_1582178719_d3e3b404b2 outer;
    final AudioItem item;

    Audioplayer_1582178719_d3e3b404b2$17(Audioplayer_1582178719_d3e3b404b2 o, AudioItem i) {
        outer = o;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1582178719_d3e3b404b2.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result still completes the flow: artist, album and genre are set to empty strings
        // instead of keeping the previous track's values.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is cleared whatever the lookup returned.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1582178719_d3e3b404b2.access$5100(outer);
        // The flag is set only once every track field has been written.
        outer.trackInfoAvailable = true;
        Audioplayer_1582178719_d3e3b404b2.access$5500(outer);
        outer.showDialog(2);
    }
}
