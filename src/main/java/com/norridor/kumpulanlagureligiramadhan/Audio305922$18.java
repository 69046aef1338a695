/*
 * Shows dialog 2 for an item with no fetched info: only the item's title and description are set
 * and the other fields are blank.
 */
package com.norridor.kumpulanlagureligiramadhan;

    final class Audio305922$18 implements Runnable {


			final AudioItem item;
			final Audio305922 audio;

			Audio305922$18(Audio305922 audio2, AudioItem item2) {
				audio = audio2;
				item = item2;
			}

			@Override
			public final void run() {
    						audio.removeDialog(3);
    							audio.clearTrackInfoState();
    							// The layout is updated before the fields are set, unlike in the
    							// info-found path.
    							audio.updateTrackInfoLayout();
    							audio.trackInfoTitle = item.title;
								audio.trackInfoArtist = "";
								audio.trackInfoAlbum = "";
								audio.trackInfoYear = "";
    							audio.trackInfoShoutcast = "";
    							audio.trackInfoDescription = item.description;
    							audio.bindTrackInfoViews();
    							audio.showingTrackInfo = true;
    							audio.showDialog(2);
	    			}
    	};
