/*
 * Receives track info for one AudioItem, closes dialog 3, fills the outer Audio305929's track-info
 * fields and then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305929$17 implements TrackInfoCallback
{
	final Audio305929 outer;
	final AudioItem item;

	Audio305929$17(Audio305929 audio, final AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfoObj)
	{
		outer.removeDialog(3);
		Audio305929.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are set to empty strings rather than left over
		// from a previous item; title and description always come from the item.
		if (trackInfoObj != null)
		{
			outer.trackInfoArtist = trackInfoObj.artist;
			outer.trackInfoAlbum = trackInfoObj.album;
			outer.trackInfoYear = trackInfoObj.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio305929.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio305929.access$5500(outer);
		outer.showDialog(2);
	}
}
