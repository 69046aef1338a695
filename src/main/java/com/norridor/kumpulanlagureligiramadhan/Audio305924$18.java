/*
 * Runnable tied to one AudioItem that removes dialog 3 and opens dialog 2 with only the item's
 * title and description, clearing the artist, album, year and shoutcast fields before saving them.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305924$18
	implements Runnable
{
	final Audio305924 outer;
	final AudioItem item;


	Audio305924$18 (Audio305924 this$0, AudioItem val_item)
	{
		outer = this$0;
		item = val_item;
	}


	@Override
	public final void run ()
	{
		((Audio305924) outer).removeDialog (3);
		((Audio305924) outer).clearLastLoadedPlaylist ();
		((Audio305924) outer).configureNotifyingItemTrackFields ();

		((Audio305924) outer).trackInfoTitle = item.title;
		((Audio305924) outer).trackInfoArtist = "";
		((Audio305924) outer).trackInfoAlbum = "";
		((Audio305924) outer).trackInfoYear = "";
		((Audio305924) outer).trackInfoShoutcast = "";
		((Audio305924) outer).trackInfoDescription = item.description;

		((Audio305924) outer).saveTrackInfoForComponent ();
		((Audio305924) outer).showingTrackInfo = true;

		((Audio305924) outer).showDialog (2);
	}
}
