/*
 * Bridges AudioLoader callbacks to the activity. On success it passes the activity, item and
 * result to Audio305945.invokeShowTrackInfo. On error it may store the returned HTML.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackInfoLoadListener implements AudioLoader.LoadListener {

	private final Audio305945 activity;
	private final AudioItem item;
	
	TrackInfoLoadListener(Audio305945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		Audio305945.invokeShowTrackInfo(activity, item, result);
	}
	
	/**
	 * Other error codes leave lastBadHtml unchanged, so it keeps whatever value it had before.
	 */
	@Override
	public final void onError(String html, int what) {
		// Keep the response only for error codes -3 and -1.
		if(what == -3 || what == -1) {
			activity.lastBadHtml = html;
		}
	}
}
