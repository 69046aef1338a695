/*
 * Background IntentService that loads, expands and saves playlists, handling one request at a time
 * chosen by the intent action and reporting results as local broadcasts. Each status change goes
 * both to a volatile field and to shared preferences under the key STATUS, so static helpers such
 * as getStatus and isLoadingOrExpanding can read it from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND takes as input and SAVE writes out,
 * so those actions need an earlier LOAD or setCurrentPlaylist. CANCEL takes effect in
 * onStartCommand on the main thread, ahead of the worker queue.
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

public class Audioplayer_1582094569_afcb03857a_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast from this service goes through it, so they stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by CANCEL in onStartCommand and never reset in this class; volatile because it is
     * written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Last value given to setStatus, starting at UNKNOWN; it supplies the STATUS extra of error
     * and not-loaded broadcasts, and onDestroy checks it.
     */
    private volatile PlaylistStatus status;

    /**
     * Loader of the latest load or save, replaced by each loadPlaylist and savePlaylist call;
     * CANCEL and onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest EXPAND, kept in a field so CANCEL and onDestroy can cancel it while
     * it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582094569_afcb03857a_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1582094569_afcb03857a_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit, so such
     * a load is never reported STALE; without that extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1582094569_afcb03857a_PlaylistManager.class);
        intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads fileName with a new loader and returns the playlist, or null when it is stale,
     * cancelled, failed, missing or unreadable. Statuses set: FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader sets none. Example: with maxAgeMillis 86400000
     * and a timestamp 90000000 ms before now, age exceeds the limit, status becomes STALE and null
     * is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before load, so age counts from when loading began; a
                // timestamp later than now gives a negative age, which also counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the last committed status from shared preferences, so it needs no service instance;
     * UNKNOWN when nothing is stored, and a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager",
                0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE use, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582094569_afcb03857a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty name, or
     * an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets CANCEL reach it, while onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Field and preference are written together so in-process readers of status and static callers
     * of getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit is synchronous, so the stored status is updated before setStatus returns and before
     * any broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must run first, as each caller
     * here does.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the committed status through getStatus, so they answer even when no
     * instance of this service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored before the name is checked, so a request without a name
                // briefly reports LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
                // A missing extra means one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAgeMillis = intent.getLongExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked again after loading, since CANCEL or onDestroy can
                    // mark the loader while loadPlaylist runs; a cancel then overrides any result
                    // and reports CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist changes only after a successful, uncancelled
                                // load, so a failed load keeps the previous playlist for EXPAND
                                // and SAVE.
                                Audioplayer_1582094569_afcb03857a_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                                        fileName);
                                loadedIntent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // A null result without cancellation is sent as PLAYLIST_NOT_LOADED with
                        // the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader failed without an exception.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            if ("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Expansion builds a new playlist from currentPlaylist's id, title, artist, album,
                // genre and artwork, plus four string-array resources whose ids come in the
                // extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = Audioplayer_1582094569_afcb03857a_PlaylistManager.currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    boolean saveAfterExpanding = false;
                    // The four ids must be supplied: with the default 0, getStringArray throws
                    // Resources.NotFoundException, which nothing here catches.
                    int filesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a name other than the empty string; a
                    // null name still passes, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A CANCEL already received by this instance skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        expanded = null;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expand runs, so CANCEL or
                            // onDestroy can cancel it midway.
                            this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.artist = original.artist;
                                currentExpander.album = original.album;
                                currentExpander.genre = original.genre;
                                currentExpander.artworkUrl = original.artworkUrl;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel during expand wins over its result: the expanded playlist is
                    // neither stored nor broadcast, and the error names the original id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist now holds the expanded playlist, so a later SAVE
                            // writes the expanded form.
                            Audioplayer_1582094569_afcb03857a_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist sets SAVING, which keeps onDestroy from cancelling its
                        // loader.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                    } else {
                        // Reached when resources are unavailable or expansion produced null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
                // With no current playlist there is nothing to expand, so the error carries
                // neither file name nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            if ("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves whatever currentPlaylist holds, loaded or expanded; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1582094569_afcb03857a_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582094569_afcb03857a.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
