/*
 * Listener that fills the activity's track-info fields and shows the dialog. The title and
 * description come from the item. Artist, album and year come from the TrackInfo when it is
 * present. It follows the same dialog steps as ShowTrackInfoRunnable.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoReadyListener implements TrackInfoListener {

	private final Audio305945 activity;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio305945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info gives the same fields as ShowTrackInfoRunnable: artist, album and year are
		// all empty strings.
		if(info != null) {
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
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
