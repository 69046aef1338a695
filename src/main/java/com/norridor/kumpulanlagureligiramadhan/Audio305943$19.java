/*
 * Removes dialog 3 and shows a long toast on the owning activity saying the track info could not
 * be fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

/** Anonymous inner class for updating track info (error branch)*/
final class Audio305943$19 implements Runnable {

	final Audio305943 this$0;

	Audio305943$19(Audio305943 this$0)
    {
		this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        final Audio305943 Activity = this$0;

		Toast.makeText(Activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
