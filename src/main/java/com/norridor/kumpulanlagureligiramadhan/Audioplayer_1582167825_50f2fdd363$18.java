/*
 * Fallback that fills the player's info fields from the captured track alone, clearing artist,
 * album, genre and comment. It then refreshes the view and swaps dialog 3 for dialog 2. Unlike the
 * TrackInfo callback, it calls resetPlayback before setting the fields rather than after the view
 * update.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167825_50f2fdd363$18 implements Runnable {

    final Audioplayer_1582167825_50f2fdd363 this$0;

    final AudioItem val$track;

    Audioplayer_1582167825_50f2fdd363$18(Audioplayer_1582167825_50f2fdd363 outer,
                                      AudioItem track) {
        this.this$0 = outer;
        this.val$track = track;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1582167825_50f2fdd363.prepareTrackDisplay(this.this$0);
        Audioplayer_1582167825_50f2fdd363.resetPlayback(this.this$0);
        this.this$0.infoTitle = this.val$track.title;
        // No track details are available on this path, so every field except title and description
        // is blanked.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$track.description;
        Audioplayer_1582167825_50f2fdd363.updateTrackView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
