/*
 * Fills the outer player's info fields from the received track info and opens dialog 2. The title
 * and location always come from the item, and the details are always cleared.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoReceiver
        implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.hideTitle();
        outer.infoTitle = item.title;
        // A null info leaves artist, album and genre empty, the same as for an unknown track.
        if (info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        outer.updateCover();

        outer.infoDialogShown = true;
        // Here the title is shown again only after the fields and cover are updated.
        outer.showTitle();
        outer.showDialog(2);
    }

    TrackInfoReceiver(Audioplayer_1582171154_0e3f679ecc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1582171154_0e3f679ecc outer;
    
    final AudioItem item;
}
