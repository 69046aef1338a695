/*
 * Listens for a download started for one AudioItem and passes each result to the activity's static
 * onLoadResult, along with that item. An error only stores its message on the activity when the
 * code is -3 or -1; other codes are ignored.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582167201_5c06a8fade$16 implements Downloader.DownloadListener {
    private final Audioplayer_1582167201_5c06a8fade activity;
    private final AudioItem item;

    Audioplayer_1582167201_5c06a8fade$16(Audioplayer_1582167201_5c06a8fade activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1582167201_5c06a8fade.onLoadResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
