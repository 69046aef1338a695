/*
 * Passes a finished load to AudioPlayer.onItemLoaded together with the item this listener was
 * created for.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class TrackLoadListener implements AudioLoader.LoadListener {
    final AudioPlayer owner;
    final AudioItem item;

    TrackLoadListener(AudioPlayer player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        AudioPlayer.onItemLoaded(this.owner, this.item, result);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 store their message in lastLoadError; any other error code is
        // dropped.
        if ((code == -3) || (code == -1)) {
            this.owner.lastLoadError = message;
        }
    }
}
