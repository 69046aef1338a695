/*
 * Drives the Audio305943 screen end to end under Robolectric, through the Screen and Services test
 * helpers. The tests cover playlist loading through its manager's broadcasts, up navigation, the
 * playback controls, and the repeat and shuffle modes. They also cover the track info dialogs,
 * setting a sound after the permission prompts, sharing, and the download cache. Each test opens
 * its screens in try-with-resources blocks and checks the player, the cache, dialogs, toasts and
 * started intents against the four tracks of the screen's playlist.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio305943Test {
    /**
     * Prefix of the playlist manager's broadcast actions; actions() strips it to compare short
     * names.
     */
    private static final String MANAGER = "com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.";

    @Before
    public void setUp() throws Exception {
        // Runs before each test.
        Services.reset();
    }

    @Test
    public void playlistGoesThroughItsManager() throws Exception {
        // Records broadcasts with these four actions into the returned list, which the test checks
        // after the screen closes.
        List<Intent> answers = Services.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            assertEquals(Arrays.asList("Opening tone", "Remote tone", "Live recitation", "Tone from the web playlist"),
                    screen.titles());
            // Reads the status back from the manager after the first open.
            assertEquals(PlaylistStatus.SAVED, Audio305943_PlaylistManager.readStatus(screen.activity));
            screen.optionsMenu(R.id.refresh);
            assertEquals(4, screen.titles().size());
        }
        // The first open finds no saved playlist, so it builds and saves one; the refresh builds
        // and saves again, which gives the second EXPANDED and SAVED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                actions(answers));
        answers.clear();
        // A second screen finds the saved playlist, so it must load it instead of reporting it
        // missing.
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            assertEquals(4, screen.titles().size());
        }
        assertTrue(actions(answers).contains("PLAYLIST_LOADED"));
        assertFalse(actions(answers).contains("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            assertTrue((screen.activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(screen.activity.getString(R.string.Audio305943_activity_title), screen.activity.getTitle().toString());
            // Home in the action bar must be handled, start HomeActivity and finish this screen.
            assertTrue(screen.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.activity.isFinishing());
        }
    }

    @Test
    public void tapPlaysTheTrackInTheBackground() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.row(0).performClick();
            // Lets the player start before its state and the player views are checked.
            screen.pump();
            assertTrue(screen.audio.isPlaying());
            assertEquals("Opening tone", screen.text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
            // TimeFormatter drops the milliseconds, so any length from 2000 to 2999 ms shows
            // "0:02".
            assertEquals("0:02", screen.text(R.id.time_total));
            // The foreground notification must lead back to this screen.
            Notification playing = shadowOf(screen.audio).getLastForegroundNotification();
            Intent back = shadowOf(playing.contentIntent).getSavedIntent();
            assertEquals(Audio305943.class.getName(), back.getComponent().getClassName());
        }
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.click(R.id.play);
            assertEquals("Opening tone", screen.audio.getCurrentItem().title);
            screen.click(R.id.next);
            assertEquals("Remote tone", screen.audio.getCurrentItem().title);
            screen.click(R.id.prev);
            assertEquals("Opening tone", screen.audio.getCurrentItem().title);
            SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
            // Acts as a user drag to 1500 ms; TimeFormatter shows that as "0:01", since 1500 /
            // 1000 = 1.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            Services.idle();
            assertEquals(1500, screen.audio.getPosition());
            assertEquals("0:01", screen.text(R.id.time_current));
            screen.click(R.id.pause);
            assertTrue(screen.audio.isPaused());
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
            screen.click(R.id.play);
            assertTrue(screen.audio.isPlaying());
            // Resuming keeps the position reached before the pause.
            assertTrue(screen.audio.getPosition() >= 1500);
            screen.optionsMenu(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, screen.audio.getPlaybackState());
            // After stop, no track title is shown and going to the current track only gives a
            // toast.
            assertEquals("", screen.text(R.id.track_title));
            screen.optionsMenu(R.id.goto_current_track);
            assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedAtTheEndOfATrack() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            // The screen keeps its repeat and shuffle modes in this preferences file, under
            // REPEAT_MODE and PLAYLIST_MODE.
            SharedPreferences prefs = screen.activity.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", 0);
            // One tap on the repeat indicator moves to repeating one track.
            screen.click(R.id.indicator_repeat);
            assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            screen.row(1).performClick();
            screen.pump();
            // Idles 2500 ms, past the end of a track that shows as "0:02", so repeat one track
            // must keep the same track playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals("Remote tone", screen.audio.getCurrentItem().title);
            assertTrue(screen.audio.isPlaying());

            screen.optionsMenu(R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, screen.audio.getRepeatMode());
            // With repeat off, the same wait moves on to the next track in the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals("Live recitation", screen.audio.getCurrentItem().title);

            // One tap on the shuffle indicator turns shuffle on and stores it.
            screen.click(R.id.indicator_shuffle);
            assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTrackTags() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            // Row 2 is a live stream, so its dialog shows the stream status and listener counts.
            screen.contextMenu(2, R.string.audio_context_menu_track_info);
            Dialog dialog = awaitInfoDialog("Live recitation");
            assertEquals("Live recitation\n\nEvening recitation", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.activity.getString(R.string.metadata_status_online)));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12 (20 unique)"));
        }
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            // Maps any file descriptor to the key "asset", so the metadata added below is what the
            // retriever returns for an asset track read through its descriptor.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            screen.contextMenu(0, R.string.audio_context_menu_track_info);
            Dialog dialog = awaitInfoDialog("Opening tone");
            assertEquals("Opening tone", text(dialog, R.id.title_text));
            assertEquals("Choir", text(dialog, R.id.artist_text));
            assertEquals("1999", text(dialog, R.id.year_text));
            // The track has no album tag, so that field is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            assertEquals("A short tone that ships with the app.", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void soundIsSetAfterThePermissionSteps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants storage but denies the write settings app op, so the screen must first send the
        // user to the system settings.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.contextMenu(0, R.string.audio_context_menu_notification_sound);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Services.idle();
            Intent settings = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            allowWriteSettings(true);
            // Grants the op, then returns from settings as the user would, which lets the screen
            // start SetRingtoneService.
            shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
            screen.pump();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            assertTrue(String.valueOf(sound), sound != null);
            ContentValues stored = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
            // DISPLAY_NAME is only put on the Android 10 and later path of
            // SetRingtoneService.store, and the name comes from the asset's uri.
            assertEquals("tone.wav", stored.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(true, stored.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

            // A live stream cannot be copied, so asking for it as alarm sound only shows the
            // toast.
            screen.contextMenu(2, R.string.audio_context_menu_alarm_sound);
            assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream, screen.activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() throws Exception {
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.contextMenu(1, R.string.audio_context_menu_share);
            Intent share = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // A remote track is shared with its URL after the title.
            assertEquals("Listening to Remote tone http://127.0.0.1:18080/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
            screen.click(R.id.play);
            // The options menu shares what is playing, here the asset track, whose text has no
            // URL.
            screen.optionsMenu(R.id.share);
            share = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals("Listening to Opening tone", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void downloadedTrackIsCachedShownAndPlayedFromItsFile() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the last one's data source can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try (Screen<Audio305943> screen = new Screen<>(Audio305943.class)) {
            screen.contextMenu(1, R.string.audio_context_menu_download_and_play);
            String url = "http://127.0.0.1:18080/tone.wav";
            CacheItem item = screen.cache.getCacheItem(url);
            // Downloading and playing leaves the entry complete and playing, and the player reads
            // the cached file, not the URL.
            assertEquals(CacheItem.CacheState.PLAYING, item.state);
            assertTrue(item.complete);
            assertEquals("Remote tone", screen.audio.getCurrentItem().title);
            String file = screen.cache.getFilePath(url);
            assertEquals(DataSource.toDataSource(file), shadowOf(players.get(players.size() - 1)).getDataSource());
            // The row's summary label follows the cache state through the adapter's broadcast
            // receiver.
            assertEquals("Playing", ((TextView) screen.row(1).findViewById(android.R.id.summary)).getText().toString());

            // Stops playback before deleting, then waits because the cache deletes in the
            // background.
            screen.optionsMenu(R.id.stop);
            screen.contextMenu(1, R.string.audio_context_menu_delete_download);
            Services.await(() -> !screen.cache.isFileCached(url));
            assertFalse(screen.cache.isFileCached(url));
            assertFalse(new File(file).exists());

            screen.contextMenu(1, R.string.audio_context_menu_download);
            // A plain download ends with the row showing the downloaded state.
            assertEquals("Downloaded", ((TextView) screen.row(1).findViewById(android.R.id.summary)).getText().toString());
        }
    }

    /**
     * Sets this app's write settings mode in the shadowed AppOpsManager to allowed or errored.
     */
    private static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Track info loads in the background, so this waits until the latest dialog shows and its
     * title begins with the track's title.
     */
    private static Dialog awaitInfoDialog(String title) throws InterruptedException {
        Services.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Cuts the manager prefix from each action, keeping the broadcasts' order.
     */
    private static List<String> actions(List<Intent> intents) {
        String[] names = new String[intents.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = intents.get(i).getAction().substring(MANAGER.length());
        }
        return Arrays.asList(names);
    }
}
