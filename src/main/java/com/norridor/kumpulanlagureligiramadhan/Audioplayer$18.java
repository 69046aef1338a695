/*
 * Opens the info dialog for the captured item without track details: only title and description
 * are filled, and the other fields are blanked.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer$18
	implements Runnable
{

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer.access$5300(audioplayer);
		// Unlike the TrackInfoListener path, access$5500 runs here before the info fields are set.
		Audioplayer.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		Audioplayer.access$5100(audioplayer);
		audioplayer.infoDialogRequested = true;
		audioplayer.showDialog(2);
	}

	Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	final Audioplayer audioplayer;
	final AudioItem item;
}
