/*
 * Closes dialog 3 on the owning AudioPlayer and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final AudioPlayer owner;

  UnableToGetTrackInfoRunnable(AudioPlayer player)
  {
    this.owner = player;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
