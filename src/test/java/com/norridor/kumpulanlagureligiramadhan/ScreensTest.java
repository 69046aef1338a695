/*
 * Drives the audio screens through Screen and checks what a user would see. Each screen opens from
 * the launcher, lists its entries and plays a clicked track. The tests also cover autoplay, the
 * blinking time while paused, deleting a downloaded file, showing a read error in the track info,
 * and shuffle and repeat settings that carry over to other screens. Static state is cleared before
 * each test. Each Screen is closed by try-with-resources, which also frees port 18080 for the next
 * Screen.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen opens from the launcher, lists its own tracks and plays one.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        // The local broadcast manager and the cache maps are static and would otherwise keep
        // receivers and entries from an earlier test's application.
        Services.reset();
    }

    private static <A extends Activity> void opensListsAndPlays(Class<A> type) throws Exception {
        try (Screen<A> screen = new Screen<>(type)) {
            // The label comes from the string resource named after the class, e.g. Audio305909
            // gives Audio305909_activity_title. If that resource is missing, getIdentifier returns
            // 0 and getString throws.
            String label = screen.activity.getString(screen.activity.getResources()
                    .getIdentifier(type.getSimpleName() + "_activity_title", "string", screen.activity.getPackageName()));
            // Order matters: the three entries prefixed by the label come first, then the fixed
            // web-playlist entry.
            assertEquals(Arrays.asList(label + ": opening", label + ": from the web", label + ": live",
                    "Tone from the web playlist"), screen.titles());
            // Row 1 is the label's "from the web" entry. The pump after the click lets the audio
            // service start playing it.
            screen.row(1).performClick();
            screen.pump();
            assertTrue(screen.audio.isPlaying());
            // Both the service's current item and the title on screen must name the clicked track.
            assertEquals(label + ": from the web", screen.audio.getCurrentItem().title);
            assertEquals(label + ": from the web", screen.text(R.id.track_title));
        }
    }

    @Test
    public void audio305909() throws Exception {
        opensListsAndPlays(Audio305909.class);
    }

    /** A fresh screen plays its first track once its playlist is in, when nothing else plays. */
    private static <A extends Activity> void autoplays(Class<A> type) throws Exception {
        try (Screen<A> screen = new Screen<>(type)) {
            // The class name is the failure message, so a failure inside the loop names the
            // screen.
            assertTrue(type.getSimpleName(), screen.audio.isPlaying());
            // The expected track is whatever row 0 shows.
            assertEquals(screen.titles().get(0), screen.audio.getCurrentItem().title);
        }
    }

    @Test
    public void screensAutoplayOnAStoppedService() throws Exception {
        // Each screen is built and closed in turn, so every one starts with a stopped service.
        for (Class<? extends Activity> type : Arrays.asList(Audio305909.class, Audio305916.class,
                Audio305919.class, Audio305922.class, Audio305927.class, Audio305929.class,
                Audio305934.class, Audio305937.class, Audio305939.class, Audio305943.class,
                Audio305945.class)) {
            autoplays(type);
        }
    }

    /** The time blinks while paused and stops blinking when playing again. */
    private static <A extends Activity> void pausedTimeBlinks(Class<A> type) throws Exception {
        try (Screen<A> screen = new Screen<>(type)) {
            screen.row(1).performClick();
            screen.pump();
            screen.click(R.id.pause);
            View time = screen.activity.findViewById(R.id.time_current);
            // Advances the main looper's clock by 600 ms, running the blink callbacks due by then.
            // The time view must be hidden at that point.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.INVISIBLE, time.getVisibility());
            screen.click(R.id.play);
            // After play, 1200 ms of looper time must leave the time view shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void blinkTimerRunsTheRightWayRoundOnTheScreensThatHadItReversed() throws Exception {
        pausedTimeBlinks(Audio305909.class);
        pausedTimeBlinks(Audio305945.class);
    }

    @Test
    public void audio305916() throws Exception {
        opensListsAndPlays(Audio305916.class);
    }

    @Test
    public void audio305919() throws Exception {
        opensListsAndPlays(Audio305919.class);
    }

    @Test
    public void audio305922() throws Exception {
        opensListsAndPlays(Audio305922.class);
    }

    @Test
    public void audio305927() throws Exception {
        opensListsAndPlays(Audio305927.class);
    }

    @Test
    public void audio305927DeletesADownloadedTrack() throws Exception {
        // No fixed route serves tone.wav, so the server answers this path from stubs/web.
        String url = "http://127.0.0.1:18080/tone.wav";
        try (Screen<Audio305927> screen = new Screen<>(Audio305927.class)) {
            // contextMenu pumps the cache service, so the download has finished by the time the
            // file is checked.
            screen.contextMenu(1, R.string.audio_context_menu_download);
            String file = screen.cache.getFilePath(url);
            assertTrue(new File(file).exists());
            screen.contextMenu(1, R.string.audio_context_menu_delete_download);
            // Polls up to 500 times with a 10 ms sleep, about 5 s. It returns quietly on timeout,
            // hence the assertion after it.
            Services.await(() -> !screen.cache.isFileCached(url));
            assertFalse(screen.cache.isFileCached(url));
            assertFalse(new File(file).exists());
            // Once the download is deleted, the row's summary is empty.
            assertEquals("", ((TextView) screen.row(1).findViewById(android.R.id.summary)).getText().toString());
        }
    }

    @Test
    public void audio305929() throws Exception {
        opensListsAndPlays(Audio305929.class);
    }

    @Test
    public void audio305934() throws Exception {
        opensListsAndPlays(Audio305934.class);
    }

    @Test
    public void audio305934ShowsWhyATrackCannotBeRead() throws Exception {
        String url = "http://127.0.0.1:18080/tone.wav";
        // The data source key includes the headers map, so it must match how the app opens the
        // URL, here with no headers. Reading it then throws with the message "unreadable".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        try (Screen<Audio305934> screen = new Screen<>(Audio305934.class)) {
            screen.contextMenu(1, R.string.audio_context_menu_track_info);
            // Waits for the dialog and its description view, because the metadata is read off the
            // main thread.
            Services.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.description_text) != null);
            TextView description = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
            // The track's description, a blank line, then the exception message.
            assertEquals("The same tone, fetched from the web.\n\nunreadable", description.getText().toString());
        }
    }

    @Test
    public void audio305937() throws Exception {
        opensListsAndPlays(Audio305937.class);
    }

    @Test
    public void audio305939() throws Exception {
        opensListsAndPlays(Audio305939.class);
    }

    @Test
    public void audio305945() throws Exception {
        opensListsAndPlays(Audio305945.class);
    }

    /** Shuffle and repeat-all set on one screen hold on the three that kept them under other names. */
    @Test
    public void shuffleAndRepeatCarryOverToEveryScreen() throws Exception {
        // The modes are set on one screen, which is then closed before the others are opened.
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.optionsMenu(R.id.shuffle_mode_on);
            screen.optionsMenu(R.id.repeat_mode_all);
        }
        for (Class<? extends Activity> type : Arrays.asList(Audio305937.class, Audio305939.class, Audio305945.class)) {
            try (Screen<? extends Activity> screen = new Screen<>(type)) {
                // Builds and prepares the options menu the same way optionsMenu does, but only
                // reads the checked states.
                Menu menu = new PopupMenu(screen.activity, screen.activity.findViewById(R.id.recycler)).getMenu();
                screen.activity.onCreateOptionsMenu(menu);
                screen.activity.onPrepareOptionsMenu(menu);
                assertTrue(type.getSimpleName(), menu.findItem(R.id.shuffle_mode_on).isChecked());
                assertTrue(type.getSimpleName(), menu.findItem(R.id.repeat_mode_all).isChecked());
                // Playing a track checks that the service itself runs with the carried-over modes,
                // not only the menu.
                screen.row(1).performClick();
                screen.pump();
                assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
            }
        }
    }

    @Test
    public void audio305946() throws Exception {
        opensListsAndPlays(Audio305946.class);
    }
}
