/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread. Each outcome is reported through local broadcasts and as a PlaylistStatus saved in
 * private SharedPreferences. A load reads a file through Playlist.PlaylistLoader, can reject it by
 * age, stores it in the static currentPlaylist and notifies AudioService. An expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata, replaces
 * currentPlaylist, and can then save it. Cancel requests are caught in onStartCommand on the main
 * thread, where they flip the volatile flags the worker checks afterwards.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background thread.
 */
public class Audioplayer_1582167201_5c06a8fade_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these four actions, and onStartCommand checks only
     * ACTION_CANCEL; only ACTION_LOAD has a factory method here.
     */
    private static final String ACTION_LOAD = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.action.CANCEL";

    /**
     * Status is stored under KEY_STATUS as the enum's name(), so readStatus can turn it back with
     * valueOf.
     */
    private static final String PREFS_NAME = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPackagePrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.demoapps.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    // Intent actions for broadcasts the service sends
    private static final String BROADCAST_PLAYLIST_LOADED = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * PLAYLIST_NOT_LOADED and ERROR both carry EXTRA_STATUS so receivers can tell which failure
     * happened.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.broadcast.ERROR";

    /**
     * Matches the leading part of every ACTION_ and BROADCAST_ string above, but not the EXTRA_
     * keys.
     */
    public static String getPackagePrefix() {
        return "com.demoapps.kumpulanlagureligiramadhan.Audioplayer_1582167201_5c06a8fade.PlaylistManager.";
    }

    /**
     * Static, so the playlist stays reachable from getCurrentPlaylist after this service instance
     * is destroyed, as long as the class stays loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582167201_5c06a8fade_PlaylistManager() {
        super("Audioplayer_1582167201_5c06a8fade_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, unlike the 24-hour default used when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582167201_5c06a8fade_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename. Otherwise it moves SAVING to SAVED and sends PLAYLIST_SAVED, or sets ERROR_SAVING
     * on IOException. The save loader replaces the loader field, and onDestroy does not cancel it
     * while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        try {
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            e.printStackTrace();
        }
    }

    /**
     * Returns null on cancel, failure, stale data, missing file or I/O error. A cancelled loader
     * leaves status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // User cancelled loading or disaster struck
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                if (maxAgeMilliSecs > 0) {
                    // Example: with maxAge 86400000 and a file stamped 25 hours ago, age is
                    // 90000000, which exceeds the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also STALE.
                    final long ageMilliSecs = now - loader.timestamp;
                    if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only when a fresh playlist was actually obtained.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    /**
     * Call this before broadcastError and the NOT_LOADED broadcast, since they read the status
     * field for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored value is current when setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist ID are added only when non-null; EXTRA_STATUS is always included.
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

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading here and saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582167201_5c06a8fade_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below finds this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running so the file write can finish. Otherwise a
        // running or pending loader is marked CANCELLED directly. Any active expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers may briefly see it
                // even for an invalid request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation takes priority, so a playlist that finished loading just before a
                // cancel is dropped and reported as CANCELLED_LOADING. A cancelled expander left
                // over from an earlier expand also counts.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers calling
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final boolean saveAfterExpand;
                Playlist playlist = null;
                // This local shadows the static field with a snapshot, so a setCurrentPlaylist
                // call from another thread does not change this expand midway.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing ID extra defaults to 0, and getStringArray rejects resource ID 0
                    // with Resources.NotFoundException, so callers must supply all four IDs.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, so
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Only the track arrays come from resources; creator, album, info
                                // and image are copied from the current playlist.
                                expander.creator = currentPlaylist.creator;
                                expander.album = currentPlaylist.album;
                                expander.info = currentPlaylist.info;
                                expander.image = currentPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after expand returns, so a cancel during expansion discards the result
                // even if one was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so receivers reading
                        // getCurrentPlaylist get the expanded playlist.
                        Audioplayer_1582167201_5c06a8fade_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpand) {
                        // The filename is read again from the intent; saving runs after the
                        // EXPANDED broadcast, so status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    // Reached when no playlist was built without a cancel, for example when
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander while the worker is still busy. The intent is still passed to
        // super, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
