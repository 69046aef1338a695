/*
 * Runnable that shows track info using only the item's title and description, with every other
 * field empty. It closes dialog 3 before opening dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582168936_9dc211cf1e$18 implements Runnable
{
	final Audioplayer_1582168936_9dc211cf1e this$0;
	final AudioItem val$item;

	Audioplayer_1582168936_9dc211cf1e$18(Audioplayer_1582168936_9dc211cf1e parentActivity, AudioItem audioItem)
	{
		this.this$0 = parentActivity;
		this.val$item = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1582168936_9dc211cf1e.clearTrackInfo(this.this$0);
		// Unlike the listener in $17, this refresh runs before the fields are filled.
		Audioplayer_1582168936_9dc211cf1e.refreshViews(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audioplayer_1582168936_9dc211cf1e.updateTitle(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
