/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audioplayer_1582100189_f50a472ade owner;

    TrackInfoToastRunnable(final Audioplayer_1582100189_f50a472ade container) {
        owner = container;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
