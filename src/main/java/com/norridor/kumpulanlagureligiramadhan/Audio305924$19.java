/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305924$19
	implements Runnable
{
	final Audio305924 outer;


	Audio305924$19 (Audio305924 this$0)
	{
		outer = this$0;
	}


	@Override
	public final void run ()
	{
		((Audio305924) outer).removeDialog (3);
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
