/*
 * Removes dialog 3 from the Audio305916 activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Audio305916 activity;
	
	ShowTrackInfoErrorRunnable (Audio305916 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
