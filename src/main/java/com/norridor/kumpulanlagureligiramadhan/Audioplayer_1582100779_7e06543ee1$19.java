/*
 * Closes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) with the
 * unable_to_get_track_info string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582100779_7e06543ee1$19 implements Runnable
{
	final Audioplayer_1582100779_7e06543ee1 this$0;

	Audioplayer_1582100779_7e06543ee1$19(final Audioplayer_1582100779_7e06543ee1 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
