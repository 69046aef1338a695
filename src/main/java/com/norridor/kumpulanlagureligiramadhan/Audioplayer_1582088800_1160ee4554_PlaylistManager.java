/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND fills the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. The working playlist sits in a static field that LOAD and
 * EXPAND set and EXPAND and SAVE read, so those two fail until a LOAD or setCurrentPlaylist has
 * supplied one. Each step stores its PlaylistStatus in shared preferences, where the static
 * helpers read it, and reports its outcome as a local broadcast. CANCEL is caught in
 * onStartCommand so it can stop work already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582088800_1160ee4554_PlaylistManager extends IntentService
{
    /**
     * Requests this service handles; onHandleIntent runs them one at a time, except CANCEL, which
     * takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD   = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.action.CANCEL";

    /**
     * Outcomes are sent through LocalBroadcastManager, so only receivers in this app process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED        = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED    = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED         = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED      = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure and cancellation, carrying the status name and, where known, the
     * filename or playlist id.
     */
    private static final String ACTION_ERROR = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for intent and broadcast extras; they use a shorter prefix than the action strings, so
     * getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME                = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID             = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives each service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; setStatus also writes it to preferences, and
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a CANCEL intent and never reset, so once set, later LOAD and EXPAND requests handled
     * by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1582088800_1160ee4554_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1582088800_1160ee4554_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the freshness check in
     * loadPlaylist, so the one-day default in onHandleIntent applies only to intents lacking that
     * extra.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582088800_1160ee4554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and is fresh enough; otherwise returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports it
     * was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, long maxAge)
    {
        Playlist playlist = null;

        // Kept in the field rather than a local so a CANCEL arriving on the main thread can mark
        // this loader cancelled.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader == null)
        {
            return playlist;
        }

        try
        {
            // Taken before load runs, so the age counts from the start of the load, not its end.
            final long now = System.currentTimeMillis();

            fileLoader.load(this, filename);

            if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
            {
                long loadAge = now - fileLoader.timestamp;

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, loadAge is
                // 90000000, above maxAge, so STALE; a timestamp later than now gives a negative
                // age, also STALE; maxAge 0 skips both tests.
                if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge))
                {
                    // Unable to load that's fresh enough

                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Load succeeded

                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    final Playlist listPlaylist = playlist;
                    // AudioService hears only about fresh loads; stale, failed or cancelled loads
                    // do not reach it.
                    AudioService.onPlaylistLoaded(listPlaylist);
                }
            }
        }
        catch (FileNotFoundException fataEx)
        {
            // A missing file is told apart from other read errors, so the status name in the
            // NOT_LOADED broadcast shows which one happened.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx)
        {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check progress
     * without reaching the service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager", 0);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // Common prefix of every ACTION_ string in this class, broadcasts included; the EXTRA_
        // keys use a different one.
        return "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a null playlist and a null or empty filename before the loader is created,
        // reporting ERROR_SAVING with the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field that onStartCommand and onDestroy inspect; onDestroy leaves it alone
        // while status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);

        if (fileLoader == null)
        {
            return;
        }

        try
        {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the volatile field and the preference copy read by
     * readStatus hold the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String name, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582088800_1160ee4554.PlaylistManager", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, so every caller sets the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers get true for both phases.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled when the service is destroyed; an active or stalled
        // load is marked cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isActive() || fileLoader.isStalled()))
        {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is active, or has failed, is cancelled before the service goes away.
        if (playlistBuilder != null && (playlistBuilder.hasFailed() || playlistBuilder.isActive()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    // The error broadcast carries ERROR_LOADING because setStatus runs before
                    // broadcastError.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading so a CANCEL that arrived during the load wins over any
                // result; the playlist is then dropped and not stored as current.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent bc_intent = new Intent();
                        bc_intent.setAction(ACTION_PLAYLIST_LOADED);
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        setCurrentPlaylist(playlist);
                        bc_intent.putExtra(EXTRA_FILENAME, filename);
                        bc_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bc_intent);
                    }
                }
                else
                {
                    final Intent bc_intent = new Intent();
                    bc_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // loader reported failure, so receivers can see why nothing loaded.
                    bc_intent.putExtra(EXTRA_STATUS, status.name());
                    bc_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bc_intent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist held in the static field, so a LOAD or
                // setCurrentPlaylist must come first.
                final Playlist playlist = getCurrentPlaylist();

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so cancel and error broadcasts after expansion still carry the id of the
                // playlist being expanded.
                final String loadedPlaylistId = playlist.id;

                // All four resource ids must be supplied; a missing one stays 0, and
                // getStringArray then throws Resources.NotFoundException.
                final int trackFilesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename still passes this test and is then refused by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpansion    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    // Get the application resources

                    Resources res = getResources();

                    if (res != null)
                    {
                        // Read the track arrays from the application resources

                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.image);
                        if (playlistBuilder != null)
                        {
                            final String[] trackPathsArray          = res.getStringArray(trackFilesResId);
                            final String[] trackTitlesArray         = res.getStringArray(trackTitlesResId);
                            final String[] trackDescriptionsArray   = res.getStringArray(trackDescriptionsResId);
                            final String[] trackTypesArray   = res.getStringArray(trackTypesResId);

                            // Local copy of the volatile field, read once for the calls that
                            // follow.
                            Playlist.PlaylistExpander playlistBuilder = this.playlistBuilder;
                            playlistBuilder.name = playlist.name;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.groupIdSource = playlist.groupIdSource;
                            playlistBuilder.groupId = playlist.groupId;
                            // expand takes the four arrays and build produces the new playlist; a
                            // cancelled expander is caught by the check below.
                            expandedPlaylist = playlistBuilder.expand(trackPathsArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Cancellation is checked after expand returns, so an expansion cancelled part way
                // reports CANCELLED_EXPANDING even if it produced a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast and before the static current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        final Intent bc_intent = new Intent();
                        bc_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        bc_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bc_intent);
                    }

                    // The save runs on this same worker thread, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpansion)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when resources are unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again inside savePlaylist once its input checks pass.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread because onHandleIntent would see it only
            // after the running request finishes.
            if (ACTION_CANCEL.equals(action))
            {
                // The flag and loader state are set before stopSelf, so the worker thread's checks
                // see the cancellation.
                cancelled = true;

                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
