/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it holds only the
 * outer screen.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305946$19
    implements Runnable
{
    final Audio305946 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    Audio305946$19(Audio305946 audio305946)
    {
        super();
        this$0 = audio305946;
    }
}
