/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: load reads a file through Playlist.PlaylistLoader and checks its age, expand
 * rebuilds the current playlist from four string-array resources and can then save the result, and
 * save writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can query it through readStatus and the
 * isLoading, isSaving and isExpanding helpers without binding. The current playlist sits in a
 * static field that load and expand successes replace. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks between steps.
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

public class Audioplayer_1582100779_7e06543ee1_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast name below starts with this string,
     * but the extra keys do not.
     */
    private static final String ACTION_PREFIX = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.";
    /**
     * Preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager";
    private static final String ACTION_LOAD = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOAD_OK = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_FAILED = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND_OK = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE_OK = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_SAVE_FAILED = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582100779_7e06543ee1.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum file age in milliseconds; a value of zero or less turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; expand and save both read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never reset, so one cancel affects every later intent handled
     * by this instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1582100779_7e06543ee1_PlaylistManager() {
        super("Audioplayer_1582100779_7e06543ee1_PlaylistManager");
        // Only the field starts as UNKNOWN; nothing is written to preferences until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit load intent with a max age of 0, so a file of any age is accepted, unlike
     * an intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582100779_7e06543ee1_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error; only the
     * success path sets FRESH and notifies AudioService. On cancel or loader failure the status is
     * left unchanged, normally still LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if(loader != null) {
            try {

                // The time is read before loading, so the time spent loading does not count
                // towards the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled()) return newPlaylist;
                if(loader.hasFailed()) return newPlaylist;

                long ageOfFile = currentTimeMillis - loader.timestamp;
                // Example: with a max age of 86400000 and a timestamp two days old, the age is
                // 172800000, which exceeds the limit, so the result is STALE; a timestamp in the
                // future gives a negative age and is also STALE.
                if(maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
                return newPlaylist;
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the save and ends as ERROR_SAVING with
     * an error broadcast, just as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Reached only when save returns normally; the early return keeps the error path
                // below from also running.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences always change together, so the broadcast that follows sees the
     * same status that readStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVE_OK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read before any broadcast
                // that follows it is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Used for load, expand and save failures alike; the status extra tells receivers which case
     * it was, for example CANCELLED_LOADING or ERROR_EXPANDING.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVE_FAILED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The static helpers read only the persisted status, so they work from any component with a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so none of them may run before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked as cancelled; the expander is cancelled whatever
        // the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the file name is checked, so even an invalid request
                // shows LOADING for a moment.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation takes priority over the load result: even when a playlist was
                    // returned, it is reported as CANCELLED_LOADING and not stored as the loaded
                    // playlist.
                    if(cancelled || ((loader != null) ? loader.isCancelled() : false) || ((expander != null) ? expander.isCancelled() : false)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if(loadedPlaylist != null) {
                            broadcastLoadOk(fileName, loadedPlaylist);
                        } else {
                            // The failure broadcast carries the status left by loadPlaylist:
                            // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                            // or was cancelled on its own.
                            broadcastLoadFailed(fileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                Playlist loaded = loadedPlaylist;
                String loadedPlaylistId = null;
                Playlist expanded = null;
                if(loaded != null) {
                    loadedPlaylistId = loaded.id;

                    // UI Resource IDs
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the name is not empty; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(targetFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else {
                        if(loaded != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // These four values are assigned by reference, so the expanded
                                    // playlist starts with the loaded playlist's metadata objects.
                                    expander.attributes = loaded.attributes;
                                    expander.properties = loaded.properties;
                                    expander.details = loaded.details;
                                    expander.settings = loaded.settings;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion returns here, before any success broadcast or
                    // save.
                    if (expander != null ? expander.isCancelled() : false) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The expanded
                        // one becomes loadedPlaylist only in broadcastExpandOk.
                        AudioService.onPlaylistExpanded(expanded);
                    }

                    if (expanded != null) {
                        // The expand broadcast goes out before the save, so receivers learn of
                        // EXPANDED before SAVED or the save error.
                        broadcastExpandOk(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, targetFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is loaded when the intent runs; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
     * worker that is still busy. The cancel intent is still passed on and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastExpandOk(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPAND_OK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting, so a receiver that calls
            // getLoadedPlaylist already sees the expanded playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastLoadOk(String fileName, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOAD_OK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting for the same reason as in broadcastExpandOk; this is the
            // only place a load result becomes the loaded playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastLoadFailed(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOAD_FAILED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
}
