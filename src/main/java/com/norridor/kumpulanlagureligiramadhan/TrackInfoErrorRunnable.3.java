/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio305945 activity;
	
	TrackInfoErrorRunnable(Audio305945 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
