/*
 * Handles track info for one AudioItem: closes dialog 3, fills the outer's track fields from the
 * info and the item, marks hasTrackInfo, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582089875_1e16ec0f01$17 implements TrackInfoListener
{
    private final Audioplayer_1582089875_1e16ec0f01 outer;

	Audioplayer_1582089875_1e16ec0f01$17(final Audioplayer_1582089875_1e16ec0f01 outer, final AudioItem item)
	{	this.outer = outer;
		this.item = item;
	}    	
	
	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1582089875_1e16ec0f01.access$5300(this.outer);
		outer.trackId = item.id;

		if (trackInfo != null)
		{
			outer.trackTitle		= trackInfo.title;
			outer.trackArtist		= trackInfo.artist;
			outer.trackAlbum		= trackInfo.album;
		}
		else	
		{	outer.trackTitle		= "";
			outer.trackArtist		= "";
			outer.trackAlbum		= "";
		}
		// The URL is always cleared and the path comes from the item.
		outer.trackUrl		= "";
		outer.trackPath		= item.path;

		Audioplayer_1582089875_1e16ec0f01.access$5100(this.outer);
		outer.hasTrackInfo = true;		
		Audioplayer_1582089875_1e16ec0f01.access$5500(this.outer);
		outer.showDialog(2);
	}
}
