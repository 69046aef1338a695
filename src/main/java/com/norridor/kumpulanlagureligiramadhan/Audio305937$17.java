/*
 * Shows the track-info dialog for one AudioItem when lookup ends: it removes dialog 3, clears and
 * refills the fields, taking title and description from the item and artist, album and year from
 * the result, or empty strings when the result is null, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305937$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio305937 this$0;

	Audio305937$17(Audio305937 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio305937.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio305937.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio305937.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
