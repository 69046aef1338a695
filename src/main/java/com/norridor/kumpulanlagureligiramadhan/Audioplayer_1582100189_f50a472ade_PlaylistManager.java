/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load, expand and save requests record a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers
 * readStatus, isLoading, isExpanding and isSaving can check progress from any ContextWrapper
 * without binding to the service. The last loaded or expanded playlist sits in a static field: a
 * load fills it, an expand reads and replaces it, and a save writes it to a file. Cancel intents
 * are seen in onStartCommand on the main thread, so they can flag a running loader or expander
 * while the worker is still busy.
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

public class Audioplayer_1582100189_f50a472ade_PlaylistManager extends IntentService {

    /**
     * Shared start of the action and broadcast names, exposed through getPrefix.
     */
    private static final String PREFIX =
        "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582100189_f50a472ade.PlaylistManager.";
    /**
     * Shared-preferences file holding the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
        "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582100189_f50a472ade.PlaylistManager";

    /**
     * Public so other components can send a cancel request; onStartCommand intercepts it.
     */
    public static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Sent by broadcastError with EXTRA_STATUS and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_ERROR =
        PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The extras use a different namespace from PREFIX, without the Audioplayer segment, so
     * receivers must use these constants rather than build names from getPrefix.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing sets it back to false, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a service instance that is destroyed between requests and
     * can be read or set by other classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile like loader below, so onStartCommand and onDestroy on the main thread see the
     * object the worker thread last created.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored value, and the
     * broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582100189_f50a472ade_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582100189_f50a472ade_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, so the saved playlist is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582100189_f50a472ade_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the load finished and is fresh enough, and otherwise null, with
     * the reason left in status. Age is the request time minus the loader's timestamp. With
     * maxAgeMillis 86400000 (24 h), a file stamped 25 h ago gives 90000000, above the limit, so
     * STALE. A negative age also counts as stale unless maxAgeMillis <= 0. A cancelled or failed
     * load sets no status here, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading counts toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedTime = loader.timestamp;
                    long age = currentTime - loadedTime;
                    if ( (maxAgeMillis <= 0)
                    || ( (age >= 0)
                    &&   (age <= maxAgeMillis) ) ) {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only of a fresh playlist; storing and broadcasting it
                        // is left to onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler must stay before the IOException one, since FileNotFoundException
                // is its subclass; a missing file then reports NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if ( (preferences != null)
        &&   preferences.contains("STATUS") ) {

           status =
               PlaylistStatus.valueOf(
                   preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {

        Audioplayer_1582100189_f50a472ade_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the playlist is written through a PlaylistLoader
     * wrapping it, and success sends BROADCAST_PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ( (playlist == null)
        ||   (filename == null)
        ||   "".equals(filename) ) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so onDestroy sees it; the SAVING status check
            // there keeps it from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which blocks only the worker thread, since every setStatus call
     * runs in onHandleIntent or the methods it calls.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return ( (status == PlaylistStatus.LOADING)
        ||       (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * EXPANDING counts as saving too, matching the optional save at the end of an expand.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return ( (status == PlaylistStatus.SAVING)
        ||       (status == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result path on the worker thread sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on a normal stop and after stopSelf from a cancel request. The SAVING check keeps a
     * save, which also runs through a PlaylistLoader, from being cancelled.
     */
    @Override
    public void onDestroy() {

        /*
         * A playlist loading has been interrupted.
         * Cancel the loader's load operation.
         */
        if ( (status != PlaylistStatus.SAVING)
        &&   (loader != null)
        &&   (loader.isStarted() || loader.isRunning()) ) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        /*
         * A playlist expansion has been interrupted.
         * Cancel the expander's expand operation.
         */
        if ( (expander != null)
        &&   (expander.isStarted() || expander.isRunning()) ) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Requests are queued and handled in order on the worker thread, so an expand sees the
     * playlist stored by an earlier load.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Set before the filename is checked, so isLoading turns true as soon as work starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent always
            // supplies 0.
            final long maxAgeMillis =
                intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ( (filename != null)
            &&   !"".equals(filename) ) {

               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load, so a cancel that arrives mid-load turns any result, even
                // a loaded playlist, into CANCELLED_LOADING.
                if ( cancelled
                ||   (loader != null) && loader.isCancelled()
                ||   (expander != null) && expander.isCancelled() ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        outIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                        outIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(
                                outIntent);
                    }
                }
                else {
                    // EXTRA_STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the loader failed.
                    final Intent outIntent = new Intent();
                    outIntent.setAction(
                        BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(
                            EXTRA_STATUS, status.name());
                    outIntent.putExtra(
                        EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(
                        outIntent);
                }

                return;
            }
            else {
                // A null or empty filename sends an error broadcast rather than
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist =
                currentPlaylist;
            Playlist newPlaylist = null;
            // The expand rebuilds the current playlist from four string-array resources named by
            // extras and copies the playlist's creator, info, annotation and image onto the
            // expander.
            if (playlist != null) {
                String playlistId = playlist.id;
                int trackFilesResId = 0;
                int trackTitlesResId = 0;
                int trackDescriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";

                boolean saveAfterExpanding = false;
                trackFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                trackTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                trackDescriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is ruled out; a null filename passes here and is later
                // rejected by savePlaylist with ERROR_SAVING.
                saveAfterExpanding =
                    !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Catches only a cancel that came before this point; a later one is seen through
                // the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                }
                else if (playlist != null) {
                    final Resources resources = getResources();

                    if ( (resources != null)
                    ) {
                        // Stored in the field before expanding, so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            // Each id comes from an extra and defaults to 0 when absent;
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array.
                            final String[] trackFiles =
                                resources.getStringArray(trackFilesResId);
                            final String[] trackTitles =
                                resources.getStringArray(trackTitlesResId);
                            final String[] trackDescriptions =
                                resources.getStringArray(trackDescriptionsResId);
                            final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;

                            newPlaylist =
                                expander.expand(
                                    trackFiles,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes).build();
                        }

                    }
                }

                // Cancellation wins over a built playlist, so a cancel during expand discards the
                // result.
                if ( (expander != null) && expander.isCancelled() ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the result before the shared playlist is replaced and
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent outIntent = null;
                    if (newPlaylist != null) {
                        outIntent = new Intent();
                        outIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        outIntent.putExtra(
                            EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and status
                    // moves on from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            }
            else {
                // No playlist has been loaded or set yet, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then reports ERROR_SAVING if no playlist is
            // current or the filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Called on the main thread for every start before the intent is queued, so a cancel takes
     * effect while another request is still running. The cancel intent is still handed to super
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( (intent != null)
        &&   ACTION_CANCEL.equals(intent.getAction()) ) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Leads to onDestroy, which flags the loader and expander again if they are still
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
