/*
 * Closes dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305937$19 implements Runnable {
	final Audio305937 this$0;

	Audio305937$19(Audio305937 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
