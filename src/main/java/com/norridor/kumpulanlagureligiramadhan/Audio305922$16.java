/*
 * Download listener for one audio item: on status -3 or -1 it stores the returned HTML on the
 * Audio305922 instance, and any found track info goes to showTrackInfo.
 */
package com.norridor.kumpulanlagureligiramadhan;

    final class Audio305922$16 implements TrackInfoFetcher.DownloadListener {

		final AudioItem item;
			final Audio305922 audio;

			Audio305922$16(Audio305922 audio2, AudioItem item2) {
				audio = audio2;
				item = item2;
			}

			@Override
			public final void onStatus(String html, int status) {
				if (status == -3 ||
						status == -1) {
					audio.lastBadHtml = html;
				}
			}

			@Override
			public final void onTrackInfoFound(TrackInfo2 info) {
    				  // now show it
    					audio.showTrackInfo(item, info);
    				}
    	};
