/*
 * Closes dialog 3 on the outer player and shows a toast with the unable_to_get_track_info string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582701355_68165f304e$19 implements Runnable
{
    final Audioplayer_1582701355_68165f304e outer;

    Audioplayer_1582701355_68165f304e$19(Audioplayer_1582701355_68165f304e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG, and the outer activity serves as the toast's context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
