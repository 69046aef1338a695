/*
 * Download listener bound to one AudioItem: on completion it shows the track info in the activity,
 * and on error codes -3 or -1 it keeps the message string in lastBadHtml, ignoring other codes.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305937$16 implements Downloader.DownloadListener {
	final AudioItem val$item;
	final Audio305937 this$0;

	Audio305937$16(Audio305937 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo2) {
		Audio305937.showTrackInfo(this$0, val$item, trackInfo2);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3
				|| i == -1)
			this$0.lastBadHtml = s;
	}
}
