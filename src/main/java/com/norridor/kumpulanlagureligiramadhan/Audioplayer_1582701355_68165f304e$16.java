/*
 * Listens to a track download for one audio item. It keeps the error message on the outer player
 * for two error codes and passes any received track info, together with that item, back to the
 * outer player.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582701355_68165f304e$16 implements TrackDownloader.DownloadListener
{
    final Audioplayer_1582701355_68165f304e outer;
    final AudioItem item;

    Audioplayer_1582701355_68165f304e$16(Audioplayer_1582701355_68165f304e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackError(final String s, final int n) {
        // keep the message only for these error codes
        if (n == -3 || n == -1) {
            // Any other error code leaves the earlier errorMessage in place.
            outer.errorMessage = s;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Audioplayer_1582701355_68165f304e.access$3300(outer, item, trackInfo2);
    }
}
