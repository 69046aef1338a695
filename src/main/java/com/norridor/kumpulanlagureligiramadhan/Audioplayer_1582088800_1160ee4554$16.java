/*
 * Receives a track info download for one captured track and hands any result, together with that
 * track, to the enclosing player.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582088800_1160ee4554$16 implements TrackInfoDownloader.DownloadListener {

	final Audioplayer_1582088800_1160ee4554 this$0;
	final AudioItem val$track;

	Audioplayer_1582088800_1160ee4554$16(Audioplayer_1582088800_1160ee4554 audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$track = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo) {
		Audioplayer_1582088800_1160ee4554.access$3300(this$0, val$track, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in trackInfoError; any other code is
		// ignored.
		if (i == -3 || i == -1) {
			this$0.trackInfoError = s;
		}
	}
}
