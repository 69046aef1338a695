/*
 * Fills the track info panel from the audio item alone. After dismissing dialog 3 and clearing old
 * info, it takes the title and description from the item, blanks the other fields, refreshes the
 * text and opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoFallback implements Runnable {
	final Audio305934 audio;
	final AudioItem item;

	TrackInfoFallback(Audio305934 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio305934.clearTrackInfo(audio);
		Audio305934.showTrackInfoPanel(audio);
		audio.trackInfoTitle = 
			item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio305934.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
