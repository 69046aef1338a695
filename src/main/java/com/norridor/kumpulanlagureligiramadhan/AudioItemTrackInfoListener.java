/*
 * Handles the result of a track-info lookup for one AudioItem. It removes dialog 3, then copies
 * the item's title and description into the outer player's track fields, along with any artist,
 * album and genre the lookup found. Finally it shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioItemTrackInfoListener implements TrackInfoListener
{
   final AudioItem item;

   AudioItemTrackInfoListener(Audioplayer_1582094569_afcb03857a outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      Audioplayer_1582094569_afcb03857a.access$5300(outer);

      outer.trackTitle = item.title;

      // A null result still leads to dialog 2. Artist, album and genre are set to empty strings
      // there, so the previous track's values are not kept.
      if (trackInfo != null)
      {
         outer.trackArtist = trackInfo.artist;
         outer.trackAlbum = trackInfo.album;
         outer.trackGenre = trackInfo.genre;
      }
      else
      {
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackGenre = "";
      }

      outer.trackComment = "";
      outer.trackDescription = item.description;
      Audioplayer_1582094569_afcb03857a.access$5100(outer);
      outer.trackInfoAvailable = true;
      Audioplayer_1582094569_afcb03857a.access$5500(outer);
      outer.showDialog(2);
   }
   
   final Audioplayer_1582094569_afcb03857a outer;
}
