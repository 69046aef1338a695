/*
 * A track info listener for one audio item. It removes dialog 3, fills the player's info fields
 * from the item and the result, loads and shows the current track info, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoHandler implements TrackInfoListener {
    final Audioplayer_1582166405_6ebc00da95 audioplayer;
    final AudioItem item;

    TrackInfoHandler(Audioplayer_1582166405_6ebc00da95 audioplayer, AudioItem i) {
        this.audioplayer = audioplayer;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.showTrackDialogIfNeeded();
        audioplayer.infoTitle = item.title;
        // A null result still leads to the dialog, with artist, album and genre left empty.
        if(trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.loadCurrentTrackInfo();
        audioplayer.infoDialogShown = true;
        audioplayer.showCurrentTrackInfo();
        // The dialog is shown last, after every info field and the shown flag are set.
        audioplayer.showDialog(2);
    }
}
