/*
 * Handles download callbacks for one audio item. Downloaded track info is passed with that item to
 * Audio305934.showTrackInfo, and error codes -3 and -1 store the failing URL in lastBadHtml.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Audio305934     audio;
    final AudioItem item;
 
    TrackDownloadListener(Audio305934 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
 
    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 track) {
        Audio305934.showTrackInfo(audio, item, track);
    }
 
    @Override
    public final void onError(String url, int error) {
    	if (error == -3 || error == -1) {
    		audio.lastBadHtml = url;
    	}
    }
}
