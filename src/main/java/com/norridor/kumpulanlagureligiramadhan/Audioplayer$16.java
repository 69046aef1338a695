/*
 * Routes track-info download results to the captured Audioplayer: a loaded result goes to
 * access$3300 together with the captured item.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer$16
	implements TrackInfoDownloader.DownloadListener
{

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		Audioplayer.access$3300(audioplayer, item, trackinfo2);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Codes -1 and -3 store the message in trackInfoError; -2 and every other code leave it
		// unchanged.
		switch(code)
		{
		case -2: 
		default:
			return;

		case -3: 
		case -1: 
			audioplayer.trackInfoError = message;
			break;
		}
	}

	Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	final AudioItem item;
	final Audioplayer audioplayer;
}
