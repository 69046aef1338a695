/*
 * Removes dialog 3 from the owning Audio305932 and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class Audio305932$19 implements Runnable {
  final Audio305932 outer;

  Audio305932$19(Audio305932 paramAudio305932) { 
    this.outer = paramAudio305932; }

  @Override
  public final void run() {
    this.outer.removeDialog(3);

    Toast.makeText(outer,
        R.string.unable_to_get_track_info,
        1).show();
  }
}
