/*
 * Runnable for when no track info is available: it fills the activity's track fields with the
 * item's path and description and empty details, then shows the player tile, marks the track ready
 * and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582174319_f780ea585a$18 implements Runnable {
    final Audioplayer_1582174319_f780ea585a activity;
    final AudioItem item;

    Audioplayer_1582174319_f780ea585a$18(Audioplayer_1582174319_f780ea585a self, AudioItem item) {
        activity = self;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackState();
        // Unlike the track info callback, the animation here runs before the track fields are set.
        activity.animateToCurrentIndex();
        activity.trackPath = item.path;
        // No track info available: clear the details
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackGenre = "";
        activity.trackAlbum = "";
        activity.trackDescription = item.description;
        activity.showPlayerTile();
        activity.trackReady = true;
        activity.showDialog(2);
    }

}
