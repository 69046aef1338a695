/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305927$19 implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The Audio305927 instance is the Context for the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final com.norridor.kumpulanlagureligiramadhan.Audio305927 audio;
	
	Audio305927$19(com.norridor.kumpulanlagureligiramadhan.Audio305927 audio2) {
		audio = audio2;
	}
}
