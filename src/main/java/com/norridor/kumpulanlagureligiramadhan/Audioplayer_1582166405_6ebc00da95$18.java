/*
 * A runnable for one audio item that shows the info dialog with only the item's title and
 * description, and clears artist, album, genre and comment. Unlike TrackInfoHandler, it calls
 * showCurrentTrackInfo before filling those fields.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1582166405_6ebc00da95 audioplayer;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1582166405_6ebc00da95 audioplayer, AudioItem i) {
        this.audioplayer = audioplayer;
        this.item = i;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.showTrackDialogIfNeeded();
        audioplayer.showCurrentTrackInfo();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.loadCurrentTrackInfo();
        audioplayer.infoDialogShown = true;
        audioplayer.showDialog(2);
    }
}
