/*
 * Track-info callback that fills the player's info fields from the captured track and the
 * TrackInfo it receives. It then refreshes the view, resets playback and swaps dialog 3 for dialog
 * 2. Title and description always come from the track, while artist, album and genre come from the
 * TrackInfo.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167825_50f2fdd363$17 implements TrackInfoListener {

    final Audioplayer_1582167825_50f2fdd363 this$0;

    final AudioItem val$track;

    Audioplayer_1582167825_50f2fdd363$17(Audioplayer_1582167825_50f2fdd363 outer,
                                      AudioItem track) {
        this.this$0 = outer;
        this.val$track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1582167825_50f2fdd363.prepareTrackDisplay(this.this$0);
        this.this$0.infoTitle = this.val$track.title;
        // A null TrackInfo sets empty strings, so no values from a previous track stay on screen.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment field is always cleared, whatever TrackInfo contains.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$track.description;
        Audioplayer_1582167825_50f2fdd363.updateTrackView(this.this$0);
        // The flag is set after updateTrackView and before showDialog(2), in that order.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1582167825_50f2fdd363.resetPlayback(this.this$0);
        this.this$0.showDialog(2);
    }
}
