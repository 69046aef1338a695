/*
 * Track-info callback tied to one AudioItem: it removes dialog 3, fills the outer player's
 * trackInfo fields from the item's title and URL and the result's album, artist and genre, sets
 * trackInfoReady and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582170287_0b0656ce61$17 implements TrackInfoListener {
	final Audioplayer_1582170287_0b0656ce61 this$0;
	final AudioItem val$item;

	Audioplayer_1582170287_0b0656ce61$17(Audioplayer_1582170287_0b0656ce61 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1582170287_0b0656ce61.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens dialog 2, with album, artist and genre left empty.
		if (trackInfo != null) {
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoGenre = trackInfo.genre;
		} else {
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoUrl = val$item.url;
		Audioplayer_1582170287_0b0656ce61.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1582170287_0b0656ce61.access$5500(this$0);
		this$0.showDialog(2);
	}
}
