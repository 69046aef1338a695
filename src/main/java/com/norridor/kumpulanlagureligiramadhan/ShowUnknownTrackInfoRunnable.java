/*
 * Shows the info dialog for an item without track info: it closes dialog 3, refreshes the title,
 * fills the outer player's info fields with only the item's title and location, updates the cover
 * and opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowUnknownTrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTitle();
        outer.showTitle();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        outer.updateCover();

        // Set before showDialog(2).
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

    ShowUnknownTrackInfoRunnable(Audioplayer_1582171154_0e3f679ecc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1582171154_0e3f679ecc outer;
    
    final AudioItem item;
}
