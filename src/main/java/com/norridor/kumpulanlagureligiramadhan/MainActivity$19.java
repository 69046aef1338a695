/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class MainActivity$19 implements Runnable {
	final MainActivity activity;

	MainActivity$19(MainActivity paramMainActivity) {
		activity = paramMainActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
