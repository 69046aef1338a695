/*
 * Listener for a download of one AudioItem: completion passes the item and track info to the
 * activity through access$3300, and an error with code -1 or -3 stores its message in
 * downloadError, while other codes are ignored.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582169929_1b7020c0f3$16 implements Downloader.DownloadListener {
	final Audioplayer_1582169929_1b7020c0f3 this$0;
	final AudioItem val$item;

	Audioplayer_1582169929_1b7020c0f3$16(Audioplayer_1582169929_1b7020c0f3 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		Audioplayer_1582169929_1b7020c0f3.access$3300(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -1:
		case -3:
			this.this$0.downloadError = message;
			return;
		}
	}
}
