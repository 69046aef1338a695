/*
 * Fills the activity's track-info fields from the audio item alone: title and path come from the
 * item, while artist, album, year and comment are emptied, then dialog 2 is shown.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audioplayer_1582093543_432e9fc4d8 activity;

    TrackInfoFallbackRunnable(Audioplayer_1582093543_432e9fc4d8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1582093543_432e9fc4d8.finishTrackInfoRequest(activity);
        // Unlike the load listener, the state is refreshed before the fields are set and before
        // infoLoaded becomes true.
        Audioplayer_1582093543_432e9fc4d8.refreshTrackInfoState(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1582093543_432e9fc4d8.applyTrackInfo(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
