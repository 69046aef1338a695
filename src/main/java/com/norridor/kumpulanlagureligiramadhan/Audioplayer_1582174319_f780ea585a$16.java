/*
 * Forwards the outcome of an AudioLoader load for one AudioItem to the
 * Audioplayer_1582174319_f780ea585a activity: a result goes to handleLoadResult with the item, and
 * an error message is stored on the activity for only two codes, all other errors being dropped.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582174319_f780ea585a$16 implements AudioLoader.LoadListener {
    final Audioplayer_1582174319_f780ea585a activity;
    final AudioItem item;

    Audioplayer_1582174319_f780ea585a$16(Audioplayer_1582174319_f780ea585a self, AudioItem item) {
        activity = self;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        activity.handleLoadResult(item, result);
    }

    @Override
    public void onError(String errMsg, int errCode) {
        // Only error codes -3 and -1 keep the message
        if (errCode == -3 || errCode == -1) {
            activity.errorMessage = errMsg;
        }
    }

}
