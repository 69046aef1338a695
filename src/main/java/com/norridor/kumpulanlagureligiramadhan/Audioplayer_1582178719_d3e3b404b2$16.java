/*
 * Media-loader callback bound to one player and one audio item; results go back to the player
 * along with that item.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class Audioplayer_1582178719_d3e3b404b2$16 implements MediaLoader.Callback {
    final Audioplayer_1582178719_d3e3b404b2 outer;
    final  AudioItem item;
    Audioplayer_1582178719_d3e3b404b2$16(Audioplayer_1582178719_d3e3b404b2 o, AudioItem i) {
        outer = o;
        item = i;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1582178719_d3e3b404b2.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String mediaUrl, int responseCode) {
        // Only codes -3 and -1 record the failing URL on the player; any other code leaves it
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastMediaUrl = mediaUrl;
        }
    }
}
