/*
 * Fills the Audioplayer's info fields from the captured item and an optional TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audioplayer.removeDialog(3);
		Audioplayer.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings instead.
		if(trackinfo != null)
		{
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		// The comment field is cleared whether or not track info arrived.
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		Audioplayer.access$5100(audioplayer);
		audioplayer.infoDialogRequested = true;
		Audioplayer.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}

	Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	final Audioplayer audioplayer;
	final AudioItem item;
}
