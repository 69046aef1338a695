/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a PlaylistStatus, both in a field and in private shared preferences, and
 * results go out as local broadcasts. A load reads a file, checks its age and, if fresh, publishes
 * it as the static loaded playlist. An expand builds a new playlist from that loaded one plus four
 * string-array resources, may save it, and replaces it. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader and expander. Every error
 * broadcast is sent after setStatus, because it carries the current status name.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582702925_3fd655ed37_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions; CANCEL is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.action.CANCEL";

    /**
     * Keys read from incoming intents, except EXTRA_STATUS and EXTRA_PLAYLIST_ID, which only
     * outgoing broadcasts carry.
     */
    private static final String EXTRA_FILENAME = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TYPES = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. It is used when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and broadcastPlaylistNotLoaded read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so later load and expand
     * intents handled by the same instance also report cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance; expand and save read it, while loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
    private static final String PREFS_NAME = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582702925_3fd655ed37.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public Audioplayer_1582702925_3fd655ed37_PlaylistManager() {
        super("Audioplayer_1582702925_3fd655ed37_PlaylistManager");
    }

    /**
     * Returns PREFS_NAME followed by a dot, which is not the exact name that getStatus and
     * saveStatus open.
     */
    public static String getPreferencesName() {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1582702925_3fd655ed37_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets code outside the service poll the persisted status. It returns UNKNOWN when nothing is
     * stored, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(status);
        }
        return retval;
    }

    /**
     * EXPANDING counts here and in isSaving, because an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            retval = true;
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            retval = true;
        }
        return retval;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean retval = false;
        PlaylistStatus status = getStatus(wrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, so any readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582702925_3fd655ed37_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the stored playlist loads and is fresh. With itemslastupdmilli
     * 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so the status becomes STALE. A
     * timestamp in the future gives a negative age and is also STALE unless the limit is 0 or
     * less. If the loader ends cancelled without throwing, the status is left as it was; if it
     * fails without throwing, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long itemslastupdmilli) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((itemslastupdmilli <= 0) ||
                            ((age >= 0) &&
                                    (age <= itemslastupdmilli))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it still receives a playlist that is then reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the preference in step; call it before any broadcast that reports
     * status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    /**
     * A null or empty argument gives ERROR_SAVING; broadcastError omits a null filename from the
     * intent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader with one wrapping the playlist. While status is SAVING, onDestroy
        // leaves this loader uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled, so a write in progress is not cut
        // short; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sends 0.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE, Audioplayer_1582702925_3fd655ed37_PlaylistManager.DEFAULT_MAX_AGE);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxage);
                // Cancellation wins over a successful load: a loaded playlist is not broadcast as
                // loaded if any cancel flag is set.
                if (cancelled ||
                        ((loader != null) &&
                                loader.isCancelled()) ||
                        ((expander != null) &&
                                expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status extra is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist published by an earlier load or expand; otherwise it
                // fails at once with ERROR_EXPANDING.
                Playlist current = Audioplayer_1582702925_3fd655ed37_PlaylistManager.getLoadedPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String listid = current.id;

                // These default to 0 when missing and go straight to getStringArray, so callers
                // must supply all four array IDs.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCS, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                int typesResId = intent.getIntExtra(EXTRA_TYPES, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. For example, with EXTRA_SAVE true and no
                // filename, save is true, and savePlaylist then reports ERROR_SAVING after the
                // expanded broadcast.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE, false);

                if (cancelled) {
                    // Returns here so the checks below do not broadcast again.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current id and title and copies description,
                        // author, image URL and language; the arrays go to expand in the order
                        // filenames, titles, descriptions, types.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] filenames = res.getStringArray(filesResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.description = current.description;
                            expander.author = current.author;
                            expander.imageUrl = current.imageUrl;
                            expander.language = current.language;
                            playlist = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel that arrives while expand runs is detected only after expand returns.
                if ((expander != null) &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, listid);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. broadcastPlaylistExpanded
                    // then replaces the static loaded playlist with the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, listid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds, which may be the result of an earlier
                // expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1582702925_3fd655ed37_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag a loader or expander
        // that the worker is using mid-job.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            // The cancel intent still goes to super.onStartCommand, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishes the playlist before sending, because the intent carries only the id and
        // receivers read the playlist through getLoadedPlaylist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist with the expanded one, so a later save or expand uses the
        // expanded version.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always included; the filename and playlist id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
