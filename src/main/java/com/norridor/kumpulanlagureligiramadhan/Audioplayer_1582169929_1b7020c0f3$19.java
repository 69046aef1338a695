/*
 * Runnable that removes dialog 3 and shows a long toast, with the activity as context, saying
 * track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audioplayer_1582169929_1b7020c0f3$19
  implements Runnable
{
  final Audioplayer_1582169929_1b7020c0f3 this$0;

  Audioplayer_1582169929_1b7020c0f3$19(Audioplayer_1582169929_1b7020c0f3 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
