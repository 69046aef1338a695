/*
 * Receives the outcome of a Downloader request for one AudioItem. A loaded TrackInfo2 is passed,
 * together with the item, to the outer player through access$3300; an error only has its message
 * kept.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioItemLoadListener implements Downloader.DownloadListener
{
   final AudioItem item;

   AudioItemLoadListener(Audioplayer_1582094569_afcb03857a outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 result)
   {
      Audioplayer_1582094569_afcb03857a.access$3300(this.outer, item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only codes -3 and -1 store the message in lastDownloadError. Every other error code is
      // dropped and leaves no trace.
      if ((code == -3) || (code == -1))
      {
         outer.lastDownloadError = message;
      }
   }
   
   final Audioplayer_1582094569_afcb03857a outer;
}
