/*
 * Runs when no track info is available for one AudioItem: closes dialog 3, sets the outer's track
 * fields with empty metadata and the item's id and path, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582089875_1e16ec0f01$18 implements Runnable
{
    private final Audioplayer_1582089875_1e16ec0f01 outer;

	Audioplayer_1582089875_1e16ec0f01$18(final Audioplayer_1582089875_1e16ec0f01 outer, final AudioItem item)
	{	this.outer = outer;
		this.item = item;
	}    	
	
	private final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1582089875_1e16ec0f01.access$5300(this.outer);
		// Unlike the track-info listener, access$5500 runs here before the fields are set.
		Audioplayer_1582089875_1e16ec0f01.access$5500(this.outer);
		outer.trackId = item.id;
		outer.trackTitle = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackUrl = "";
		outer.trackPath = item.path;
		Audioplayer_1582089875_1e16ec0f01.access$5100(this.outer);
		outer.hasTrackInfo = true;		
		outer.showDialog(2);
	}
}
