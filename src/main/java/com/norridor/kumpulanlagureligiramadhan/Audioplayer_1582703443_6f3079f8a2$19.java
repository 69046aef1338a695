/*
 * Runnable that removes dialog 3 on the player and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582703443_6f3079f8a2$19 implements Runnable {
    Audioplayer_1582703443_6f3079f8a2$19(Audioplayer_1582703443_6f3079f8a2 this$0) {
        this.this$0 = this$0;
    }

    @Override public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1582703443_6f3079f8a2 this$0;
}
