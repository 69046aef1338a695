/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582167201_5c06a8fade$19 implements Runnable {
    private final Audioplayer_1582167201_5c06a8fade activity;

    Audioplayer_1582167201_5c06a8fade$19(Audioplayer_1582167201_5c06a8fade activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
