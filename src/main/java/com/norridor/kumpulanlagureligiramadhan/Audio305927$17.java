/*
 * Fills the track-info fields of an Audio305927 from a TrackInfo result and the bound AudioItem,
 * then marks the info as showing and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305927$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.showTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still leads to the dialog; artist, album and year are reset to empty
		// strings so values from an earlier track do not remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The list items are set only after all six fields have been assigned.
		audio.setTrackInfoListItems();
		audio.showingTrackInfo = true;
		audio.startMediaScanner();
		audio.showDialog(2);
	}
	final com.norridor.kumpulanlagureligiramadhan.Audio305927 audio;
	final com.norridor.kumpulanlagureligiramadhan.AudioItem item;
	
	Audio305927$17(com.norridor.kumpulanlagureligiramadhan.Audio305927 audio2, com.norridor.kumpulanlagureligiramadhan.AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}
}
