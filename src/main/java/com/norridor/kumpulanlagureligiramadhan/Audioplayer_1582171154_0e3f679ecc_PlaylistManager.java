/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a broadcast
 * constant. A load reads a named file through Playlist.PlaylistLoader and keeps it only if it is
 * young enough. An expand gives string-array resources to Playlist.PlaylistExpander on top of the
 * current playlist. A save writes the current playlist to a file. The resulting playlist is held
 * in a static field shared with other components, and each status change is also written to
 * private SharedPreferences so the static status helpers can read it without a service instance. A
 * cancel is handled on the main thread in onStartCommand, flagging the loader, expander and
 * cancelled field that the worker checks after its work.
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

public class Audioplayer_1582171154_0e3f679ecc_PlaylistManager extends IntentService {
    static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String ERROR = "broadcast.ERROR";

    static final String ACTION_LOAD = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    /**
     * Preference key under which setStatus stores the status name in the service's private
     * preference file; getStatus reads it back.
     */
    static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Shared across instances and threads: written after a successful load or expand or through
     * setCurrentPlaylist, and read by expand and save, so both act on the last playlist stored by
     * one of these.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also persists the same value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so after a save it wraps the saved playlist rather
     * than a load; onStartCommand and onDestroy reach it from the main thread to request
     * cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load and expand branches check it and report a cancelled
     * status instead of a result.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582171154_0e3f679ecc_PlaylistManager() {
        super("Audioplayer_1582171154_0e3f679ecc_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * file that is read successfully is accepted.
     */
    static Intent createLoadIntent(Context Context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, Context, Audioplayer_1582171154_0e3f679ecc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key has never been
     * written, for example before any request has run.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582171154_0e3f679ecc_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both as loading here and as saving in isSaving, matching that an expand may
     * end with a save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance before any intent is handled; every broadcast goes
        // through this local manager, so only receivers in this app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1582171154_0e3f679ecc_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Unless currently saving, ask a running loader to stop; a running expander is cancelled too
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is stopped through its state field; during SAVING the field holds the
            // save's loader, which is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, after which onDestroy runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day, 1000 * 60 * 60 * 24 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A null or empty name fails at once with ERROR_LOADING and an ERROR broadcast,
                // which carries no filename when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over any result: even when loadPlaylist returned a playlist, a
                // cancel seen here discards it and currentPlaylist keeps its previous value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(getActionPrefix() + PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        successIntent.putExtra(EXTRA_FILENAME, fileName);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null; the status extra carries the reason
                    // set there, such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader reported failure without throwing.
                    Intent failIntent = new Intent();
                    failIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    failIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(failIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // If there isn't a current playlist there's not much we can do
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before the expand so the broadcasts below can name the playlist even
                // when result stays null.
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing; callers need to supply
                // all four, since getStringArray is called on each one.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The save runs only when requested and the name is not empty; a null name still
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before its work starts, so a cancel
                        // arriving on the main thread during expand() can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descrsId);
                            String[] types = res.getStringArray(typesId);
                            // The expander starts from the current playlist's own arrays, expand
                            // is then given the resource arrays, and build produces the playlist
                            // that replaces currentPlaylist on success.
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.types = playlist.types;
                            result = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked before result, so a cancelled expand is reported as CANCELLED_EXPANDING
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent, and only then does the optional save run, which
                    // sends its own SAVED or ERROR broadcast and moves the status past EXPANDED.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if nothing has been loaded, expanded
                // or set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file was read, was not cancelled or failed, and is young
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment before the read starts, so a slow read does not
                // add to it. Example: maxAge 86,400,000 and a loader timestamp 7,200,000 ms
                // earlier give age 7,200,000, which is FRESH; a timestamp in the future gives a
                // negative age, which is STALE unless maxAge is 0 or less.
                long timestamp = System.currentTimeMillis();
                loader.load(Audioplayer_1582171154_0e3f679ecc_PlaylistManager.this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return
                } else {
                    long age = timestamp - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(Audioplayer_1582171154_0e3f679ecc_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Java requires this subclass catch to come before the IOException one; it maps a
                // missing file to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it and broadcasts PLAYLIST_SAVED or
     * ERROR; a null playlist or a null or empty name skips the write and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean noError = true;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            noError = false;
        }
        if (noError) {
            setStatus(PlaylistStatus.SAVING);
            // With the loader field now holding the save, the SAVING check in onDestroy keeps a
            // shutdown from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audioplayer_1582171154_0e3f679ecc_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field lets this instance read the status directly, and the persisted copy lets the
     * static helpers read it from any ContextWrapper.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_PLAYLIST_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582171154_0e3f679ecc.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers tell loading, expanding,
     * saving and cancelled failures apart by that extra; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
