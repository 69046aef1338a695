/*
 * Runnable that fills the activity's track fields from one AudioItem with no track info: title and
 * URL come from the item, while artist, album, year and comment are blanked, then trackInfoReady
 * is set and dialog 2 replaces dialog 3. Unlike the TrackInfoListener path, access$5500 runs
 * before the fields are set.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582169929_1b7020c0f3$18
  implements Runnable
{
  final Audioplayer_1582169929_1b7020c0f3 this$0;
  final AudioItem val$item;

  Audioplayer_1582169929_1b7020c0f3$18(Audioplayer_1582169929_1b7020c0f3 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1582169929_1b7020c0f3.access$5300(this.this$0);
    Audioplayer_1582169929_1b7020c0f3.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackAlbum = "";
    this.this$0.trackArtist = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.url;
    Audioplayer_1582169929_1b7020c0f3.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
