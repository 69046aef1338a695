/*
 * Fills the owning AudioPlayer's track fields from the AudioItem only, blanking artist, album,
 * year and comment, after resetting playback; it then refreshes the track views and swaps dialog 3
 * for dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioPlayer owner;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioPlayer player, AudioItem audioItem)
  {
    this.owner = player;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    AudioPlayer.clearTrackInfo(this.owner);

    AudioPlayer.resetPlayback(this.owner);

    this.owner.title = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.comment = "";
    this.owner.description = this.item.description;

    AudioPlayer.updateTrackViews(this.owner);

    this.owner.infoShown = true;

    this.owner.showDialog(2);
  }
}
