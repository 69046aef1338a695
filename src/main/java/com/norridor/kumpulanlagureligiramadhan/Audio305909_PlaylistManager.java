/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader, rejects it as STALE when it is older than the allowed age, and
 * publishes it as the shared current playlist. EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through readStatus and its helpers. EXPAND and SAVE need a current playlist, set by a
 * successful load or expansion or by setCurrentPlaylist, while CANCEL is acted on in
 * onStartCommand on the main thread so it can interrupt work already running.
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

public class Audio305909_PlaylistManager
extends IntentService {
    /**
     * Latest status of this instance; volatile because the worker thread writes it while
     * onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are replaced on each load, save or expand, and onStartCommand and
     * onDestroy read them on the main thread to cancel them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so once it is set, every later LOAD
     * and EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance; EXPAND and SAVE work on it.
     */
    private static Playlist currentPlaylist;
    public static final String ACTION_LOAD = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences key under which setStatus stores the status name.
     */
    private static final String LAST_STATUS = "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILE_NAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ names; the EXTRA_ names use a
     * different prefix without Audio305909.
     */
    public static String getPrefix() {
        return "com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.";
    }

    public Audio305909_PlaylistManager() {
        super("Audio305909_PlaylistManager");
    }

    /**
     * Reads the last stored status from the same preferences file that putStatus writes (mode 0 is
     * MODE_PRIVATE), giving UNKNOWN when nothing has been stored yet. Because it reads storage
     * rather than the field, callers outside the service see the status even after the instance is
     * gone.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager", 0);
        if (sp != null && sp.contains(LAST_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Status checks for callers outside the service, each based on readStatus; EXPANDING satisfies
     * all three.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio305909_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio305909_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio305909_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // below goes through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when the status is not SAVING, so a save in progress is left
        // to finish when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist so any existing file is accepted.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio305909_PlaylistManager.class);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; a null
     * intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            PlaylistStatus notLoadedStatus;
            Playlist playlist;
            // LOADING is stored first so that isLoadingOrExpanding is true for the whole read.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            // Without the extra, the limit is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            // A null or empty name fails at once with ERROR_LOADING; setStatus goes before
            // broadcastError because the broadcast carries this.status.
            if (fileName == null || "".equals(fileName)) {
                notLoadedStatus = PlaylistStatus.ERROR_LOADING;
                this.setStatus(notLoadedStatus);
                this.broadcastError(fileName, null);
                return;
            }
            playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over any result: even a loaded playlist is dropped and reported as
            // CANCELLED_LOADING.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                notLoadedStatus = PlaylistStatus.CANCELLED_LOADING;
                this.setStatus(notLoadedStatus);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                this.broadcastPlaylistLoaded(fileName, playlist);
                return;
            }
            // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadIntent.addCategory("android.intent.category.DEFAULT");
            broadIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadIntent.putExtra(EXTRA_FILE_NAME, fileName);
            this.localBroadcastManager.sendBroadcast(broadIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            PlaylistStatus notExpandedStatus;
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND depends on an earlier LOAD, expansion or setCurrentPlaylist; with no current
            // playlist it fails with ERROR_EXPANDING and no id.
            Playlist doc = Audio305909_PlaylistManager.getCurrentPlaylist();
            if (doc == null) {
                notExpandedStatus = PlaylistStatus.ERROR_EXPANDING;
                this.setStatus(notExpandedStatus);
                this.broadcastError(null, null);
                return;
            }
            String docId = doc.id;
            int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            // Saving is requested only when the extra is true and the name is not empty; a null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            // A CANCEL that arrived before this point stops the request before any resources are
            // read.
            if (this.cancelled) {
                notExpandedStatus = PlaylistStatus.CANCELLED_EXPANDING;
                this.setStatus(notExpandedStatus);
                this.broadcastError(null, doc.id);
                return;
            } else {
                Resources res2 = this.getResources();
                if (res2 != null) {
                    // The new expander starts with the current playlist's id and name and is given
                    // its origin, category, genre and label.
                    this.expander = new Playlist.PlaylistExpander(doc.id, doc.name);
                    if (this.expander != null) {
                        // The four resource ids come from the extras and are read as string
                        // arrays, then passed to expand in the order files, titles, descriptions,
                        // types.
                        String[] staticTracks = res2.getStringArray(files);
                        String[] staticTitles = res2.getStringArray(titles);
                        String[] staticDescriptions = res2.getStringArray(descriptions);
                        String[] staticTypes = res2.getStringArray(types);
                        this.expander.origin = doc.origin;
                        this.expander.category = doc.category;
                        this.expander.genre = doc.genre;
                        this.expander.label = doc.label;
                        newPlaylist = this.expander.expand(staticTracks, staticTitles, staticDescriptions, staticTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a CANCEL received during expansion is reported as
            // CANCELLED_EXPANDING even if a playlist was built.
            if (this.expander != null && this.expander.isCancelled()) {
                notExpandedStatus = PlaylistStatus.CANCELLED_EXPANDING;
                this.setStatus(notExpandedStatus);
                this.broadcastError(null, docId);
                return;
            }
            if (newPlaylist != null) {
                // On success the status becomes EXPANDED and the broadcast also makes the new
                // playlist current; a requested save then moves the status on to SAVING, then
                // SAVED or ERROR_SAVING.
                PlaylistStatus playlistStatus = PlaylistStatus.EXPANDED;
                this.setStatus(playlistStatus);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                this.broadcastPlaylistExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    this.savePlaylist(newPlaylist, fileName);
                }
                return;
            }
            notExpandedStatus = PlaylistStatus.ERROR_EXPANDING;
            this.setStatus(notExpandedStatus);
            this.broadcastError(null, docId);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is current; savePlaylist handles a missing playlist or
            // name.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio305909_PlaylistManager.getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            this.savePlaylist(playlist, fileName);
            return;
        }
        // A CANCEL also reaches here after onStartCommand has already acted on it, so nothing is
        // left to do; unknown actions are ignored.
        if (!ACTION_CANCEL.equals(action)) return;
    }

    /**
     * Loads fileName and returns the playlist, or returns null with the reason left in the status:
     * ERROR_LOADING on failure or IOException, NOT_FOUND for a missing file, STALE when the file
     * is too old. A cancelled loader returns null with the status still LOADING, so the caller's
     * cancel check decides.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            long ageMillis;
            // The time is taken before the load, so age is measured from when the request started.
            long referenceTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long lastModifiedMillis = this.loader.timestamp;
            ageMillis = referenceTimeMillis - lastModifiedMillis;
            // The age check runs only for a positive limit. Example: a limit of 86400000 and a
            // timestamp 90000000 ms old gives STALE; a timestamp in the future (negative age) is
            // also STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fe) {
            PlaylistStatus notFoundStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(notFoundStatus);
            return null;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus in
     * other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(LAST_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager", 0);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Error broadcast carrying the current status name, plus the file name and playlist id when
     * they are given; callers set the status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_ERROR);
        broadIntent.addCategory("android.intent.category.DEFAULT");
        broadIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Makes the loaded playlist current before broadcasting, so receivers calling
     * getCurrentPlaylist get it.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadIntent.addCategory("android.intent.category.DEFAULT");
            Audio305909_PlaylistManager.setCurrentPlaylist(playlist);
            broadIntent.putExtra(EXTRA_FILE_NAME, fileName);
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(broadIntent);
        }
    }

    /**
     * Saves through a new loader wrapping the playlist. A null playlist, a null or empty name, or
     * an IOException each end as ERROR_SAVING with an error broadcast; success ends as SAVED with
     * a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus errorSavingStatus;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        errorSavingStatus = PlaylistStatus.ERROR_SAVING;
        this.setStatus(errorSavingStatus);
        this.broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadIntent.addCategory("android.intent.category.DEFAULT");
        broadIntent.putExtra(EXTRA_FILE_NAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * As with a load, the expanded playlist becomes current before the broadcast goes out.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadIntent.addCategory("android.intent.category.DEFAULT");
            Audio305909_PlaylistManager.setCurrentPlaylist(playlist);
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(broadIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request: it sets the flag, cancels the loader and
     * expander, and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The intent is still handed on and queued, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

}
