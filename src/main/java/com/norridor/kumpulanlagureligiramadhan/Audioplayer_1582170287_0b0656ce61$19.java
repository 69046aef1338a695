/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582170287_0b0656ce61$19 implements Runnable {
	final Audioplayer_1582170287_0b0656ce61 this$0;
	Audioplayer_1582170287_0b0656ce61$19(Audioplayer_1582170287_0b0656ce61 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast
				.makeText(this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
