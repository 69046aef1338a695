/*
 * Fills the activity's track-info fields from the item's title and description and, when given,
 * the TrackInfo artist, album and year. It then closes dialog 3 and opens dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582168936_9dc211cf1e$17 implements TrackInfoListener
{
	final Audioplayer_1582168936_9dc211cf1e this$0;
	final AudioItem val$item;

	Audioplayer_1582168936_9dc211cf1e$17(Audioplayer_1582168936_9dc211cf1e parentActivity, AudioItem audioItem)
	{
		this.this$0 = parentActivity;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1582168936_9dc211cf1e.clearTrackInfo(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null TrackInfo still shows the dialog, with the artist, album and year left empty.
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		// The title and views are refreshed after every field is set, so dialog 2 opens on the new
		// values.
		Audioplayer_1582168936_9dc211cf1e.updateTitle(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1582168936_9dc211cf1e.refreshViews(this.this$0);
		this.this$0.showDialog(2);
	}
}
