/*
 * Runs playlist work on a background worker for the app: loading a playlist from a file, expanding
 * the loaded one with tracks from string-array resources, saving it, and cancelling. Each intent
 * passed to onHandleIntent is handled one at a time, and the outcome is reported through local
 * broadcasts built from the ACTION_, BROADCAST_ and EXTRA_ strings. Progress is kept in the status
 * field and also written to shared preferences, so the static is* helpers can read it through any
 * ContextWrapper. The playlist is held in a static field, so EXPAND and SAVE act on whatever the
 * last LOAD or EXPAND stored there. CANCEL takes effect in onStartCommand, which runs on the main
 * thread while the worker may still be busy.
 */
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

public class Audioplayer_1582098226_c7ddb7dd25_PlaylistManager extends IntentService {

    private static final String PKG = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582098226_c7ddb7dd25";
    /**
     * Preferences file that holds only the persisted status, under PREF_KEY_STATUS.
     */
    private static final String PREF_FILE = PKG + ".PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = PKG + ".PlaylistManager.";
    public static final String BROADCAST_PREFIX = PKG + ".PlaylistManager.broadcast.";

    private static final String ACTION_BASE = ACTION_PREFIX + "action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra keys are built from their own base string, not from PKG, so they do not share the
     * action and broadcast prefixes.
     */
    public static final String EXTRA_BASE = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Assigned in onCreate, so it is set before any intent reaches onHandleIntent; every broadcast
     * stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker assigns it while onStartCommand and onDestroy read it on the
     * main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared with getLoadedPlaylist
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by CANCEL in onStartCommand and checked by the worker before and after expanding and
     * after loading.
     */
    private volatile boolean cancelled;


    public Audioplayer_1582098226_c7ddb7dd25_PlaylistManager() {
        super("Audioplayer_1582098226_c7ddb7dd25_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582098226_c7ddb7dd25_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader reports failure without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return loadedPlaylist;
        }

        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the file's measured age.
            final long now = System.currentTimeMillis();

            loadTask.load(this, filename);

            if (loadTask.isCancelled()
                    || loadTask.hasFailed()) {
                // canceled or error
            } else {
                final long lastModified = loadTask.timestamp;
                final long ageMillisecs = now - lastModified;
                // A max age of zero or less accepts any timestamp. Example: with a limit of
                // 86,400,000 and a file two hours old, the age is 7,200,000, which passes, so the
                // result is FRESH. A timestamp in the future gives a negative age, which gives
                // STALE.
                final boolean withinAgeLimit = maxAgeMillisecs <= 0L;
                if (withinAgeLimit
                        || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                    loadedPlaylist = loadTask.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored text must be the name of a PlaylistStatus
     * constant, because valueOf throws on any other string; saveStatusPref only ever writes
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper
                .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains(PREF_KEY_STATUS)) {
                final String storedValue = playlistPrefs
                        .getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedValue);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1582098226_c7ddb7dd25_PlaylistManager.loadedPlaylist = playlist;
    }



    /**
     * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING. An
     * IOException falls through to the same error path. Only a completed save broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean validArgs = playlist != null
                && filename != null
                && !"".equals(filename);
        if (validArgs) {
            this.setStatus(PlaylistStatus.SAVING);

            // The loader is wrapped around the given playlist and stored in loadTask, so onDestroy
            // can see it; onDestroy leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists it, so broadcastError and the static
     * helpers report the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatusPref(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    private void saveStatusPref(String preferenceKey, PlaylistStatus status) {
        SharedPreferences playlistPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceKey, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this to
     * tell receivers why it failed. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * These helpers read the persisted status, not the field, because they are static and may be
     * called without this instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled unless a save is underway, and cancels a
        // live expander, so that neither keeps working after the service is destroyed.
        if (this.status != PlaylistStatus.SAVING
                && loadTask != null && (loadTask.isPending()
                || loadTask.isRunning())) {
            this.loadTask.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null
                && (expandTask.isPending()
                || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default limit is 86,400,000 ms (24 hours);
                // createLoadIntent always sends 0, which means no limit.
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean validArgs = filename != null
                        && !"".equals(filename);
                if (validArgs) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: the CANCEL flag, a cancelled loader, or a
                    // cancelled expander left over from an earlier EXPAND all give
                    // CANCELLED_LOADING, even if a playlist was loaded.
                    boolean isCancelling = this.cancelled
                            || (loadTask != null
                            && loadTask.isCancelled())
                            || (this.expandTask != null
                            && this.expandTask.isCancelled());
                    if (isCancelling) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed load
                            // keeps the previous one available for EXPAND and SAVE.
                            Audioplayer_1582098226_c7ddb7dd25_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        // Post failure notification

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason that loadPlaylist left in status, such
                        // as STALE or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {
                    // Reached when the filename extra is null or empty; no load is attempted.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier successful LOAD or setLoadedPlaylist; with no playlist
                // it goes straight to ERROR_EXPANDING with a null id.
                final Playlist loadedPlaylist = Audioplayer_1582098226_c7ddb7dd25_PlaylistManager.loadedPlaylist;

                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // The four resource ids default to 0 when the extras are absent, so callers
                    // must send all of them for getStringArray to find the arrays.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which is not "", so the flag still follows the
                    // extra; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked before any resource work, so a CANCEL that arrived earlier stops the
                    // expand at once.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            this.expandTask =
                                    new Playlist.PlaylistExpander(loadedPlaylist.id,
                                            loadedPlaylist.name);
                            if (this.expandTask != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Metadata is copied from the loaded playlist so that the expanded
                                // playlist keeps its description, image, author and homepage; id
                                // and name go through the constructor.
                                expandTask.description = loadedPlaylist.description;
                                expandTask.imageFile = loadedPlaylist.imageFile;
                                expandTask.author = loadedPlaylist.author;
                                expandTask.homepage = loadedPlaylist.homepage;

                                final Playlist.PlaylistExpander expandedTask =
                                        this.expandTask.expand(files, titles, descriptions, trackTypes);

                                expandedPlaylist = expandedTask.build();

                            }

                        }
                    }

                    // A cancel that arrives during expand is checked only here, after building,
                    // and then discards the built playlist.
                    boolean isCancelling = (this.expandTask != null
                            && this.expandTask.isCancelled());
                    if (isCancelling) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and the
                        // static playlist is then replaced, so a later SAVE writes the expanded
                        // version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1582098226_c7ddb7dd25_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        // Saving runs on this same worker call, after the EXPANDED broadcast, so
                        // receivers see that broadcast before the save result.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist; if nothing has been loaded, savePlaylist gets null
                // and reports ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }

                // Stops the service, which leads to onDestroy; the CANCEL intent is still passed
                // to super and reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
