/*
 * Receives track info for one item, fills Audio305922's track-info fields and replaces dialog 3
 * with dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

    final class Audio305922$17 implements TrackInfoListener {


			final AudioItem item;
			final Audio305922 audio;

			Audio305922$17(Audio305922 audio2, AudioItem item2) {
				audio = audio2;
				item = item2;
			}

			@Override
			public final void onTrackInfoReady(TrackInfo i) {
					audio.removeDialog(3);
						audio.clearTrackInfoState();
						audio.trackInfoTitle = item.title;
						// With no result, artist, album and year are blanked instead of keeping
						// earlier values; title and description always come from the item.
						if (i != null) {
							audio.trackInfoArtist = i.artist;
							audio.trackInfoAlbum = i.album;
							audio.trackInfoYear = i.year;
						}
						else {
							audio.trackInfoArtist = "";
							audio.trackInfoAlbum = "";
							audio.trackInfoYear = "";
						}
						audio.trackInfoShoutcast = "";
						audio.trackInfoDescription = item.description;
						audio.bindTrackInfoViews();
						audio.showingTrackInfo = true;
						audio.updateTrackInfoLayout();
						audio.showDialog(2);
			}
    	};
