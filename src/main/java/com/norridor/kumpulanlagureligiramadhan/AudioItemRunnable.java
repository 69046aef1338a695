/*
 * Fills the outer player's track fields from one AudioItem, using only its title and description,
 * then shows dialog 2 after removing dialog 3.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioItemRunnable implements Runnable
{
   final AudioItem item;

   AudioItemRunnable(Audioplayer_1582094569_afcb03857a outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run()
   {
     outer.removeDialog(3);
     Audioplayer_1582094569_afcb03857a.access$5300(outer);
     Audioplayer_1582094569_afcb03857a.access$5500(outer);
     outer.trackTitle = item.title;
     // Artist, album, genre and comment are blanked so that values from a previously shown track
     // do not carry over into dialog 2.
     outer.trackArtist = "";
     outer.trackAlbum = "";
     outer.trackGenre = "";
     outer.trackComment = "";
     outer.trackDescription = item.description;
     Audioplayer_1582094569_afcb03857a.access$5100(outer);
     // The flag is raised only after every track field has been written, and before dialog 2 is
     // shown.
     outer.trackInfoAvailable = true;
     outer.showDialog(2);
   }

   final Audioplayer_1582094569_afcb03857a outer;
}
