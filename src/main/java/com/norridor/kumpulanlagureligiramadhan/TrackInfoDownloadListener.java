package com.norridor.kumpulanlagureligiramadhan;

/** Listener that is notified when AsyncTrackInfoDownload finishes
 *
 */
final class TrackInfoDownloadListener implements AsyncTrackInfoDownload.DownloadListener {
	
	private final AudioItem item;
	private final Audio305916 activity;
	
	TrackInfoDownloadListener (Audio305916 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	/**
	 * The item passed at construction ties the downloaded info to the entry that requested it.
	 */
	@Override
	public final void onDownloaded(TrackInfo2 info) {
		// internal listener for notifying the specified user interface
		// when the TrackInfo was downloaded
		Audio305916.showDownloadedTrackInfo(activity, item, info);
	}
	
	@Override
	public final void onDownloadError (String errorMessage, int resultCode) {
		// the message is only kept for these result codes
		if (resultCode == -3 || 
			resultCode == -1) {
			// Other result codes leave any earlier message on the activity unchanged.
			activity.trackInfoErrorMessage = errorMessage;
		}
	}
}
