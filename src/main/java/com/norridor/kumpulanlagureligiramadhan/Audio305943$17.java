/*
 * Receives track info for one captured item, removes dialog 3, fills the owning activity's
 * trackInfo fields from the item and the result, and finally shows dialog 2. Artist, album and
 * year come from the result, or are blank when it is null.
 */
package com.norridor.kumpulanlagureligiramadhan;

/** Anonymous inner class for updating track info */
final class Audio305943$17 implements TrackInfoCallback {

	final Audio305943 this$0;
	final AudioItem val$item;

	Audio305943$17(Audio305943 this$0, AudioItem audioitem)
    {
		this.this$0 = this$0;
		this.val$item = audioitem;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio305943.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, just with empty artist, album and year.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";

		// Show track description
		this$0.trackInfoDescription = val$item.description;
		Audio305943.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio305943.access$5500(this$0);
		this$0.showDialog(2);
	}

}
