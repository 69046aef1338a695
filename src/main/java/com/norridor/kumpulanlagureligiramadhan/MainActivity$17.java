/*
 * Track-info callback that closes dialog 3, fills the activity's track fields from the item and
 * the returned info, sets trackInfoLoaded and opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class MainActivity$17 implements TrackInfoCallback {
	final MainActivity activity;
	final AudioItem item;

	MainActivity$17(MainActivity paramMainActivity, AudioItem paramAudioItem) {
		activity = paramMainActivity;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		MainActivity.access$5300(activity);
		activity.trackTitle = item.title;
		// With no info, artist, album and year become empty strings, so dialog 2 never shows stale
		// values from an earlier track.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackUrl = item.url;
		MainActivity.access$5100(activity);
		activity.trackInfoLoaded = true;
		MainActivity.access$5500(activity);
		activity.showDialog(2);
	}
}
