/*
 * Fills the owning activity's track fields for one AudioItem without any TrackInfo: title and
 * description come from the item, and artist, album, genre and comment are left empty. It then
 * marks the info ready and shows dialog 2. Here access$5500 runs before the fields are set,
 * whereas the TrackInfo callback calls it afterwards.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582100779_7e06543ee1$18 implements Runnable
{
	final Audioplayer_1582100779_7e06543ee1 this$0;
	
	final AudioItem val$item;

	Audioplayer_1582100779_7e06543ee1$18(final Audioplayer_1582100779_7e06543ee1 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1582100779_7e06543ee1.access$5300(this.this$0);
		Audioplayer_1582100779_7e06543ee1.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audioplayer_1582100779_7e06543ee1.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
