package com.norridor.kumpulanlagureligiramadhan;

/**
 * Shows dialog 2 for one captured track with only its title and location, clearing artist, album,
 * genre and comment, after removing dialog 3.
 */
final class Audioplayer_1582088800_1160ee4554$18 implements Runnable {

	final Audioplayer_1582088800_1160ee4554 this$0;
	final AudioItem val$track;

	Audioplayer_1582088800_1160ee4554$18(Audioplayer_1582088800_1160ee4554 audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$track = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1582088800_1160ee4554.access$5300(this$0);
		Audioplayer_1582088800_1160ee4554.access$5500(this$0);
		this$0.infoTitle = val$track.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$track.location;
		Audioplayer_1582088800_1160ee4554.access$5100(this$0);
		// Here access$5500 runs before the info fields are filled, rather than after
		// trackInfoReady is set.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
