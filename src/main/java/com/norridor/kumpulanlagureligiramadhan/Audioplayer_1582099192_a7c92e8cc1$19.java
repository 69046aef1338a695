/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582099192_a7c92e8cc1$19 implements Runnable {
    final Audioplayer_1582099192_a7c92e8cc1 owner;

    Audioplayer_1582099192_a7c92e8cc1$19(final Audioplayer_1582099192_a7c92e8cc1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
