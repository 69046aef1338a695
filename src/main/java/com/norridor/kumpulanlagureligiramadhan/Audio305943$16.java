package com.norridor.kumpulanlagureligiramadhan;

/** Listener for the outcome of loading an audio item */
final class Audio305943$16 implements AudioLoader.LoadListener {

	final Audio305943 this$0;
	final AudioItem val$item;

	Audio305943$16(Audio305943 this$0, AudioItem audioitem)
    {
		this.this$0 = this$0;
		this.val$item = audioitem;
    }

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		// A loaded result is handed to the outer activity with the item it was requested for.
		Audio305943.access$3300(this$0, val$item, loadResult);
	}

    @Override
    public final void onLoadError(String s, int i) {
        // Only these two error codes keep the returned text
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
            return;
        } else {
            return;
        }
    }

}
