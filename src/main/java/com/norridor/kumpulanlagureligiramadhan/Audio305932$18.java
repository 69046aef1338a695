/*
 * Shows dialog 2 for one AudioItem without any track metadata: after removing dialog 3, it takes
 * the title and description from the item and clears artist, album, year and comment before
 * marking infoDialogShown.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305932$18 implements Runnable {
  final Audio305932 outer;

  final AudioItem item;

  Audio305932$18(Audio305932 paramAudio305932, AudioItem paramAudioItem) { 
    this.outer = paramAudio305932;
    this.item = paramAudioItem; }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audio305932.access$5300(this.outer);
    Audio305932.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio305932.access$5100(this.outer);

    this.outer.infoDialogShown = true;
    this.outer.showDialog(2);
  }
}
