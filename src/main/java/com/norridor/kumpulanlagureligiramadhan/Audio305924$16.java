/*
 * Load listener tied to one AudioItem: a successful load passes the item and result to the outer
 * Audio305924's acceptTrackInfo, and a failure with status -3 or -1 keeps the page text in
 * lastBadHtml.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305924$16
	implements AudioLoader.LoadListener
{
	final Audio305924 outer;
	final AudioItem item;


	Audio305924$16 (Audio305924 this$0, AudioItem val_item)
	{
		outer = this$0;
		item = val_item;
	}


	@Override
	public final void onLoaded (LoadResult val_result)
	{
		((Audio305924) outer).acceptTrackInfo (item, val_result);
	}

	@Override
	public final void onFailure (String val_trackPage, int val_status)
	{
		if (val_status == -3 ||
		    val_status == -1)
		{
			((Audio305924) outer).lastBadHtml = val_trackPage;
		}
	}
}
