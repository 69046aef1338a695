/*
 * Closes dialog 3 on the outer player and shows a long toast saying the track info could not be
 * fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audioplayer_1582171154_0e3f679ecc outer)
    {
        this.outer = outer;
    }

    final Audioplayer_1582171154_0e3f679ecc outer;
}
