/*
 * Download listener tied to one player and one audio item: it passes received track info, with the
 * item, to the player, and stores the file path in localFilePath only when reason is -3 or -1.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582703443_6f3079f8a2$16 implements Downloader.DownloadListener {
    Audioplayer_1582703443_6f3079f8a2$16(Audioplayer_1582703443_6f3079f8a2 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override public final void onTrackInfoReceived(TrackInfo2 info) {
        Audioplayer_1582703443_6f3079f8a2.access$3300(this.this$0, this.val$item, info);
    }

    @Override public final void onFileStatus(String file, int reason) {
        boolean localstorage = (reason == -3) || (reason == -1);
        if (localstorage) {
            this.this$0.localFilePath = file;
        }
    }

    final Audioplayer_1582703443_6f3079f8a2 this$0;
    final AudioItem val$item;
}
