/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus through setStatus, which keeps it in the volatile status field and
 * also in a private SharedPreferences file, so the static readStatus, isLoading, isExpanding and
 * isSaving can query it from anywhere with a Context. The current playlist lives in the static
 * loadedPlaylist: a successful load or expand stores it there, and expand and save read it back,
 * so a playlist must be loaded or set with setLoadedPlaylist before expand or save has anything to
 * act on. Cancellation arrives through onStartCommand on the main thread and reaches the running
 * loader or expander through the shared volatile fields.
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

public class Audioplayer_1582168936_9dc211cf1e_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while the worker writes it, and the EXPAND branch reads it to avoid reporting a cancel
     * twice.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand on the main thread; the worker checks it after a
     * load returns and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy on the
     * main thread can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the latest expand, kept so a cancel or onDestroy can stop it; the LOAD branch
     * also checks it when deciding whether the load was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so other classes reach it through getLoadedPlaylist and setLoadedPlaylist;
     * broadcastLoaded and broadcastExpanded assign it before sending their broadcasts.
     */
    private static Playlist loadedPlaylist;
    /**
     * Created in onCreate; every broadcast method uses it, so they only work after onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1582168936_9dc211cf1e_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1582168936_9dc211cf1e_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose explicit max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted; an intent without that extra falls back to
     * 24 hours instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582168936_9dc211cf1e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preference file or the key is absent. Stored strings are written by
     * writeStatus from PlaylistStatus.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still started or running.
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms; loadIntent always sends 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 /* 24 hours */);

                // A null or empty name never reaches the loader; the error broadcast then carries
                // ERROR_LOADING, and no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, so a cancel that arrives mid-load is
                    // reported as CANCELLED_LOADING and any playlist the loader produced is
                    // discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // broadcastLoaded also stores the playlist in loadedPlaylist; the status
                        // stays FRESH as set by loadPlaylist.
                        broadcastLoaded(playlist, filename);

                    } else {

                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, not on anything carried in the intent.
                Playlist contained = loadedPlaylist;
                Playlist expanded = null;

                if (contained == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    // Id captured before expanding so the error broadcasts below can name the
                    // playlist even when expansion yields nothing.
                    final String playlistId = contained.id;

                    // Each id names a string-array resource; the four arrays are passed to expand
                    // in the order files, titles, descriptions, types.
                    final int resourceFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resourceTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resourceDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resourceTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name other than the empty string; a null name
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before any work is reported here, and the status check below
                    // finds CANCELLED_EXPANDING and does not report again.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contained.id);
                    } else if (contained != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(contained.id, contained.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(resourceFilesId);
                                String[] titles = resources.getStringArray(resourceTitlesId);
                                String[] descriptions = resources.getStringArray(resourceDescriptionsId);
                                String[] types = resources.getStringArray(resourceTrackTypesId);

                                // The expander is built from the contained playlist's id and
                                // title; the remaining metadata is copied onto it before expand
                                // runs.
                                expander.description = contained.description;
                                expander.image = contained.image;
                                expander.author = contained.author;
                                expander.link = contained.link;

                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // In this order, AudioService is told first, then broadcastExpanded
                        // replaces loadedPlaylist with the expanded playlist, and only then is it
                        // saved, which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        broadcastExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when getResources returned null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand().
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs; savePlaylist sets it again
                // and ends at SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(Audioplayer_1582168936_9dc211cf1e_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with the status left at STALE, ERROR_LOADING or
     * NOT_FOUND, or still LOADING after a cancel. Example: a max age of 86,400,000 and a timestamp
     * 25 hours old give an age of 90,000,000, above the limit, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel from the main thread can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long lastModified = 0, timeNow = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    lastModified = loader.timestamp;

                    long age = (timeNow - lastModified);
                    // A negative age, from a timestamp later than now, also counts as stale; a max
                    // age of 0 skips both tests.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings =
                getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to broadcast it.
                editor.commit();
            }
        }
    }

    /**
     * Saves only a non-null playlist under a non-empty name; success returns right after SAVED and
     * the saved broadcast, while every other path, including an IOException from save, falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist contained, String filename) {

        if (contained != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field; onDestroy leaves it running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(contained);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name is always included; filename and playlist id only when non-null, so
     * receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getLoadedPlaylist already sees the
            // new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so a later SAVE intent writes
            // the expanded form.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone during a save so the write can finish; the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix.
     */
    public static String getPrefix() {
        return "com.sampleapps.kumpulanlagureligiramadhan.Audioplayer_1582168936_9dc211cf1e.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /* package */ static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /* package */ static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own fixed prefix, not getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    /* package */ static final String EXTRA_PLAYLIST_ID = "com.sampleapps.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preference file used by both writeStatus and readStatus; PREF_STATUS is the only key
     * written to it here.
     */
    private static final String PREF_FILE = "com.sampleapps.kumpulanlagureligiramadhan.Audioplayer_1582168936_9dc211cf1e.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
