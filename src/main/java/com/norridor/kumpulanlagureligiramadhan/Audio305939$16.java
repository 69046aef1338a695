/*
 * Downloader callback tied to one owner and item. On success it passes both, with the result, to
 * Audio305939.access$3300. On error it stores the html in owner.lastBadHtml only for codes -3 and
 * -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305939$16 implements Downloader.DownloadListener
{

	final Audio305939 owner;
	final AudioItem item;

	Audio305939$16(Audio305939 audio, AudioItem audiitem)
	{
		owner = audio;
		item = audiitem;
	}

	@Override
	public final void onSuccess(TrackInfo2 trackinfo2)
	{
	    Audio305939.access$3300(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String html, int code)
	{
	    if (code == -3 || code == -1) {
	    	owner.lastBadHtml = html;
	    }
	}
}
