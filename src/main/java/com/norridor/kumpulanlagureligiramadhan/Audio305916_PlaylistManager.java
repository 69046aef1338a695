/*
 * Runs playlist work on a background worker as an IntentService. Load, expand and save requests
 * are queued and handled one at a time in onHandleIntent, while a cancel request is caught earlier
 * in onStartCommand so it can act on a request that is still running. Each step records a
 * PlaylistStatus twice through setStatus: in the volatile status field and in shared preferences.
 * Because of the preference copy, static helpers such as readStatus and isLoadingOrExpanding can
 * report progress to other components even when the service is stopped. Results go out as local
 * broadcasts carrying the file name, playlist id or status. The static loadedPlaylist links the
 * steps: a load stores it, an expand reads it as the template and replaces it with the expanded
 * playlist, and a save writes it out, so an expand or save needs one of those steps, or
 * setLoadedPlaylist, to run first.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker thread in onHandleIntent writes status, loader and expander, and onStartCommand and
 * onDestroy read them on the main thread, which is why they are volatile. The cancelled flag goes
 * the other way: the main thread writes it and the worker reads it.
 */
public class Audio305916_PlaylistManager extends IntentService {

    /**
     * Starts as UNKNOWN in each new service instance. setStatus keeps it equal to the value last
     * stored in preferences, and broadcastError and the not-loaded broadcast send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Last playlist loaded.
     */
    private static Playlist loadedPlaylist;
    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag indicates the processing has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on. Each
     * of them starts with getActionPrefix().
     */
    private static final String ACTION_LOAD =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a prefix without the Audio305916 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
                    "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast here adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category as well as the action for the broadcast to match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the status under STATUS_KEY, stored as the enum constant's name
     * and shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME =
                    "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";


    public Audio305916_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio305916_PlaylistManager");
    }

    /**
     * Builds intent to start playlist load action with specified playlist file name.
     *
     * @param context  context
     * @param fileName name of playlist file
     * @return intent
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service class, so only this service receives the load
        // action.
        final Intent intent = new Intent(
                        Audio305916_PlaylistManager.ACTION_LOAD, null, context,
                        Audio305916_PlaylistManager.class);
        intent.putExtra(Audio305916_PlaylistManager.EXTRA_FILENAME,
                        fileName);
        // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent falls back to DateUtils.DAY_IN_MILLIS and reports files older than a day
        // as STALE.
        intent.putExtra(Audio305916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Loads a playlist with specified playlist file name unless its last
     * modification is older than the specified maximum age (a non-positive
     * maximum age accepts any age).
     *
     * @param fileName          playlist file name
     * @param maxAgeMilliSecs   max playlist age in milliseconds
     * @return loaded playlist or null if not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        long currentTimeMillis;
        try {
            // Kept in the field rather than a local so that onStartCommand and onDestroy can mark
            // this loader CANCELLED while load() is still running.
            loader = new Playlist.PlaylistLoader();
            if (loader == null)
                return playlist;
            // The clock is read before loading, so the age is measured from when the request
            // started, not when it finished.
            currentTimeMillis = System.currentTimeMillis();
            loader.load(this, fileName);
            // A failed or cancelled load sets no status here and returns null, leaving the status
            // the caller set, which is LOADING when called from onHandleIntent.
            if (!loader.hasFailed() && !loader.isCancelled()) {
                // Example: with maxAgeMilliSecs = 86,400,000 (one day) and a timestamp two hours
                // old, age = 7,200,000, which is in range, so the playlist is FRESH. A timestamp
                // later than the clock gives a negative age and counts as STALE unless
                // maxAgeMilliSecs is 0 or less.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMilliSecs <= 0
                                || (age >= 0 && age <= maxAgeMilliSecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent stores it
                    // in loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // existing playlist is stale - do not re-load
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException nfe) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read status from the status stored in the shared preferences. Safe to
     * call even when another playlist service is running.
     *
     * @param context playlist manager context
     * @return service status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                        PREFS_NAME, MODE_PRIVATE);
        // The stored value is a constant name written by saveStatus. Enum.valueOf throws
        // IllegalArgumentException for a name that matches no PlaylistStatus constant.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The broadcast manager is created here, before any intent reaches onHandleIntent, because
     * every broadcast path calls it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Prefix for all playlist manager-related actions.
     *
     * @return playlist manager-related actions prefix
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant, so a receiver can use
        // startsWith to tell this service's actions apart.
        return "com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.";
    }

    /**
     * Sets the loaded playlist.
     *
     * @param loaded loaded playlist
     */
    static void setLoadedPlaylist(Playlist loaded) {
        // Lets a caller install the playlist that a later ACTION_EXPAND uses as its template, or
        // that ACTION_SAVE writes, without a load.
        loadedPlaylist = loaded;
    }

    /**
     * Saves playlist under given file name.
     *
     * @param playlist playlist to save
     * @param fileName file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name skips the save and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the given playlist and kept in the field. onDestroy
            // leaves it untouched while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save away from the error report. An
                // IOException falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The status is set before broadcastError because that broadcast reads the status field
        // for EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Set playlist service status and save it in sticky manner so that it can
     * later be read even if the playlist service is not running.
     *
     * @param status new service status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance and its broadcasts. The preference copy serves readStatus
        // callers, which may run while no service instance exists.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts that playlist has been saved to specified file name.
     *
     * @param fileName file name
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a status value in the service's shared preferences using specified
     * preference key.
     *
     * @param key   preferences key
     * @param value value to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Uses the same PREFS_NAME and MODE_PRIVATE as readStatus, so writer and readers share one
        // file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts loading, expanding or saving error with the current status.
     *
     * @param fileName   playlist file name for error on loading or saving
     * @param playlistId playlist ID for error on expanding
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() reflects the latest setStatus call, which is why each caller sets its
        // error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Only the identifier for the failing step is attached: load and save errors pass a file
        // name, expand errors pass a playlist id, and either may be absent.
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels running playlist loader and expander when destroyed.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left as it is. Otherwise a loader that is
        // running or has pending work is flagged CANCELLED, the same flag onStartCommand sets.
        if (status != PlaylistStatus.SAVING
                        && loader != null
                        && (loader.isRunning() || loader.hasPendingWork()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // An expander that is running or still starting is cancelled. onHandleIntent checks
        // isCancelled after expand() and then reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isStarting()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist.
     *
     * @return loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        // Static, so every instance of this service in the process shares it, and it keeps its
        // value after the service stops. It is null until a load, an expand or setLoadedPlaylist
        // sets it.
        return loadedPlaylist;
    }

    /**
     * Calls readStatus to determine if playlist is expanding.
     *
     * @param context playlist manager context
     * @return true if playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it also answers while the service is stopped, and then it
        // gives the last status written.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Calls readStatus to determine if playlist is loading or expanding.
     *
     * @param context playlist manager context
     * @return true if playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Same stored-status read as isExpanding, with LOADING also counted.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Calls readStatus to determine if playlist is saving or expanding.
     *
     * @param context playlist manager context
     * @return true if playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Same stored-status read as isExpanding, with SAVING also counted.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, in the order they were started.
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // load named playlist
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day. buildLoadIntent always sets
                // 0, which accepts a file of any age.
                long maxAgeMilliSecs = intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty file name is reported as ERROR_LOADING without creating a
                // loader.
                if (fileName != null && !"".equals(fileName))
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // This check comes after loading because a cancel arrives on the main thread
                // through onStartCommand while loadPlaylist runs. The flag, a cancelled loader or
                // a cancelled expander each discard any playlist that was read.
                if (cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
                // or the loader failed with no status change. That status goes out in the
                // not-loaded broadcast.
                if (playlist != null) {
                    // broadcast new playlist loaded
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent
                                        .setAction(Audio305916_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before sending, so a receiver that calls
                        // getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent
                                        .putExtra(
                                                        Audio305916_PlaylistManager.EXTRA_FILENAME,
                                                        fileName);
                        loadedIntent.putExtra(
                                        Audio305916_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // broadcast that requested playlist wasn't loaded
                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded
                                    .setAction(Audio305916_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(
                                    Audio305916_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                    intentNotLoaded.putExtra(
                                    Audio305916_PlaylistManager.EXTRA_FILENAME,
                                    fileName);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the template check, so even a request with no
                // template passes through it on the way to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Without a template the expand fails with ERROR_EXPANDING, and the error
                // broadcast carries no id.
                Playlist template = loadedPlaylist;
                if (template != null) {
                    String playlistId = template.id;
                    Playlist playlist = null;
                    // Each resource ID defaults to 0 and is passed to getStringArray, so the
                    // caller must supply all four string-array IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string. A null
                    // name passes this test, and savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand() runs.
                            expander = new Playlist.PlaylistExpander(template.id,
                                            template.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                                .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                                .getStringArray(trackTypesResId);
                                // The expander gets the template's four prefixes before expand()
                                // builds the new playlist.
                                expander.filesPrefix = template.filesPrefix;
                                expander.descriptionPrefix = template.descriptionPrefix;
                                expander.titlePrefix = template.titlePrefix;
                                expander.trackTypePrefix = template.trackTypePrefix;
                                playlist = expander.expand(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This check comes after expand() because a cancel can arrive mid-expansion. A
                    // cancelled expander overrides any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The steps run in this order: EXPANDED, AudioService notified,
                        // loadedPlaylist replaced and broadcast, then the optional save, which
                        // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the template.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                            .setAction(Audio305916_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent
                                            .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist means a later ACTION_SAVE writes the
                            // expanded playlist and a later ACTION_EXPAND uses it as its template.
                            loadedPlaylist = playlist;
                            expandedIntent
                                            .putExtra(
                                                            Audio305916_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                            playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds, under the given file name.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, so a cancel takes effect at once
        // instead of waiting in the queue behind a running load or expand. The super call then
        // queues the intent for onHandleIntent, which ignores ACTION_CANCEL.
        Intent aIntent = intent;
        if (aIntent != null) {
            String action = aIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent sees this flag at its next cancel check. The loader and expander
                // are also flagged directly in case one of them is mid-run.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // detect cancel and call onDestroy to cancel everything
                stopSelf();
            }
        }
        // other than cancel, just pass the intent on
        return super.onStartCommand(intent, flags, startId);
    }
}
