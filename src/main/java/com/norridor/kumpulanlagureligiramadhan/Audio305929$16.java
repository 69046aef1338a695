/*
 * Forwards an AudioLoader result for one AudioItem to its Audio305929 instance and, for error
 * codes -3 and -1 only, records the failing URL in lastFailedUrl; any other error code is ignored.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305929$16 implements AudioLoader.LoadListener
{
	final Audio305929 outer;

	Audio305929$16(Audio305929 audio, final AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onLoadResult(LoadResult loadResult)
	{
		Audio305929.access$3300(outer, item, loadResult);
	}


	@Override
	public final void onLoadError(String s, int i)
	{
	    if ((i == -3) ||
			(i == -1))
	    {
		    outer.lastFailedUrl = s;
	    }
	}

	final AudioItem item;
}
