/*
 * Receives track info for one AudioItem and shows it in dialog 2 after closing dialog 3. Title and
 * description always come from the item; artist, album and year come from the info, or are blank
 * when it is null, and the shoutcast field is always cleared.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305946$17
    implements TrackInfoListener
{
    final Audio305946 this$0;
    final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            // Views are refreshed before the dialog is prepared and shown, so it opens with these
            // values.
            this$0.updateTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }

    Audio305946$17(Audio305946 audio305946, AudioItem audioitem)
    {
        super();
        this$0 = audio305946;
        item = audioitem;
    }
}
