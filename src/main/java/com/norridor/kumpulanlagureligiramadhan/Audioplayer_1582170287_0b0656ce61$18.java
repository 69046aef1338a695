/*
 * Runnable for one AudioItem that fills the outer player's trackInfo fields with only the item's
 * title and URL, leaving album, artist, genre and comment empty. It then sets trackInfoReady and
 * swaps dialog 3 for dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582170287_0b0656ce61$18 implements Runnable {
	final AudioItem val$item;
	final Audioplayer_1582170287_0b0656ce61 this$0;

	Audioplayer_1582170287_0b0656ce61$18(Audioplayer_1582170287_0b0656ce61 this$0,
			AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1582170287_0b0656ce61.access$5300(this$0);
		Audioplayer_1582170287_0b0656ce61.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoAlbum = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoUrl = val$item.url;
		Audioplayer_1582170287_0b0656ce61.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
