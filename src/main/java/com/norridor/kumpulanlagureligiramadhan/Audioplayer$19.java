/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info message as a long toast on the
 * Audioplayer.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer$19(Audioplayer audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	final Audioplayer audioplayer;
}
