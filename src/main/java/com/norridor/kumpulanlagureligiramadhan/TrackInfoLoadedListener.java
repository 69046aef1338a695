/*
 * Shows the loaded track info for one AudioItem. It removes dialog 3 and ends the pending request,
 * then copies the item's title and description, plus any artist, album and year, into the
 * activity. Finally it refreshes the view and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

/** Listener that is notified when the AsyncTrackInfoLoad task finishes
 *
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	
	private final AudioItem item;
	private final Audio305916 activity;
	
	TrackInfoLoadedListener (Audio305916 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo info) {
		activity.removeDialog(3);
		Audio305916.finishTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio305916.updateTrackInfoView(activity);
		activity.showingTrackInfo = true;
		Audio305916.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
