/*
 * Download listener tied to one AudioItem: on success it passes the item and its TrackInfo2 to the
 * outer player through access$3300; error types -3 and -1 store their message in trackInfoError,
 * and any other error type is dropped.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582170287_0b0656ce61$16 implements TrackInfoDownloader.DownloadListener {
	final Audioplayer_1582170287_0b0656ce61 this$0;

	final AudioItem val$item;

	Audioplayer_1582170287_0b0656ce61$16(Audioplayer_1582170287_0b0656ce61 this$0	, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		this$0.access$3300(this$0, val$item, trackInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int type) {
		if (type == -3 || type == -1) {
			this$0.trackInfoError = errorMessage;
		}
	}
}
