/*
 * Track-info callback for one item: it closes dialog 3, calls access$5300, fills the player's
 * track fields from the item and the received info, calls access$5100, marks the info ready, calls
 * access$5500 and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        this.player.trackTitle = this.item.title;
        // A null info blanks artist, album and genre rather than keeping the previous track's
        // values; title and path always come from the item.
        if (info != null) {
            this.player.trackArtist = info.artist;
            this.player.trackAlbum = info.album;
            this.player.trackGenre = info.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        AudioplayerActivity.access$5100(this.player);
        this.player.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.player);
        this.player.showDialog(2);
    }
}
