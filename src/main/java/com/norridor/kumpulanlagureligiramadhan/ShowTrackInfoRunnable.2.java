package com.norridor.kumpulanlagureligiramadhan;

// Shows the track info dialog with only the item's title and description
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio305916 activity;
	private final AudioItem item;
	
	ShowTrackInfoRunnable (Audio305916 audio, AudioItem item) {
		this.item = item;
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio305916.finishTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		// Blanked so values from an earlier track do not remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio305916.updateTrackInfoView(activity);
		// show the track info dialog
		activity.showingTrackInfo = true;
		Audio305916.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
