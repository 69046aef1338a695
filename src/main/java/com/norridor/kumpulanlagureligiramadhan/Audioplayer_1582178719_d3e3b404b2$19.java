/*
 * Shows a long toast after removing the dialog, to report that track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582178719_d3e3b404b2$19 implements Runnable {
    final Audioplayer_1582178719_d3e3b404b2 outer;
    Audioplayer_1582178719_d3e3b404b2$19(Audioplayer_1582178719_d3e3b404b2 o) {
        outer = o;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
