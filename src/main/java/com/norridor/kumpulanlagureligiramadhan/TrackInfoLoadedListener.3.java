/*
 * Copies artist, album and year from the TrackInfo into the owning AudioPlayer, or blanks them
 * when it is null, then takes title and description from the AudioItem and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoLoadedListener
  implements TrackInfoListener
{
  final AudioPlayer owner;
  final AudioItem item;

  TrackInfoLoadedListener(AudioPlayer player, AudioItem audioItem)
  {
    this.owner = player;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);

    AudioPlayer.clearTrackInfo(this.owner);

    this.owner.title = this.item.title;

    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }

    this.owner.comment = "";
    this.owner.description = this.item.description;

    AudioPlayer.updateTrackViews(this.owner);

    this.owner.infoShown = true;

    // Here playback is reset after the fields and views are updated, the reverse of the order in
    // ShowTrackInfoRunnable.
    AudioPlayer.resetPlayback(this.owner);

    this.owner.showDialog(2);
  }
}
