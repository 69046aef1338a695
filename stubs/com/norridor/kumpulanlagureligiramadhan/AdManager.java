package com.norridor.kumpulanlagureligiramadhan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in shows none. */
    public static void setupContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
