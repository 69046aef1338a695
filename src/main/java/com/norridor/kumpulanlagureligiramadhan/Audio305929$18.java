/*
 * Runs when no track info is available: it closes dialog 3, fills only the item's title and
 * description, clears artist, album, year and the shoutcast field, and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305929$18 implements Runnable
{
	final Audio305929 outer;
	final AudioItem item;

	Audio305929$18(Audio305929 audio, final AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio305929.access$5300(outer);
		// Here access$5500 runs before the fields are filled, whereas Audio305929$17 calls it
		// after.
		Audio305929.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio305929.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
