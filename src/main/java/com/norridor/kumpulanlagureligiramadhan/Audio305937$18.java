package com.norridor.kumpulanlagureligiramadhan;

final class Audio305937$18 implements Runnable {
	final AudioItem val$item;
	final Audio305937 this$0;

	Audio305937$18(Audio305937 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	/**
	 * No track info is available here, so only the item's title and description are filled. The
	 * dialog is prepared after these fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio305937.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio305937.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio305937.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
