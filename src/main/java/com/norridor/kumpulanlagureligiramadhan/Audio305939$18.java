/*
 * Fallback that shows dialog 2 using only the item's title and description, with every other field
 * empty. Unlike the $17 listener, it calls access$5500 before the fields are filled.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305939$18 implements Runnable
{

	final Audio305939 owner;
	final AudioItem item;

	Audio305939$18(Audio305939 audio, AudioItem audiitem)
	{
		owner = audio;
		item = audiitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio305939.access$5300(owner);
		Audio305939.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio305939.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
