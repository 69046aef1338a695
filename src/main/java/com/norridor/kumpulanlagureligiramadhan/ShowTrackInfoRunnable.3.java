/*
 * Runnable that shows track info built only from the item: it clears the activity's fields, then
 * sets the title and description from the item. Artist, album, year and shoutcast are left empty.
 * It then binds the views, prepares the dialog, removes dialog 3 and shows dialog 2.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio305945 activity;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio305945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}
}
