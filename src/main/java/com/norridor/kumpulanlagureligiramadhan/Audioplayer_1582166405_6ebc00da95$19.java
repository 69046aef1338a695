/*
 * A runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1582166405_6ebc00da95 audioplayer;

    TrackInfoErrorTask(Audioplayer_1582166405_6ebc00da95 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
