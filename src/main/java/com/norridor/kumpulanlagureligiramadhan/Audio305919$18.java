/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305919$18 implements Runnable {
    final Audio305919 owner;
    final AudioItem item;

    Audio305919$18(Audio305919 audio305919, AudioItem item) {
        this.owner = audio305919;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio305919.resetTrackInfoState(owner);
        owner.infoTitle = item.title;
        // Unlike the details callback, this always blanks artist, album, year and shoutcast before
        // dialog 2 opens.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio305919.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio305919.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
