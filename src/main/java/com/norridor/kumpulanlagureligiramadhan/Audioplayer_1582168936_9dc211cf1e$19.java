/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582168936_9dc211cf1e$19 implements Runnable
{
	final Audioplayer_1582168936_9dc211cf1e this$0;

	Audioplayer_1582168936_9dc211cf1e$19(Audioplayer_1582168936_9dc211cf1e parentActivity)
	{
		this.this$0 = parentActivity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
