/*
 * Runs playlist work requested by intents (load from a file, expand from string-array resources,
 * save to a file, cancel) and reports each result as a local broadcast. IntentService queues LOAD,
 * EXPAND and SAVE and handles them one at a time on its worker thread. onStartCommand runs on the
 * main thread first, so CANCEL takes effect at once by flagging and cancelling any active loader
 * or expander. Every status change is written both to a volatile field and to SharedPreferences,
 * so the static status queries can read it from any component. The static currentPlaylist is
 * shared: load and expand replace it, save writes it out, and setCurrentPlaylist lets other code
 * set it.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1582089875_1e16ec0f01_PlaylistManager extends IntentService {
    /**
     * Request actions; the CANCEL action is acted on in onStartCommand rather than on the worker
     * thread.
     */
    private static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582089875_1e16ec0f01.PlaylistManager.action";
    private static final String BROADCAST_ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582089875_1e16ec0f01.PlaylistManager.broadcast";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    private static final String EXTRA_PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; used only when a LOAD intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Every result broadcast action starts with this prefix; getActionPrefix returns a string
     * without the ".broadcast" segment, so it does not match these actions.
     */
    private static final String PLAYLIST_BROADCAST_PREFIX = BROADCAST_ACTION_PREFIX + ".";
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file that holds the persisted status, stored under PLAYLIST_PREFS_KEY_STATUS as
     * the enum constant's name.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582089875_1e16ec0f01.PlaylistManager";

    private static final String PLAYLIST_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is the playlist that EXPAND and SAVE
     * work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate; each broadcast helper depends on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audioplayer_1582089875_1e16ec0f01_PlaylistManager() {
        super("Audioplayer_1582089875_1e16ec0f01_PlaylistManager");
    }


    /**
     * Builds a LOAD intent for the given file with a max age of 0, so whatever the loader reads is
     * accepted regardless of its timestamp.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582089875_1e16ec0f01_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads synchronously, then checks freshness; returns the playlist only if loading was not
     * cancelled or failed and the age check passes, otherwise null with the status showing why.
     * Example: start 100,000,000 and loader timestamp 10,000,000 give an age of 90,000,000, which
     * exceeds 86,400,000, so the status becomes STALE and null is returned. A negative age,
     * meaning a timestamp later than the start, is also STALE. A cancelled or failed load without
     * an exception returns null and leaves the status as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field so that a CANCEL arriving on the main thread can reach the loader
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before load, so the age is measured from when this request began, not
                // from when loading ended.
                long startMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Don't use a stale playlist if requested only a fresh one
                    long ageMillis = (startMillis - playlistLoader.timestamp);
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent replaces
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads only the persisted status, so it reflects the last setStatus call of any instance and
     * gives UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582089875_1e16ec0f01.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise moves through SAVING to SAVED and a saved broadcast, or to ERROR_SAVING
     * and an error broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader while the status is SAVING makes onDestroy leave this save
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field before the preferences, so broadcastError and the NOT_LOADED broadcast
     * read the new value through the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, which here is the worker thread or the
     * main thread in onDestroy paths only if a status is set there.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager is ready for the first
        // broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * Stops a loader only while it is downloading or parsing and the status is not SAVING, and
     * cancels an expander only if it is running or pending.
     */
    @Override
    public void onDestroy() {
        // Be sure to cancel in-progress downloads/parsing but don't cancel currently saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isDownloading() || playlistLoader.isParsing()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The current status name travels with every error, letting receivers tell apart
     * ERROR_LOADING, NOT_FOUND-free cases, CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING
     * and ERROR_SAVING; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read the persisted status, so they work from any ContextWrapper without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first so status queries see the load before the file is touched.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; buildLoadIntent always supplies
                // 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check for overrides (cancelled/stopped)
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A loaded playlist becomes currentPlaylist and is announced with its
                        // filename and ID; a null one gives NOT_LOADED carrying the status, such
                        // as STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed load
                        // without an exception.
                        if (playlist != null) {
                            // Set the loaded playlist as the current one and notify listeners.
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist, so a LOAD or setCurrentPlaylist
                // must come first, otherwise ERROR_EXPANDING follows.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so error broadcasts name the playlist as it was before expansion.
                    String originalId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource ID defaults to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so the intent
                    // needs all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSave = false;

                    // An empty filename disables saving; a null filename still lets the flag
                    // through, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL already received ends the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps creator, dates and version.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.created = playlist.created;
                                playlistExpander.version = playlist.version;
                                playlistExpander.updated = playlist.updated;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Check for overrides (cancelled/stopped)
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expanded playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify listeners
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Saving here moves the status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at the time this intent is handled,
                // which may be the result of an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued; for CANCEL it sets the
     * flag, marks the current loader CANCELLED, cancels the expander and calls stopSelf. The
     * intent is still passed to super, so it is queued and reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
