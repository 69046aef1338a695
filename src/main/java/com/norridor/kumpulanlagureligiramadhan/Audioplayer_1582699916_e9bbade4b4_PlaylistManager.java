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
 * IntentService that loads, expands and saves the playlist on its single worker thread, one intent
 * after another. Results go out as local broadcasts, and every status change is also written to
 * shared preferences so other components can read it through getStoredStatus. The current playlist
 * is kept in a static field, so it is shared by all instances and outlives the service.
 */
public class Audioplayer_1582699916_e9bbade4b4_PlaylistManager extends IntentService {
    /*
     * Constants
     */
    static final String ACTION_PREFIX = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582699916_e9bbade4b4.PlaylistManager.";
    // Incoming intent extras
    private static final String EXTRA_PREFIX = "com.example.kumpulanlagureligiramadhan.PlaylistManager.";
    // Incoming intent actions
    /***
     * Action to load a playlist.
     * <p>The filename of the playlist file has to be passed as String
     * extra using {@link #EXTRA_FILENAME}.</p>
     * <p>A maximum age for the playlist file OPTIONALLY can be set by supplying a long
     * {@link #EXTRA_MAX_AGE_MILLISECS} in milliseconds.
     * Pass 0 as extra for no maximum age.</p>
     * <p>Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED appropriately.</p>
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /***
     * Action to cancel ongoing loading/expanding operations and stop the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /***
     * Action to expand a playlist.
     * Advantage of using PlaylistManager is that the playlist expansion runs on a separate worker
     * thread.
     * <p>The playlist is expanded from the string arrays passed by the following int extras:</p>
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
     * </ul>
     * <p>OPTIONALLY you can trigger saving the expanded playlist by setting boolean
     * extra {@link #EXTRA_SAVE_AFTER_EXPANDING} and passing a filename as String using
     * {@link #EXTRA_FILENAME}.</p>
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /***
     * Action to save the playlist currently playing.
     *
     * @see #EXTRA_FILENAME
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Outgoing intent extras
    /***
     * Intent extra to pass the filename extra for load operations.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /***
     * Pass as long extra.
     * Used when running ACTION_LOAD.
     * Set 0 for no maximum age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /***
     * Pass as int extra.
     * Used when running ACTION_EXPAND.
     *
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /***
     * Pass as int extra.
     * Used when running ACTION_EXPAND.
     *
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /***
     * Pass as int extra.
     * Used when running ACTION_EXPAND.
     *
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /***
     * Pass as int extra.
     * Used when running ACTION_EXPAND.
     *
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /***
     * Pass as boolean extra.
     * Used when running ACTION_EXPAND to save the expanded playlist afterwards.
     *
     * @see #ACTION_EXPAND
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /***
     * Outgoing intent extra String to determine PlaylistManager's last {@link PlaylistStatus}
     * before broadcasting the error intent.
     * <p>Use together with
     * {@link #getStoredStatus(ContextWrapper)} to retrieve
     * the PlaylistManager's saved status.</p>
     * <p>Guaranteed outgoing for error intents.</p>
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /***
     * Used as outgoing intent extra String when broadcasting
     * PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /***
     * Set true to interrupt running operations.
     */
    private volatile boolean cancelled;
    /***
     * Current playlist.
     */
    private static Playlist currentPlaylist;
    /***
     * Save any status changes here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /***
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reference to the playlist file loader.
     *
     * @see #cancelled
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /***
     * Reference to the playlist expander.
     *
     * @see #cancelled
     * @see Playlist.PlaylistExpander
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * The name passed to super is used for the worker thread.
     */
    public Audioplayer_1582699916_e9bbade4b4_PlaylistManager() {
        super("Audioplayer_1582699916_e9bbade4b4_PlaylistManager");
    }

    /**
     * Puts max age 0, so a file of any age is accepted; the 24-hour default in onHandleIntent only
     * applies to intents that leave this extra out.
     */
    static Intent createLoadIntent(Context appContext,
                                   String filenamePlaylist) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                appContext,
                Audioplayer_1582699916_e9bbade4b4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenamePlaylist);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /***
     * Returns Playlist instance from loaded Playlist.
     * <p>Note that long-running operation should not be run on the application's main thread
     * because it can result in ANR (Application Not Responding).</p>
     *
     * @param filenamePlaylist          String filename of the playlist's persistence FILE.
     * @param maxPlaylistAgeMillisecs   Set 0 for no maximum age. Else no playlist will be
     *                                  loaded if this maximum age is exceeded.
     * @return Playlist instance on success; else null
     * @see #ACTION_LOAD
     */
    private Playlist loadPlaylist(String filenamePlaylist,
                                  long maxPlaylistAgeMillisecs) {
        // Stays null on every failure path; callers treat null as "not loaded" and read status for
        // the reason.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                // A file timestamp later than that gives a negative difference, which counts as
                // out of range.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filenamePlaylist);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // cancelled or failed while loading
                    return null;
                } else {
                    // Accepted when max age is zero or less, or when 0 <= timeDiff <= max.
                    // Example: max 86,400,000 and a file stamped 90,000,000 ms earlier gives STALE
                    // and a null result.
                    long timeDiff = timeNow - playlistFile.timestamp;

                    if ((maxPlaylistAgeMillisecs <= 0) ||
                            ((timeDiff >= 0) && (timeDiff <= maxPlaylistAgeMillisecs))) {
                        // no maximum age or timestamp is not outdated
                        playlist = playlistFile.getPlaylist(this);
                        // FRESH is committed before AudioService is told, so a status read during
                        // that call already reports FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // time difference is not in the given range
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. It gives NOT_FOUND, so listeners can tell a missing file apart from a
                // read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /***
     * Returns last {@link PlaylistStatus} saved by the PlaylistManager.
     *
     * @param context
     * @return {@link PlaylistStatus} if stored; else {@link PlaylistStatus#UNKNOWN}
     * @see #EXTRA_STATUS
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name and the "STATUS" key must match those in setStatus and storeStatus.
        SharedPreferences prefs =
                context.getSharedPreferences("com.example.kumpulanlagureligiramadhan.Audioplayer_1582699916_e9bbade4b4.PlaylistManager",
                        Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE work on. With null, both of
     * those actions end in an error broadcast.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582699916_e9bbade4b4_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Stores given playlist to file.
     *
     * @param playlist         Reference to Playlist that is going to be stored.
     * @param filenamePlaylist String filename of the playlist's persistence FILE.
     */
    private void savePlaylist(Playlist playlist,
                              String filenamePlaylist) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filenamePlaylist != null) && (!"".equals(filenamePlaylist))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filenamePlaylist);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenamePlaylist);
                    // This return skips the error path below, so each call sends exactly one
                    // broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is passed, so save errors carry only the status and the filename.
        broadcastError(filenamePlaylist, null);
    }

    /***
     * Saves status value to {@link SharedPreferences}.
     *
     * @param newStatus
     * @see #status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, and broadcasts read the field for EXTRA_STATUS, so the
        // status has to be set before broadcasting.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /***
     * Broadcasts that the playlist was saved.
     *
     * @see #EXTRA_FILENAME
     */
    private void broadcastPlaylistSaved(String filenamePlaylist) {
        Intent savedIntent = new Intent();

        // Internal intent action
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filenamePlaylist);

        // Broadcast status
        broadcastManager.sendBroadcast(savedIntent);
    }

    /***
     * Stores status in permanent storage preferences.
     *
     * @param paramName Key in the form of parameter name
     * @param value
     * @see #setStatus(PlaylistStatus)
     */
    private void storeStatus(String paramName,
                             PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.example.kumpulanlagureligiramadhan.Audioplayer_1582699916_e9bbade4b4.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(paramName, value.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                // Its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /***
     * Broadcasts the transaction error.
     *
     * @param filenamePlaylist String filename of the playlist's persistence FILE.
     * @param playlistId
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    private void broadcastError(String filenamePlaylist,
                                String playlistId) {
        Intent errorIntent = new Intent();

        // Internal intent action
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present on error broadcasts. Filename and id are added only when
        // non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filenamePlaylist != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filenamePlaylist);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast status
        broadcastManager.sendBroadcast(errorIntent);
    }

    /***
     * Returns the current playlist.
     *
     * @return Playlist reference or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /***
     * Returns true if status from last running Intent is "EXPANDING".
     *
     * @param context
     * @return true or false
     * @see #EXTRA_STATUS
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        // Reads the stored status, not the live field, so it works from other components. The
        // value stays as last written until a later status is stored, even after the service has
        // stopped.
        PlaylistStatus status = getStoredStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /***
     * Returns true if status from last running Intent is "LOADING" or "EXPANDING".
     *
     * @param context
     * @return true or false
     * @see #EXTRA_STATUS
     * @see #isExpanding(ContextWrapper)
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStoredStatus(context);

        // EXPANDING counts as loading as well.
        if ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    /***
     * Returns true if status from last running Intent is "SAVING" or "EXPANDING".
     *
     * @param context
     * @return true or false
     * @see #EXTRA_STATUS
     * @see #isExpanding(ContextWrapper)
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStoredStatus(context);

        // EXPANDING also counts as saving, since an expand may end with a save.
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this local manager, so only receivers inside this app get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /***
     * Cancels a running playlist loader unless a playlist is being saved,
     * and cancels a running expander operation.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is not cancelled, so the write to the file is not cut off.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isRunning() || playlistFile.isWaiting()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isWaiting())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /***
     * Runs the load, expand and save operations on the worker thread,
     * one intent after the other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours. It is used only when the extra is missing.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;

                // A missing or empty filename fails at once with ERROR_LOADING, before any file
                // access.
                if ((filenamePlaylist != null) && (!"".equals(filenamePlaylist))) {
                    playlist = loadPlaylist(filenamePlaylist, maxPlaylistAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenamePlaylist, null);
                    return;
                }

                // A cancel flag on the service or on either helper overrides the load result: even
                // a loaded playlist ends in CANCELLED_LOADING and an error broadcast.
                if (!cancelled &&
                        ((playlistFile == null) || (!playlistFile.isCancelled())) &&
                        ((playlistBuilder == null) || (!playlistBuilder.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Internal intent action
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only here, after the cancel checks, so a
                            // cancelled load leaves it unchanged.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filenamePlaylist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast status
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // playlist has not been loaded
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported an error.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filenamePlaylist);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenamePlaylist, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSaving also report true during the
                // expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // resource ids of the string arrays to expand the playlist from
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;

                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if ((!"".equals(filenamePlaylist)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveExpandedPlaylist = true;
                    }

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // run interruptable playlist expander
                            playlistBuilder =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistBuilder != null) {
                                // The four arrays go to addTracks in this order: files, titles,
                                // descriptions, types.
                                final String[] sourceArray = res.getStringArray(filesResId);
                                final String[] titleArray = res.getStringArray(titlesResId);
                                final String[] summaryArray = res.getStringArray(descrResId);
                                final String[] categoryArray = res.getStringArray(typesResId);

                                // copy some of the Playlist's properties
                                playlistBuilder.title = playlist.title;
                                playlistBuilder.creator = playlist.creator;
                                playlistBuilder.annotation = playlist.annotation;
                                playlistBuilder.info = playlist.info;
                                expandedPlaylist = playlistBuilder.expand(sourceArray,
                                        titleArray,
                                        summaryArray,
                                        categoryArray).build();
                            }
                        }
                    }

                    // Cancel is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        // has been interrupted
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist.
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Internal intent action
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting so receivers calling getCurrentPlaylist get
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcast status
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs right away on the same worker thread. Status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            // continue with saving
                            savePlaylist(expandedPlaylist, filenamePlaylist);
                            return;
                        }
                    } else {
                        // expanding failed or was cancelled
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenamePlaylist);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread while the worker may be busy. A cancel
                // handled only in onHandleIntent would wait until the current work finished. The
                // flags are volatile so the worker sees them.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // onDestroy cancels the helpers as well. The cancel intent is still passed to
                // super and queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
