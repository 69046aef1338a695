package com.norridor.kumpulanlagureligiramadhan;

/**
 * Fills the player's info fields from a track info callback for one captured track, then shows
 * dialog 2 after removing dialog 3.
 */
final class Audioplayer_1582088800_1160ee4554$17 implements TrackInfoListener {

	final Audioplayer_1582088800_1160ee4554 this$0;
	final AudioItem val$track;

	Audioplayer_1582088800_1160ee4554$17(Audioplayer_1582088800_1160ee4554 audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1582088800_1160ee4554.access$5300(this$0);
		this$0.infoTitle = val$track.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings
		// so earlier values do not linger.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$track.location;
		Audioplayer_1582088800_1160ee4554.access$5100(this$0);
		// The ready flag is raised only after every info field has been written.
		this$0.trackInfoReady = true;
		Audioplayer_1582088800_1160ee4554.access$5500(this$0);
		this$0.showDialog(2);
	}
}
