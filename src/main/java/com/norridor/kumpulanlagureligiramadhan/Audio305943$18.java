/*
 * Shows track info built only from the captured item's title and description, with artist, album,
 * year and shoutcast blanked. Unlike the callback with a result, access$5500 runs before the
 * fields are filled.
 */
package com.norridor.kumpulanlagureligiramadhan;

/** Anonymous inner class for updating track info */
final class Audio305943$18 implements Runnable {

	final Audio305943 this$0;
	final AudioItem val$item;

	Audio305943$18(Audio305943 this$0, AudioItem audioitem)
    {
		this.this$0 = this$0;
		this.val$item = audioitem;
    }
	
    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Audio305943.access$5300(this$0);
        Audio305943.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio305943.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
