/*
 * Receives a track-info lookup result for one AudioItem and shows it: it removes dialog 3, hides
 * progress, takes the title and location from the item and the artist, album and genre from the
 * TrackInfo, then refreshes the info and controls and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoReadyListener
  implements TrackInfoListener
{
  private final Audio305911 activity;
  private final AudioItem item;

  TrackInfoReadyListener(Audio305911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      // A null TrackInfo still opens the dialog, with these fields blanked so values from an
      // earlier track are not shown.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.updateControls();
    this.activity.showDialog(2);
  }
}
