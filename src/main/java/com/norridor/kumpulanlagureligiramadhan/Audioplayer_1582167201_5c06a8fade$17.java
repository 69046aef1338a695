/*
 * Handles track metadata for one AudioItem. It removes dialog 3, clears the old track info and
 * fills the activity's fields from the item and the TrackInfo, using empty strings when info is
 * null. It then refreshes the display, marks the info ready, resets playback and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167201_5c06a8fade$17 implements TrackInfoListener {
    private final Audioplayer_1582167201_5c06a8fade activity;
    private final AudioItem item;

    Audioplayer_1582167201_5c06a8fade$17(Audioplayer_1582167201_5c06a8fade activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1582167201_5c06a8fade.clearTrackInfo(this.activity);
        this.activity.title = this.item.title;
        if (info != null) {
            this.activity.artist = info.artist;
            this.activity.album = info.album;
            this.activity.genre = info.genre;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.notes = "";
        this.activity.path = this.item.path;
        Audioplayer_1582167201_5c06a8fade.updateDisplay(this.activity);
        // Set after updateDisplay, so the display is refreshed before the info is marked ready.
        this.activity.infoReady = true;
        Audioplayer_1582167201_5c06a8fade.resetPlayback(this.activity);
        this.activity.showDialog(2);
    }
}
