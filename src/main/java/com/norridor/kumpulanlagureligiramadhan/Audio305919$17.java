/*
 * Fills the owner's track-info fields when details for one AudioItem arrive, then shows dialog 2
 * in place of dialog 3.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305919$17 implements TrackInfoCallback {
    final Audio305919 owner;
    final AudioItem item;

    Audio305919$17(Audio305919 audio305919, AudioItem item) {
        this.owner = audio305919;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo info) {
        owner.removeDialog(3);
        Audio305919.resetTrackInfoState(owner);
        owner.infoTitle = item.title;
        // A null info leaves artist, album and year blank, and the title and description still
        // come from the item.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The views and the dialog are prepared before showDialog, so the dialog opens with the
        // new values.
        Audio305919.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio305919.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
