/*
 * Used when no metadata is available for one AudioItem. It removes dialog 3, clears the old info
 * and resets playback before the fields are set. It then shows only the item's title and path,
 * with empty artist, album, genre and notes, marks the info ready and opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167201_5c06a8fade$18 implements Runnable {
    private final Audioplayer_1582167201_5c06a8fade activity;
    private final AudioItem item;

    Audioplayer_1582167201_5c06a8fade$18(Audioplayer_1582167201_5c06a8fade activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1582167201_5c06a8fade.clearTrackInfo(this.activity);
        Audioplayer_1582167201_5c06a8fade.resetPlayback(this.activity);
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.notes = "";
        this.activity.path = this.item.path;
        Audioplayer_1582167201_5c06a8fade.updateDisplay(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
