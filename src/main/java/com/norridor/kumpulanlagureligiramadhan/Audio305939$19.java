/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, keeping only the
 * owner.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305939$19 implements Runnable
{

	final Audio305939 owner;

	Audio305939$19(Audio305939 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
