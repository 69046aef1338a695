/*
 * Shows an audio item's own title and description in dialog 2 without fetching metadata: it
 * removes dialog 3, resets and stops track-info loading, blanks the artist, album, genre and
 * comment, then refreshes the track info.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowAudioItemRunnable
implements Runnable
{
	final AudioPlayer audioPlayer;
	final AudioItem item;

	ShowAudioItemRunnable(AudioPlayer audioPlayer_, AudioItem item_)
	{
		audioPlayer= audioPlayer_;
		item= item_;
	}

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		AudioPlayer.resetTrackInfo(audioPlayer);
		AudioPlayer.stopTrackInfoLoading(audioPlayer);
		audioPlayer.infoTitle= item.title;
		audioPlayer.infoArtist="";
		audioPlayer.infoAlbum="";
		audioPlayer.infoGenre="";
		audioPlayer.infoComment="";
		audioPlayer.infoDescription= item.description;
		AudioPlayer.updateTrackInfo(audioPlayer);
		audioPlayer.showingTrackInfo= true;
		audioPlayer.showDialog(2);
	}
}
