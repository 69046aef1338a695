/*
 * Runnable that shows the track dialog with no looked-up info: it closes dialog 3, fills title and
 * path from the item, blanks artist, album, genre and comment, marks the info ready and shows
 * dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        // Unlike AudioplayerActivity$17, access$5500 runs here before the fields are filled.
        AudioplayerActivity.access$5500(this.player);
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        AudioplayerActivity.access$5100(this.player);
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
