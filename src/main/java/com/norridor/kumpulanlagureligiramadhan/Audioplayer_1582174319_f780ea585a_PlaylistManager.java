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
 * PlaylistManager - background service to load, expand & save play lists
 */

public class Audioplayer_1582174319_f780ea585a_PlaylistManager extends IntentService {

    /** Filter that listens for play list error events broadcast by this service. */
    public static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /** Filter that listens for loaded play lists and get the playlist id broadcast by this service. */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Filter that listens for not loaded play lists and get the status broadcast by this service. */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Filter that listens for expanded play lists and gets the playlist id broadcast by this service. */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Filter that listens for saved play lists and gets the file name broadcast by this service. */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Load playlist command - will listen for BROADCAST_ACTION_PLAYLIST_LOADED */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expand playlist command - will listen for BROADCAST_ACTION_PLAYLIST_EXPANDED */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Save playlist command - will listen for BROADCAST_ACTION_PLAYLIST_SAVED */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancel playlist loading or expanding command */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Intent extra - playlist xml filename */
    public static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.FILENAME";
    /** Intent extra - string array resource id for titles */
    public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.TITLES_RES_ID";
    /** Intent extra - string array resource id for descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.DESCRIPTIONS_RES_ID";
    /** Intent extra - string array resource id for the files */
    public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.FILES_RES_ID";
    /** Intent extra - string array resource id for the track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.TRACK_TYPES_RES_ID";
    /** Intent extra - current playlist status */
    public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.STATUS";
    /** Intent extra - playlist id */
    public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.PLAYLIST_ID";
    /** Intent extra - maximum age of an up-to-date playlist in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.MAX_AGE_MILLISECS";
    /** Intent extra - if true, the playlist is saved after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.SAVE_AFTER_EXPANDING";

    /**
     * The loader of the current load or save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared here. For the rest of this service instance,
     * every load ends as CANCELLED_LOADING and every expand ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value persisted under "STATUS". setStatus updates both, so readStatus in other
     * components sees the same state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** the last loaded or expanded playlist that will be used by subsequent save operations */
    private static Playlist cachedPlaylist;

    /** Creates an IntentService. */
    public Audioplayer_1582174319_f780ea585a_PlaylistManager() {
        // IntentService handles intents one at a time on a worker thread with this name, in
        // arrival order.
        super("Audioplayer_1582174319_f780ea585a_PlaylistManager");
    }

    /**
     * Assigned in onCreate, so no broadcast may be sent before the service is created.
     */
    private LocalBroadcastManager broadcastManager;

    /** create intent to load a playlist using the PlaylistManager service */
    static Intent createLoadIntent(Context context, final String fname) {
        // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist is
        // accepted whatever its timestamp.
        final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582174319_f780ea585a_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fname);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));
        return i;
    }

    /**
     * Loads list of recordings from the given filename
     * @param fname filename of the playlist
     * @param maxAgeMillisecs maximum age of the playlist in milliseconds, older ones will be discarded
     * @return the loaded play list or null if load failed
     */
    private Playlist loadPlaylist(String fname, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fname);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: a timestamp 1000 ms old against the one-day default of 86400000
                    // passes. A negative age, meaning a timestamp in the future, also counts as
                    // stale. A max age of 0 or less skips the check.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without parsing. The caller then broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        return pl;
                    }
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // A cancelled or failed read leaves pl null and the status unchanged, still
                    // LOADING from onHandleIntent.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (final FileNotFoundException e) {
                // A missing file is an expected outcome and is not logged. The status alone tells
                // listeners.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /** get the latest saved status from shared prefs */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        // Same prefs file name as saveStatus; change both together. valueOf throws for a stored
        // name that matches no PlaylistStatus constant, so renaming a constant affects values
        // already saved.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582174319_f780ea585a.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /** action strings prefix */
    public static String getActionPrefix() {
        // Shared by every action and broadcast string. The static constants above call it during
        // class initialisation.
        return "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582174319_f780ea585a.PlaylistManager.";
    }

    /** set the cached playlist */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file
     */
    private void savePlaylist(Playlist pl, String saveFileName) {
        final String fname = saveFileName;
        boolean saved = false;
        // A null playlist or a null or empty name skips writing and ends as ERROR_SAVING with an
        // error broadcast.
        if (pl != null && fname != null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during a save targets this writer. onDestroy
            // spares it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if(loader != null) {
                try {
                    loader.save(this, fname);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fname);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fname may be null here. broadcastError then omits the filename extra.
            broadcastError(fname, null);
        }
    }

    /** save playlist status */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the status is stored before any following broadcast
        // reports it.
        saveStatus("STATUS", status);
    }

    /** broadcast save event */
    private void broadcastPlaylistSaved(String fname) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fname);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /** save playlist status change to shared prefs */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582174319_f780ea585a.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /** broadcast error message */
    private void broadcastError(String fname, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last status set, so every caller sets the status before broadcasting.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(fname != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fname);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** the last loaded or expanded playlist */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /** check if the playlist is being expanded - do not interrupt */
    static boolean isExpanding(final ContextWrapper ctx) {
        // These read the persisted status rather than the field, so they work from any component
        // without a service instance.
        final PlaylistStatus isBusy = readStatus(ctx);
        return isBusy == PlaylistStatus.EXPANDING;
    }

    /** check if the playlist is being loaded - do not interrupt */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus isBusy = readStatus(ctx);
        // EXPANDING also counts as loading.
        return isBusy == PlaylistStatus.LOADING
                || isBusy == PlaylistStatus.EXPANDING;
    }

    /** check if the playlist is being expanded or saved - do not interrupt */
    static boolean isBusySaving(final ContextWrapper ctx) {
        final PlaylistStatus isBusy = readStatus(ctx);
        // EXPANDING also counts as busy saving, because an expand may end in a save.
        return isBusy == PlaylistStatus.SAVING
                || isBusy == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expands are cancelled here.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from the start.
                setStatus(PlaylistStatus.LOADING);
                //get some data from intent
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. A value of 0 or less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fname != null && !"".equals(fname)) {
                    final Playlist pl = loadPlaylist(fname, maxAgeMillisecs);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was parsed.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if(pl != null) {
                            if(pl != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cached only on success, so a failed load keeps the previous
                                // playlist for later expand and save.
                                cachedPlaylist = pl;
                                loadedIntent.putExtra(EXTRA_FILENAME, fname);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        } else {
                            // Reached with status STALE, NOT_FOUND or ERROR_LOADING. It is still
                            // LOADING if the read failed without an exception.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fname);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fname, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The cache is static, so a playlist loaded by an earlier service instance in this
                // process is expanded here.
                Playlist currentPl = cachedPlaylist;
                if(currentPl != null) {
                    String plId = currentPl.id;
                    // All four resource ids are required. getStringArray throws
                    // Resources.NotFoundException for the 0 default, and nothing here catches it.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if(!"".equals(saveFilename)) {
                        shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPl = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if(currentPl != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                            if (expander != null) {
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] files = r.getStringArray(filesResId);
                                final String[] tracktypes = r.getStringArray(trackTypesResId);
                                expander.artist = currentPl.artist;
                                expander.genre = currentPl.genre;
                                expander.album = currentPl.album;
                                expander.artwork = currentPl.artwork;

                                expandedPl = expander.expand(files, titles, descriptions, tracktypes).build();

                            }
                        }
                    }
                    // Checked after expand because a cancel can arrive on the main thread while
                    // expand runs. The result is then discarded and the cache kept.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }

                    if(expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before the cache is replaced, with the result rather than the playlist
                        // that was expanded.
                        AudioService.onPlaylistExpanded(expandedPl);
                        if(expandedPl != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = expandedPl;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(shouldSaveAfterExpanding) {
                            // The save runs on this worker thread, and its SAVED or ERROR_SAVING
                            // status replaces EXPANDED.
                            savePlaylist(expandedPl, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached. With nothing cached, the result is ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // onStartCommand runs on the main thread. A cancel therefore reaches the running
            // onHandleIntent instead of waiting in the queue behind it.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                //must be cancel intent
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
