/*
 * Receives the outcome of an AudioLoader load for one AudioItem. A result is passed on to
 * Audio305919.showTrackInfo.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audio305919$16 implements AudioLoader.LoadListener {
    final Audio305919 owner;
    final AudioItem item;

    Audio305919$16(Audio305919 audio305919, AudioItem item) {
        this.owner = audio305919;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio305919.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // The error text is kept in owner.lastStatusHtml only for codes -3 and -1. Every other
        // code is dropped.
        if (code == -3 || code == -1) {
            owner.lastStatusHtml = error;
        }
    }
}
