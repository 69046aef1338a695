/*
 * Track-info callback that removes dialog 3 and fills the owner's trackInfo fields from the item
 * and the result. It then sets showingTrackInfo and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305939$17 implements TrackInfoListener
{

	final Audio305939 owner;
	final AudioItem item;

	Audio305939$17(Audio305939 audio, AudioItem audiitem)
	{
		owner = audio;
		item = audiitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio305939.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// track never remain.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio305939.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio305939.access$5500(owner);
		owner.showDialog(2);
	}
}
