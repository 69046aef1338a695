/*
 * A load listener bound to one Audio305927 and one AudioItem: a successful load is passed to
 * streamingCurrentAudio for that item, while an error with code -3 or -1 stores the failing url in
 * lastFailedUrl.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305927$16 implements AudioLoader.LoadListener {
	@Override
	public final void onLoaded(LoadResult loadResult) {
		audio.streamingCurrentAudio(item, loadResult);
	}
	
	@Override
	public final void onError(String url, int error) {
		// only these error codes record the failing url
		switch (error) {
			// Any other error code falls through the switch and leaves the last stored url in
			// place.
			case -3:
			case -1:
				audio.lastFailedUrl = url;
				break;
		}
	}
	final com.norridor.kumpulanlagureligiramadhan.Audio305927 audio;
	final com.norridor.kumpulanlagureligiramadhan.AudioItem item;
	
	Audio305927$16(com.norridor.kumpulanlagureligiramadhan.Audio305927 audio2, com.norridor.kumpulanlagureligiramadhan.AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}
}
