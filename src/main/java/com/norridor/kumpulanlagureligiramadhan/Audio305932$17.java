/*
 * When track info arrives, fills the owning Audio305932's info fields for one AudioItem and shows
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * TrackInfo, or are empty strings when it is null.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305932$17 implements TrackInfoListener {
  final Audio305932 outer;

  final AudioItem item;

  Audio305932$17(Audio305932 paramAudio305932, AudioItem paramAudioItem) { 
    this.outer = paramAudio305932;
    this.item = paramAudioItem; }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
    this.outer.removeDialog(3);
    Audio305932.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null) {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio305932.access$5100(this.outer);

    this.outer.infoDialogShown = true;
    Audio305932.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
