/*
 * Download callbacks for one AudioItem: a finished download passes the item and its TrackInfo2 to
 * the outer's access$3300, and an error only records its message on the outer.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582089875_1e16ec0f01$16 implements Downloader.DownloadListener
{
    private final Audioplayer_1582089875_1e16ec0f01 outer;

	Audioplayer_1582089875_1e16ec0f01$16(final Audioplayer_1582089875_1e16ec0f01 outer, final AudioItem item)
	{	this.outer = outer;
		this.item = item;
	}    	
	
	private final AudioItem item;

	@Override
	public final void onDownloaded(final TrackInfo2 fileItem)
	{
		Audioplayer_1582089875_1e16ec0f01.access$3300(this.outer, this.item, fileItem);
	}

	@Override
	public final void onError(String errorMsg, final int reason)
	{
		// Only these two error codes keep their message
		if (reason == -3 || reason == -1)
		{
			// Other reason codes leave errorMessage unchanged.
			outer.errorMessage = errorMsg;
		}
	}
}
