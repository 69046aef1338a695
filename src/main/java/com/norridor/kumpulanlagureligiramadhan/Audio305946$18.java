package com.norridor.kumpulanlagureligiramadhan;

final class Audio305946$18
    implements Runnable
{
    final Audio305946 this$0;
    final AudioItem item;

        /**
         * Shows dialog 2 with only the item's title and description; the other fields are blank.
         * Here prepareTrackInfoDialog runs after the fields are set.
         */
        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.trackInfoTitle = item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            this$0.updateTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }

    Audio305946$18(Audio305946 audio305946, AudioItem audioitem)
    {
        super();
        this$0 = audio305946;
        item = audioitem;
    }
}
