/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained; it touches UI, so it
 * must run on the UI thread.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1582093543_432e9fc4d8 activity;

    TrackInfoErrorRunnable(Audioplayer_1582093543_432e9fc4d8 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
