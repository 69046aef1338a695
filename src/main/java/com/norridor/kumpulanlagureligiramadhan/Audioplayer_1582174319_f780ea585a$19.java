/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582174319_f780ea585a$19 implements Runnable {
    final Audioplayer_1582174319_f780ea585a activity;

    Audioplayer_1582174319_f780ea585a$19(Audioplayer_1582174319_f780ea585a self) {
        activity = self;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
