/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast over the audio
 * screen.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio305934 audio;

	TrackInfoErrorNotifier(Audio305934 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
