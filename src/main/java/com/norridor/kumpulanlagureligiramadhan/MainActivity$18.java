/*
 * Fallback that fills the track fields from the item alone, with artist, album, year and comment
 * empty, then opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class MainActivity$18 implements Runnable {
	final MainActivity activity;
	final AudioItem item;

	MainActivity$18(MainActivity paramMainActivity, AudioItem paramAudioItem) {
		activity = paramMainActivity;
		item = paramAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        MainActivity.access$5300(activity);
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are set.
        MainActivity.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        MainActivity.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
