/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string on the player
 * activity.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582167825_50f2fdd363$19 implements Runnable {

    final Audioplayer_1582167825_50f2fdd363 this$0;

    Audioplayer_1582167825_50f2fdd363$19(Audioplayer_1582167825_50f2fdd363 outer) {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        android.widget.Toast.makeText(this.this$0,
                                      R.string.unable_to_get_track_info,
                                      Toast.LENGTH_LONG).show();
    }
}
