/*
 * Track-info callback that fills the owning activity's track fields for one AudioItem and then
 * shows dialog 2. Title and description come from the item; artist, album and genre come from the
 * TrackInfo, or are empty when it is null; and the comment is always cleared.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582100779_7e06543ee1$17 implements TrackInfoCallback
{
	final Audioplayer_1582100779_7e06543ee1 this$0;
	
	final AudioItem val$item;

	Audioplayer_1582100779_7e06543ee1$17(final Audioplayer_1582100779_7e06543ee1 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1582100779_7e06543ee1.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audioplayer_1582100779_7e06543ee1.access$5100(this.this$0);
		// Set only once every field is filled, just before the dialog is shown.
		this.this$0.trackInfoReady = true;
		Audioplayer_1582100779_7e06543ee1.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
