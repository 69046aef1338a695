/*
 * Download listener for one player and item: the result goes to AudioplayerActivity.access$3300
 * with both, and some status messages become the player's errorMessage.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        AudioplayerActivity.access$3300(this.player, this.item, info);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 store the message; all others are ignored.
        if (status == -3 || status == -1) {
            this.player.errorMessage = message;
        }
    }
}
