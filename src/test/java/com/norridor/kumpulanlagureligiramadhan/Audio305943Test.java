package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio305943Test {
    private static final String MANAGER = "com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.";

    @Test
    public void playlistGoesThroughItsManager() throws Exception {
        List<Intent> answers = Services.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            assertEquals(Arrays.asList("Opening tone", "Remote tone", "Live recitation", "Tone from the web playlist"),
                    screen.titles());
            assertEquals(PlaylistStatus.SAVED, Audio305943_PlaylistManager.readStatus(screen.activity));
            screen.optionsMenu(R.id.refresh);
            assertEquals(4, screen.titles().size());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                actions(answers));
        answers.clear();
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            assertEquals(4, screen.titles().size());
        }
        assertTrue(actions(answers).get(0), actions(answers).get(0).equals("PLAYLIST_LOADED"));
    }

    private static List<String> actions(List<Intent> intents) {
        String[] names = new String[intents.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = intents.get(i).getAction().substring(MANAGER.length());
        }
        return Arrays.asList(names);
    }
}
