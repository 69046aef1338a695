/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305919$19 implements Runnable {
    final Audio305919 owner;

    Audio305919$19(Audio305919 audio305919) {
        this.owner = audio305919;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
