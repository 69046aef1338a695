/*
 * Download listener bound to one Audio305946 screen and one AudioItem: downloaded track info is
 * shown for that item, and on error codes -3 or -1 the error text is kept in lastBadHtml.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305946$16
    implements Downloader.DownloadListener
{
    final Audio305946 this$0;
    final AudioItem item;

        @Override
        public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
        {
            this$0.showTrackInfo(item, trackinfo2);
        }

        @Override
        public final void onDownloadError(String s, int i)
        {
            if(i == -3 || i == -1)
                this$0.lastBadHtml = s;
        }

    Audio305946$16(Audio305946 audio305946, AudioItem audioitem)
    {
        super();
        this$0 = audio305946;
        item = audioitem;
    }
}
