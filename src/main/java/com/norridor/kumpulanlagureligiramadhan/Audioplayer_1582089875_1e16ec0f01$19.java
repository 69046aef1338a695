/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582089875_1e16ec0f01$19 implements Runnable
{
    private final Audioplayer_1582089875_1e16ec0f01 outer;

	Audioplayer_1582089875_1e16ec0f01$19(final Audioplayer_1582089875_1e16ec0f01 outer)
	{	this.outer = outer;
	}    	
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The outer is passed as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
