/*
 * Once track info for an audio item loads, closes dialog 3, takes title and path from the item and
 * artist, album and year from the info, applies the fields and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoLoadListener implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1582093543_432e9fc4d8 activity;

    TrackInfoLoadListener(Audioplayer_1582093543_432e9fc4d8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /** Handles loaded track info, which may be null */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1582093543_432e9fc4d8.finishTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track never
        // linger.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1582093543_432e9fc4d8.applyTrackInfo(activity);
        activity.infoLoaded = true;
        // Runs after infoLoaded is set, so the refresh sees the finished state.
        Audioplayer_1582093543_432e9fc4d8.refreshTrackInfoState(activity);
        activity.showDialog(2);
    }
}
