/*
 * Runnable that shows track info for one AudioItem without a metadata lookup: it removes dialog 3,
 * hides progress, refreshes controls, fills the title and location from the item with the other
 * fields blanked, then shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio305911 activity;
  private final AudioItem item;

  ShowTrackInfoRunnable(Audio305911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    this.activity.updateControls();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
