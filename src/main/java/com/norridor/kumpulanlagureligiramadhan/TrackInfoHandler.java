/*
 * Receives track info for one AudioItem, fills the owner's track-details fields from it, and shows
 * dialog 2 in place of dialog 3.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoHandler implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1582100189_f50a472ade owner;

    TrackInfoHandler(final Audioplayer_1582100189_f50a472ade container, final AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.setCurrentTrackDetailsDialogTexts();
        owner.trackFileName = item.fileName;
        // A null result still shows the dialog, with artist, album and title empty and only the
        // file name and location filled.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackTitle = info.title;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackTitle = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.fillCurrentTrackDetailsDialogTexts();
        owner.trackDetailsReady = true;
        // Here the dialog is updated after the fields are filled, unlike in TrackDialogRunnable.
        owner.updateTrackDetailsDialog();
        owner.showDialog(2);
    }
}
