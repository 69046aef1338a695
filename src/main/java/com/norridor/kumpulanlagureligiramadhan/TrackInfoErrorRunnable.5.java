/*
 * Removes dialog 3 from the outer player and shows a long toast with the unable_to_get_track_info
 * message each time this Runnable runs.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Audioplayer_1582094569_afcb03857a outer)
   {
      this.outer = outer;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   
   final Audioplayer_1582094569_afcb03857a outer;
}
