/*
 * Relays download callbacks for one AudioItem to the owning Audio305932: track info goes to its
 * access$3300 method with the item, and a status message is kept in downloadMessage only when its
 * code is -3 or -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305932$16 implements Downloader.DownloadListener {
  final Audio305932 outer;

  final AudioItem item;

  Audio305932$16(Audio305932 paramAudio305932, AudioItem paramAudioItem) { 
    this.outer = paramAudio305932;
    this.item = paramAudioItem; }

  @Override
  public final void onDownloadInfo(TrackInfo2 paramTrackInfo2) {
    Audio305932.access$3300(this.outer, this.item, paramTrackInfo2);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.downloadMessage = paramString;
  }
}
