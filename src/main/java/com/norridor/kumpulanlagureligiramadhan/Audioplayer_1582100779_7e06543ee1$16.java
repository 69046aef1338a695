/*
 * Load listener tied to one AudioItem: on success it passes the item and result to the owning
 * Audioplayer_1582100779_7e06543ee1 through access$3300, and on error it keeps the message only
 * for the codes -3 and -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582100779_7e06543ee1$16 implements AudioLoader.LoadListener
{
	final Audioplayer_1582100779_7e06543ee1 this$0;
	
	final AudioItem val$item;

	Audioplayer_1582100779_7e06543ee1$16(final Audioplayer_1582100779_7e06543ee1 activity, final AudioItem val$item) {
		this.this$0 = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		Audioplayer_1582100779_7e06543ee1.access$3300(this.this$0, this.val$item, loadResult);
	}

	@Override
	public final void onLoadError(final String message, final int n) {
		// Any other code leaves loadErrorMessage unchanged.
		if (n == -3 || n == -1) {
			this.this$0.loadErrorMessage = message;
		}
	}
}
