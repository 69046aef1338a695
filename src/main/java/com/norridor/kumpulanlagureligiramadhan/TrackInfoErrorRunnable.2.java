/*
 * Runnable that removes the owner's dialog with ID 3 and then shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

/**
 * TrackInfoErrorRunnable.
 */
final class TrackInfoErrorRunnable implements Runnable {

    /**
     * A Audio305935.
     */
    private final Audio305935 outer;

    TrackInfoErrorRunnable(final Audio305935 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
