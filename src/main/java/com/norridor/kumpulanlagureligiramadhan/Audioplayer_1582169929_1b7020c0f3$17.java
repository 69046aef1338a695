/*
 * Fills the activity's track fields for one AudioItem when track info arrives, then sets
 * trackInfoReady and shows dialog 2 after removing dialog 3. Title and URL always come from the
 * item; artist, album and year come from trackInfo, or become empty strings when it is null, and
 * the comment is always cleared.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582169929_1b7020c0f3$17 implements TrackInfoListener {
	final Audioplayer_1582169929_1b7020c0f3 this$0;
	final AudioItem val$item;

	Audioplayer_1582169929_1b7020c0f3$17(Audioplayer_1582169929_1b7020c0f3 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1582169929_1b7020c0f3.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$item.url;
		Audioplayer_1582169929_1b7020c0f3.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		Audioplayer_1582169929_1b7020c0f3.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
