/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when unset; valueOf throws for a stored name that no PlayerType
        // has.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
