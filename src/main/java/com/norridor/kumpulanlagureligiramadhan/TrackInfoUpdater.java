/*
 * Handles a track info result for one audio item. It dismisses dialog 3, clears old info, fills
 * the fields, refreshes the text and marks info as shown, and only then shows the panel and dialog
 * 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoUpdater implements TrackInfoListener {
    final Audio305934     audio;
    final AudioItem item;
 
    TrackInfoUpdater(Audio305934 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
 
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
 
        Audio305934.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album and year come from trackInfo when it is present and are blanked when it is
        // null; the title and description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio305934.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio305934.showTrackInfoPanel(audio);
        audio.showDialog(2);
    }
}
