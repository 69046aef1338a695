/*
 * A download listener tied to one activity and one audio item. It hands a successful result to the
 * activity's onLoadResult. On an error with code -3 or -1 it stores the message in the activity's
 * downloadError; other codes are ignored.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582168936_9dc211cf1e$16 implements Downloader.DownloadListener
{
	final Audioplayer_1582168936_9dc211cf1e this$0;
	final AudioItem val$item;

	Audioplayer_1582168936_9dc211cf1e$16(Audioplayer_1582168936_9dc211cf1e parentActivity, AudioItem audioItem)
	{
		this.this$0 = parentActivity;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(final TrackDetails trackInfo)
	{
		Audioplayer_1582168936_9dc211cf1e.onLoadResult(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onError(final String msg, final int n)
	{
		if (n == -3 || n == -1)
		{
			this.this$0.downloadError = msg;
		}
	}
}
