/*
 * Runnable that fills the owner's track-info fields from the item alone, without any loaded data.
 * It then refreshes the views, sets showingTrackInfo and opens dialog 2 after removing dialog 3.
 */
package com.norridor.kumpulanlagureligiramadhan;

/**
 * TrackInfoFallbackRunnable
 */
final class TrackInfoFallbackRunnable implements Runnable {

    /**
     * Item.
     */
    private final AudioItem item;

    /**
     * A Audio305935.
     */
    private final Audio305935 outer;

    TrackInfoFallbackRunnable(final Audio305935 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Unlike the loaded path, artist, album and year are always blank.
        Audio305935.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are refreshed from the newly assigned fields before the dialog is prepared and
        // shown, so the dialog reflects this item.
        Audio305935.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio305935.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
