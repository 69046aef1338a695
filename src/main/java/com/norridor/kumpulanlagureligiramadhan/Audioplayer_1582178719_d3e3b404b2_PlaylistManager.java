/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag and cancel the running loader or expander while a job is
 * still in progress. Each status change is kept in memory and also committed to SharedPreferences,
 * which lets the static getStatus, isLoading, isSaving and isExpanding answer for any context.
 * Loaded or expanded playlists go into the static currentPlaylist before the success broadcast,
 * and EXPAND and SAVE both read that field, so a LOAD or setCurrentPlaylist must come first.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the outcome through local broadcasts.
 */
public class Audioplayer_1582178719_d3e3b404b2_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Kept in memory as well as in preferences, so error broadcasts can attach it and onDestroy
     * can test for SAVING without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing shown here sets this back to false, so once CANCEL arrives, any later LOAD or EXPAND
     * handled by the same instance reports a cancelled result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which stops itself when its queue is
     * empty; getCurrentPlaylist and setCurrentPlaylist share it with other classes.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_FILE_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_FILE_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582178719_d3e3b404b2.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1582178719_d3e3b404b2_PlaylistManager() {
        super("Audioplayer_1582178719_d3e3b404b2_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which accepts a file of any age; an intent without this extra falls
     * back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String currentPlaylistFile) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1582178719_d3e3b404b2_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, currentPlaylistFile);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return load;
    }

    public static String getActionPrefix() {
        return "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582178719_d3e3b404b2.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string is passed back through
     * valueOf, so it must be a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled only when the status is not SAVING; a pending or running
     * expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending()
         || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading turns true even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                // A missing or empty filename gives ERROR_LOADING and a generic error broadcast
                // with no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMillisecs);
                    // The check also covers an expander left over from an earlier EXPAND in this
                    // same instance, because the field is not cleared between jobs.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null) {
                        broadcastLoadedSuccess(fileName, loadedPlaylist);
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, already set by
                        // loadPlaylist; the broadcast's status extra tells receivers which of
                        // these it was.
                        broadcastFileLoadedError(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on currentPlaylist; with none set it ends straight away with
                // ERROR_EXPANDING.
                Playlist foundationPlaylist = currentPlaylist;
                if (foundationPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = foundationPlaylist.id;
                    // Each of the four ids must name a string array, because a missing extra falls
                    // back to 0 and getStringArray is called with it.
                    int translationsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int commentsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save; a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, foundationPlaylist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the base playlist's id and title;
                            // creator, info, annotation and image are copied across next.
                            playlistExpander = new Playlist.PlaylistExpander(foundationPlaylist.id,
                                    foundationPlaylist.title);
                            if (playlistExpander != null) {
                                String[] translations = resources.getStringArray(translationsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] comments = resources.getStringArray(commentsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.creator = foundationPlaylist.creator;
                                expander.info = foundationPlaylist.info;
                                expander.annotation = foundationPlaylist.annotation;
                                expander.image = foundationPlaylist.image;
                                // creates expandedPlaylist
                                expandedPlaylist = expander.expand(translations, titles, comments, trackTypes).build();
                            }
                        }
                    }

                    // This check comes after expand because CANCEL can cancel the expander from
                    // the main thread while expand is running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // broadcastExpandedSuccess replaces currentPlaylist with the expanded
                        // playlist, so a later SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastExpandedSuccess(expandedPlaylist);

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR_SAVING error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename); // sets status SAVING
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect during a
     * running job instead of waiting behind it. The intent is still passed to super, so it is
     * queued as well and onHandleIntent then ignores it. stopSelf leads to onDestroy, which
     * cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // cleanup and destroy
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The time is read before load, so the time spent loading does not count toward the file's
     * age. For example, with now at 1,000,000, a timestamp of 900,000 and a max of 86,400,000, the
     * age is 100,000 and the file is FRESH. A timestamp later than now gives a negative age and
     * STALE, and a max of 0 skips the age check.
     */
    private Playlist loadPlaylist(String currentPlaylistFile, long maxAgeInMillisecs) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                final long nowInMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, currentPlaylistFile);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed() ) {
                    long agePlaylist = nowInMilliseconds - playlistLoader.timestamp;
                    if (maxAgeInMillisecs > 0 &&
                            (agePlaylist < 0 || agePlaylist > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService hears about the playlist here, before
                        // broadcastLoadedSuccess stores it in currentPlaylist and notifies
                        // receivers.
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    // A loader that was cancelled without failing leaves the status at LOADING;
                    // onHandleIntent's cancel check then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING. The new loader replaces the playlistLoader field, so a CANCEL after this
     * targets the save loader. ok is true only when save returns without an IOException.
     */
    private void savePlaylist(Playlist savePlaylist, String toFilename) {
        boolean ok = false;
        if (savePlaylist != null && toFilename != null && !"".equals(toFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, toFilename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(toFilename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
        }
    }

    /**
     * Every status change goes to both the field and preferences, so the static getters in other
     * components agree with the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows, and blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String saveFilename, String playlistId) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is what lets receivers of this one error action tell a failed load,
        // expand or save apart, and a cancelled job from a failed one.
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (saveFilename != null)
            i.putExtra(EXTRA_FILENAME, saveFilename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String toFilename) {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, toFilename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastLoadedSuccess(String fromFilename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent i = new Intent();

            i.setAction(BROADCAST_FILE_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // receivers fetch the playlist itself through getCurrentPlaylist()
            currentPlaylist = loadedPlaylist;
            i.putExtra(EXTRA_FILENAME, fromFilename);
            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
        else
            broadcastFileLoadedError(fromFilename, null);
    }

    private void broadcastFileLoadedError(String fromFilename, String playlistId) {
        Intent i = new Intent();

        i.setAction(BROADCAST_FILE_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (fromFilename != null)
            i.putExtra(EXTRA_FILENAME, fromFilename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastExpandedSuccess(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();

            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // receivers fetch the playlist itself through getCurrentPlaylist()
            currentPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }
}
