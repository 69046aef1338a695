/*
 * Passes a download's outcome to the outer player: a result starts playback of the item with the
 * downloaded info, and a status message is stored only for codes -3 and -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioDownloadListener implements Downloader.DownloadListener
{

    @Override
    public final void onResult(final TrackInfo2 downloadInfo)
    {
        outer.startVideo(item, downloadInfo);
    }


    @Override
    public final void onStatus(final String message, final int statusCode)
    {
        // Only the messages of statuses -3 and -1 are kept
        switch (statusCode)
        {
            case -3:
            case -1:
                outer.statusMessage = message;
                break;
        }
    }


    AudioDownloadListener(Audioplayer_1582171154_0e3f679ecc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1582171154_0e3f679ecc outer;
    
    final AudioItem item;
}
