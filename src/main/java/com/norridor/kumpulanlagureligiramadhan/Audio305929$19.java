/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305929$19 implements Runnable
{
	final Audio305929 outer;

	Audio305929$19(Audio305929 audio)
	{
		outer = audio;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
