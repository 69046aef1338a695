/*
 * Tests the playlist layer through Audio305943_PlaylistManager and Playlist. LOAD, SAVE and EXPAND
 * intents run synchronously, and their outcome is read back through readStatus and the broadcasts
 * sent. Playlist's advance, previous and shuffle are checked against the repeat and shuffle modes.
 * Downloader.parse reads a comma-separated status page, and Downloader gives TrackInfo2.empty()
 * when parsing or fetching fails. Playlists are built with PlaylistExpander from generated urls
 * and titles.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; extras
     * use EXTRA plus the extra's name.
     */
    private static final String PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.";
    private static final String EXTRA = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";

    @Before
    public void setUp() throws Exception {
        Services.reset();
    }

    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        String[] descriptions = new String[tracks];
        String[] types = new String[tracks];
        Arrays.fill(descriptions, "");
        Arrays.fill(types, "file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio305943/playlist_13", "Songs");
        return expander.expand(files, titles, descriptions, types).build();
    }

    /**
     * Sends one action to the manager with the file name, the maximum age in milliseconds and the
     * four track resource arrays. It handles the intent synchronously and idles so the answer
     * broadcast is recorded before the caller reads it.
     */
    private static void manager(String action, String fileName, long maxAge) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio305943_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio305943_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio305943_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio305943_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio305943_track_types);
        Robolectric.buildIntentService(Audio305943_PlaylistManager.class, intent).create().handleIntent();
        Services.idle();
    }

    private static PlaylistStatus status() {
        return Audio305943_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedPlaylistLoadsBackWhileFreshAndNotWhenStaleOrMissing() throws Exception {
        // One list records both load answers in the order they arrive.
        List<Intent> answers = Services.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // 86400000 ms is one day; with no file yet, the load reports NOT_FOUND.
        manager("LOAD", "list.json", 86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Playlist saved = playlist(3);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 and ALL_TRACKS are set so the load can be checked for restoring the position and
        // the repeat mode.
        saved.setCurrentIndex(2);
        Audio305943_PlaylistManager.setCurrentPlaylist(saved);
        manager("SAVE", "list.json", 0);
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the current playlist means the next load's result can only come from the file.
        Audio305943_PlaylistManager.setCurrentPlaylist(null);
        manager("LOAD", "list.json", 86400000L);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio305943_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio305943/playlist_13", loaded.id);
        assertEquals("Track 2", loaded.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        File file = RuntimeEnvironment.getApplication().getFileStreamPath("list.json");
        // Rewrites the saved timestamp field to a small value, so a load with a one-day limit sees
        // the file as STALE.
        String stale = new String(Files.readAllBytes(file.toPath())).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000");
        Files.write(file.toPath(), stale.getBytes());
        manager("LOAD", "list.json", 86400000L);
        assertEquals(PlaylistStatus.STALE, status());
        // With max age 0 the same file loads as FRESH, so 0 sets no age limit.
        manager("LOAD", "list.json", 0);
        assertEquals(PlaylistStatus.FRESH, status());

        // Unparsable content gives ERROR_LOADING.
        Files.write(file.toPath(), "{not json".getBytes());
        manager("LOAD", "list.json", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // substring drops the prefix plus the 10 characters of "broadcast.", leaving bare names.
        // NOT_FOUND, STALE and ERROR_LOADING each answer PLAYLIST_NOT_LOADED, and SAVE's answer is
        // not recorded.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"),
                Arrays.asList(answers.stream().map(i -> i.getAction().substring(PREFIX.length() + 10)).toArray()));
    }

    @Test
    public void expandingFetchesTheWebPlaylistOrFailsWithoutIt() throws Exception {
        // Starts from an empty playlist; after expansion the fourth item, at index 3, comes from
        // the web playlist the server serves.
        Audio305943_PlaylistManager.setCurrentPlaylist(playlist(0));
        // The server is bound to port 18080, the host and port that the expanded track's url
        // carries.
        try (TestServer server = new TestServer(18080)) {
            manager("EXPAND", "", 0);
        }
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = Audio305943_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Tone from the web playlist", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:18080/tone.wav?from=playlist", expanded.getUri(3));

        List<Intent> errors = Services.record(PREFIX + "broadcast.ERROR");
        // The server is closed by now, so the same expansion fails with ERROR_EXPANDING and sends
        // an ERROR broadcast carrying that status in its STATUS extra.
        manager("EXPAND", "", 0);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        // Under the default repeat mode, a track ending on the last index leaves no current track
        // (-1), while a manual next wraps to 0.
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK repeats the current track when it ends, but a manual next still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS wraps from the last track to the first, and previous from the first wraps
        // back to the last.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceStartingWithTheCurrentOne() {
        // Shuffling from index 5 must play each of the 8 tracks once, the current one first,
        // before a track end gives -1.
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            list.advance(Playlist.AdvanceReason.TRACK_ENDED);
            played.add(list.getCurrentIndex());
        }
        assertEquals(8, played.size());
        list.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, list.getCurrentIndex());
        // A manual advance after the end starts the shuffled order again, whose first entry is
        // track 5.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, list.getCurrentIndex());
    }

    @Test
    public void statusPageIsParsedAndAFailedLookupGivesNoInformation() throws Exception {
        // The body is comma-separated: current listeners, status, peak, maximum, unique listeners
        // and bitrate, then the rest, commas included, as the description.
        TrackInfo2 info = Downloader.parse("<HTML><meta http-equiv=\"Pragma\"><body>7,1,9,50,6,64,Night, prayers</body></html>");
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Night, prayers", info.getDescription());
        // A body without the expected numbers yields the shared empty instance, compared by
        // identity.
        assertSame(TrackInfo2.empty(), Downloader.parse("<html><body>offline</body></html>"));

        AtomicReference<TrackInfo2> result = new AtomicReference<>();
        // nothing listens on port 1
        new Downloader(result::set).execute("http://127.0.0.1:1/live");
        Services.await(() -> result.get() != null);
        assertSame(TrackInfo2.empty(), result.get());
    }
}
