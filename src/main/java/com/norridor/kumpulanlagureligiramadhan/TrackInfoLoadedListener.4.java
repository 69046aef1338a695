/*
 * Fills the player's track-info fields when metadata arrives for one item, then refreshes the
 * view, stops the loading and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoLoadedListener
implements TrackInfoListener
{
	final AudioPlayer audioPlayer;
	final AudioItem item;

	TrackInfoLoadedListener(AudioPlayer audioPlayer_, AudioItem item_)
	{
		audioPlayer= audioPlayer_;
		item= item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audioPlayer.removeDialog(3);
		AudioPlayer.resetTrackInfo(audioPlayer);
		audioPlayer.infoTitle= item.title;
		// Title and description always come from the item; artist, album and genre come from the
		// TrackInfo, or are blank when it is null.
		if (info != null)
		{
			audioPlayer.infoArtist= info.artist;
			audioPlayer.infoAlbum= info.album;
			audioPlayer.infoGenre= info.genre;
		}
		else
		{
			audioPlayer.infoArtist= "";
			audioPlayer.infoAlbum= "";
			audioPlayer.infoGenre= "";
		}
		audioPlayer.infoComment= "";
		audioPlayer.infoDescription= item.description;
		AudioPlayer.updateTrackInfo(audioPlayer);
		audioPlayer.showingTrackInfo= true;
		AudioPlayer.stopTrackInfoLoading(audioPlayer);
		audioPlayer.showDialog(2);
	}
}
