package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 *
 * @see IntentService
 */
public class Audio305934_PlaylistManager extends IntentService {

    /**
     * Action for loading a playlist.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action for beginning the expansion of a playlist.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Action for saving the current playlist.
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Action for canceling all PlaylistManager activities and stopping the service.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Extra for playlist filename.
     */
    private static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";

    /**
     * Extra for whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra for the age (in milliseconds) we are willing to accept a playlist to be.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra for the resource ID of the station files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra for the resource ID of the station titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra for the resource ID of the station descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for the resource ID of the station track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for status.
     */
    private static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    /**
     * Extra for a playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast action for a successfully loaded playlist.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for a successfully saved playlist.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for a successfully expanded playlist.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action for a playlist that could not be loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for an error.
     */
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Set in onCreate(); every broadcast goes through this local manager, so receivers must
     * register with LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * PlaylistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current Playlist, shared with clients.
     */
    private static Playlist currentPlaylist;

    /**
     * Whether all playlist management operations have been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Playlist manager's operating status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to super() labels the worker thread; onHandleIntent() runs there, one intent
     * at a time.
     */
    public Audio305934_PlaylistManager() {
        super("Audio305934_PlaylistManager");
    }

    /**
     * Builds an Intent for loading a playlist.
     *
     * @param context  Context for the Intent.
     * @param filename The filename.
     * @return Intent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        // A max age of 0 accepts a file of any age. When the extra is absent, onHandleIntent()
        // falls back to one day instead.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio305934_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename     Name of the file to load.
     * @param maxAgeMillis Maximum age in milliseconds of the file on disk; zero or less accepts any age.
     * @return Playlist, or null if it was not loaded or is stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a volatile field so onStartCommand() and onDestroy() can cancel it from the main
        // thread while load() runs on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so time spent reading is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // A negative age means the saved timestamp is in the future, which is also
                    // treated as stale. Example: maxAgeMillis 86400000 and a file saved 90000000
                    // ms ago gives STALE and returns null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ffne) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null if the loader was cancelled or failed without throwing. A failure sets
        // ERROR_LOADING; after a cancel the status stays as the caller left it, normally LOADING.
        return playlist;
    }

    /**
     * Reads the status from stored preferences.
     *
     * @return PlaylistStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = null;
        final String key = "STATUS";
        // The preferences file name is the prefix without its trailing dot. saveStatus() must use
        // the same name, or readStatus() falls back to UNKNOWN.
        final SharedPreferences sp = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null && sp.contains(key)) {
            // valueOf() throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString(key, defaultStatus.name()));
        }
        if (status == null) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Returns the prefix of the actions, broadcasts and preferences of this service.
     *
     * @return String prefix.
     */
    public static String getPrefix() {
        return "com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so it survives this service instance and clients can read it without binding.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to disk.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to use.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null or empty playlist or filename skips the write and ends in ERROR_SAVING plus an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy() sees this loader and, while the status is
            // SAVING, leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // The status is set before broadcasting because broadcastError() puts the current status
        // into the intent.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status, and saves it.
     * @param status PlaylistStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError() reads it. The persisted copy is what
        // the static is...() checks read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param filename Filename.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value.
     *
     * @param key   Key.
     * @param value Value.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        // Save preference
        final SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a readStatus() made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   Filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return Playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if expanding the current playlist.
     *
     * @param context Context.
     * @return Boolean.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding the current playlist.
     *
     * @param context Context.
     * @return Boolean.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if saving or expanding the current playlist.
     *
     * @param context Context.
     * @return Boolean.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast. The platform calls onCreate() before onHandleIntent().
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding()
                // is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading. A cancel that arrives during load() discards even a
                    // loaded playlist. A cancelled expander left from an earlier expand also
                    // counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The NOT_LOADED broadcast carries the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist() see the new playlist.
                                setCurrentPlaylist(playlist);
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intent2);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                final Playlist cur = getCurrentPlaylist();
                // Expanding requires a playlist already loaded into currentPlaylist.
                if (cur == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = cur.id;
                    // The four resource IDs default to 0 when absent. Every one must be supplied,
                    // since each is passed to getStringArray().
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still passes here, but
                    // savePlaylist() rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cur.id);
                    } else {
                        if (cur != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander keeps the current playlist's id and name and copies
                                // its creator, location, info and image.
                                playlistExpander = new Playlist.PlaylistExpander(cur.id, cur.name);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descs = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(trackTypesResId);
                                    playlistExpander.creator = cur.creator;
                                    playlistExpander.location = cur.location;
                                    playlistExpander.info = cur.info;
                                    playlistExpander.image = cur.image;
                                    playlist = playlistExpander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // Checked before the null test so that a cancelled expansion is reported as
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, which becomes the current one just
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intent2);
                            }
                            // Saving happens after the EXPANDED broadcast. The status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again. This call only makes the status visible before
                // the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker
     * thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset on this instance, so any load or expand handled after the cancel
                // reports as cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly; the expander has its
                    // own cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still handed to IntentService, which queues it for
        // onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while SAVING so that an in-progress write is not interrupted when
     * the service stops.
     */
    @Override
    public void onDestroy() {
        // Stop the loader unless a save is in progress, and stop the expander.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() ||
                        playlistLoader.isPending()
                )
                ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
