/*
 * Downloader callback bound to one player and one audio item: a finished download hands its
 * TrackInfo2 to AudioPlayer.showDownloadedTrackInfo, and an error with status -3 or -1 stores the
 * file path in the player's failedFilePath.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioItemLoadListener
implements Downloader.DownloadListener
{
	final AudioPlayer audioPlayer;
	final AudioItem item;

	AudioItemLoadListener(AudioPlayer audioPlayer_, AudioItem item_)
	{
		audioPlayer= audioPlayer_;
		item= item_;
	}

	@Override
	public final void onLoaded(TrackInfo2 info2)
	{
		AudioPlayer.showDownloadedTrackInfo(audioPlayer, item, info2);
	}

	@Override
	public final void onError(String filepath, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
			audioPlayer.failedFilePath= filepath;
	}
}
