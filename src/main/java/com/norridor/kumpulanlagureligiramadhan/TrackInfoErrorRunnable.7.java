/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final AudioPlayer audioPlayer;

	TrackInfoErrorRunnable(AudioPlayer audioPlayer_)
	{
		audioPlayer= audioPlayer_;
	}

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
	}
}
