/*
 * Fills the owning player's track-details fields from an AudioItem alone, leaving artist, album,
 * title and comment empty, then shows dialog 2 in place of dialog 3.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackDialogRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1582100189_f50a472ade owner;

    TrackDialogRunnable(final Audioplayer_1582100189_f50a472ade container, final AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setCurrentTrackDetailsDialogTexts();
        owner.updateTrackDetailsDialog();
        owner.trackFileName = item.fileName;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackTitle = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.fillCurrentTrackDetailsDialogTexts();
        // The ready flag is set only after every field is filled and before showDialog(2) is
        // called.
        owner.trackDetailsReady = true;
        owner.showDialog(2);
    }
}
