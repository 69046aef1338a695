/*
 * Track info callback tied to one AudioItem that fills the outer Audio305924's track info fields,
 * saves them, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305924$17
	implements TrackInfoListener
{
	final Audio305924 outer;
	final AudioItem item;


	Audio305924$17 (Audio305924 this$0, AudioItem val_item)
	{
		outer = this$0;
		item = val_item;
	}


	@Override
	public final void onTrackInfo (TrackInfo val_info)
	{
		// we have track info data to show

		((Audio305924) outer).removeDialog (3);
		((Audio305924) outer).clearLastLoadedPlaylist ();

		((Audio305924) outer).trackInfoTitle = item.title;

		// A null info still opens the dialog, but with empty artist, album and year; the title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (val_info != null)
		{
			((Audio305924) outer).trackInfoArtist = val_info.artist;
			((Audio305924) outer).trackInfoAlbum = val_info.album;
			((Audio305924) outer).trackInfoYear = val_info.year;
		}
		else
		{
			((Audio305924) outer).trackInfoArtist = "";
			((Audio305924) outer).trackInfoAlbum = "";
			((Audio305924) outer).trackInfoYear = "";
		}

		((Audio305924) outer).trackInfoShoutcast = "";
		((Audio305924) outer).trackInfoDescription = item.description;

		((Audio305924) outer).saveTrackInfoForComponent ();
		((Audio305924) outer).showingTrackInfo = true;

		((Audio305924) outer).configureNotifyingItemTrackFields ();
		((Audio305924) outer).showDialog (2);
	}
}
