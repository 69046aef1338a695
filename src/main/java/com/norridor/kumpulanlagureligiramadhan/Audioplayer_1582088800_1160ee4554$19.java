package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
final class Audioplayer_1582088800_1160ee4554$19 implements Runnable {

	final Audioplayer_1582088800_1160ee4554 this$0;

	Audioplayer_1582088800_1160ee4554$19(Audioplayer_1582088800_1160ee4554 audioplayer) {
		this.this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
