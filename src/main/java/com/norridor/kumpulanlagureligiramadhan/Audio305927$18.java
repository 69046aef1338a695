/*
 * A Runnable that shows track info for an AudioItem using only its title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305927$18 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTrackInfoDialog();
		// Unlike the TrackInfoCallback path, the media scanner starts here before the fields are
		// filled.
		audio.startMediaScanner();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoListItems();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final com.norridor.kumpulanlagureligiramadhan.Audio305927 audio;
	final com.norridor.kumpulanlagureligiramadhan.AudioItem item;
	
	Audio305927$18(com.norridor.kumpulanlagureligiramadhan.Audio305927 audio2, com.norridor.kumpulanlagureligiramadhan.AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}
}
