/*
 * Listener that runs once track info has loaded for an item. It dismisses dialog 3 and fills the
 * owner's fields from the item's title and description plus the loaded artist, album and year. It
 * then refreshes the views and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

/**
 * TrackInfoLoadedListener.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    /**
     * Item.
     */
    private final AudioItem item;

    /**
     * A Audio305935.
     */
    private final Audio305935 outer;

    TrackInfoLoadedListener(final Audio305935 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dismiss dialog.
        outer.removeDialog(3);

        Audio305935.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank as in the
        // fallback path.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is blank on every call, whatever the loaded info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio305935.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio305935.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
