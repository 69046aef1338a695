/*
 * Receives track info for one AudioItem and fills the activity's track fields from it, then shows
 * the player tile, marks the track ready, animates to the current index and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582174319_f780ea585a$17 implements TrackInfoCallback {
    final Audioplayer_1582174319_f780ea585a activity;
    final AudioItem item;

    Audioplayer_1582174319_f780ea585a$17(Audioplayer_1582174319_f780ea585a self, AudioItem item) {
        activity = self;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the reset. Each detail falls back to an empty string when
        // trackInfo is null, album included.
        activity.removeDialog(3);
        // The reset comes before the fields are filled so it cannot clear them; trackPath and
        // trackDescription always come from the item, never from the track info.
        activity.resetTrackState();
        activity.trackPath = item.path;
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackGenre = "";
        }
        activity.trackAlbum = trackInfo != null ? trackInfo.album : "";
        activity.trackDescription = item.description;
        activity.showPlayerTile();
        activity.trackReady = true;
        activity.animateToCurrentIndex();
        activity.showDialog(2);
    }

}
