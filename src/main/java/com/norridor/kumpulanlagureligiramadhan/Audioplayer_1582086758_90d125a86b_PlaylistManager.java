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
 * PlaylistManager loads, expands and saves playlists.
 *
 * <p>PlaylistManager is an {@link IntentService}. A load request can be created with
 * {@link #createLoadIntent(android.content.Context, String) createLoadIntent()}. The results
 * are reported to the rest of the app with local broadcasts.
 *
 * <p>The actions in detail:
 * <ul>
 * <li>LOAD: Load the playlist from the file specified by the
 * {@link #EXTRA_FILENAME} parameter. As long as there is no error the playlist is
 * broadcast ({@link #BROADCAST_PLAYLIST_LOADED BROADCAST_PLAYLIST_LOADED}).
 * If the file couldn't be found or if there was an error loading the playlist a different
 * broadcast is sent ({@link #BROADCAST_PLAYLIST_NOT_LOADED BROADCAST_PLAYLIST_NOT_LOADED}).
 * <li>EXPAND: Add files, titles, descriptions and track types from resources to the current playlist.
 * <li>SAVE: Save the currently loaded playlist to the file specified by {@link #EXTRA_FILENAME}.
 * Errors are reported with {@link #BROADCAST_ERROR}.
 * </ul>
 *
 * <p>The status of the last operation is kept in the shared preferences and can be read with
 * {@link #readStatus(android.content.ContextWrapper)}.</p>
 */

public class Audioplayer_1582086758_90d125a86b_PlaylistManager extends IntentService
{
    /**
     * Action to load a playlist. The file will be specified using the key
     * {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_LOAD = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.action.LOAD";

    /** Action to save the current playlist to the file specified. */
    public static final String ACTION_SAVE = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.action.SAVE";

    /**
     * Action to expand the current playlist with a new set of files, titles, etc.
     *
     * <p>Must be called with the intent extras EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID. An optional extra called EXTRA_FILENAME can be
     * specified  to save the playlist to a file right after expanding it.</p>
     *
     * <p>The extra EXTRA_SAVE_AFTER_EXPANDING has to be set to true if the playlist
     * should be SAVED after expanding.</p>
     *
     */
    public static final String ACTION_EXPAND = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b." +
            "PlaylistManager.action.EXPAND";

    /**
     * Action to cancel the current loading, saving or expanding operation.
     */
    public static final String ACTION_CANCEL = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b." +
            "PlaylistManager.action.CANCEL";

    /** Broadcast to tell clients that the playlist was successfully loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast to tell clients that the playlist couldn't be loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast to tell clients that the current playlist was successfully saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast to tell clients that the playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast to inform clients of an error. */
    public static final String BROADCAST_ERROR =
            "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582086758_90d125a86b.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by the preferences file name, KEY_PREFIX and the extra keys, so changing it moves all
     * three at once.
     */
    private static final String PER_APP_KEY_PREFIX = "com.norridor.kumpulanlagureligiramadhan.";
    private static final String KEY_PREFIX = PER_APP_KEY_PREFIX + "Audioplayer_1582086758_90d125a86b.PlaylistManager.";
    /** Name of the shared preferences file holding the status */
    private static final String PREFS_NAME = PER_APP_KEY_PREFIX + "Audioplayer_1582086758_90d125a86b.PlaylistManager";
    /** Preference key of the last operation status */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Extra keys use "PlaylistManager." directly under the app prefix, not KEY_PREFIX, so they
     * differ from the preference key prefix.
     */
    private static final String EXTRA_KEY_PREFIX = PER_APP_KEY_PREFIX + "PlaylistManager.";

    /**
     * Extra to save the playlist which has just been expanded.
     * If this is true a new filename has to be specified
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra that specifies the name of the file to be loaded or saved to. */
    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";

    /** Extra which specifies the playlist id. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra which informs the receiver of the status of the PlaylistManager.
     */
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    /**
     * Extra that specifies how many milliseconds the loaded playlist may be old.
     * If the playlist file is older, it is not loaded. Zero or less means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Resource integer id pointing to files to be added to the playlist */
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    /** Resource integer id pointing to the titles to be added to the playlist */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    /** Resource integer id pointing to the descriptions to be added to the playlist */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Resource integer id pointing to the types to be added to the playlist */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** used to send messages between different components of a single app */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written by setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by a CANCEL intent and never reset here, so every later LOAD or
     * EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save; the main thread cancels the running one by writing its
     * state.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1582086758_90d125a86b_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1582086758_90d125a86b_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this; onCreate always runs before the first
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't cancel a pending save operation when destroying the service
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // in every case cancel a pending expanding operation
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * Load the specified playlist from the specified file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582086758_90d125a86b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of zero accepts the playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Store last operation status of the PlaylistManager
     *
     * @param status the last PlaylistManager operation
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated before it is persisted, so a broadcastError sent right after
        // carries the new status.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Stores the last operation status of the PlaylistManager
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readStatus sees the value as
        // soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored as the enum name and parsed back with valueOf, so renaming a
                // PlaylistStatus constant makes an already stored value throw on read.
                editor.putString(key, status.name());
                editor.commit();
            } // editor
        } // prefs
    } // saveStatus

    /**
     * @return the PlaylistManagers last operation
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN until any operation has stored a status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if ((prefs != null) && prefs.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return (result);
    } // readStatus

    /**
     * Reads the persisted status, not the field, so other components can call it without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    } // getCurrentPlaylist

    /**
     * Checks whether the stored status says that the playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    } // isExpanding

    /** Used to identify the relevant preferences file */
    static public String getKeyPrefix()
    {
        return (KEY_PREFIX);
    } // getKeyPrefix

    /**
     * Set the current playlist.
     *
     * @param playlist the new current playlist or null
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * Sends a broadcast to parties potentially interested in a playlist that was just saved.
     */
    private void broadcastPlaylistSaved (String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved


    /**
     * Sends a broadcast to parties interested in an error
     *
     * The status saved in the intent is the current status of the PlaylistManager.
     *
     * @param playlistFilename filename associated with error
     * @param playListId id of playlist affected by the error
     */
    private void broadcastError (String playlistFilename, String playListId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status most recently set, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playListId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        broadcastManager.sendBroadcast(intent);
    } // broadcastError

    /**
     * Loads the specified playlist.
     *
     * @param filename name of the playlist file which should be loaded
     * @param maxAgeMilliSecs max age in milliseconds of the playlist which can be loaded
     * @return Playlist or null if operation failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return(playlist);


        try
        {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel, null is returned and the status stays LOADING; a failure without an
            // exception stores ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                // Example: now = 10,000, lastModified = 4,000 gives age 6,000, accepted for a
                // limit of 86,400,000. A negative age, from a file time in the future, is rejected
                // unless there is no limit.
                long age = currentTimeMillis - playlistLoader.timestamp;
                if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
                {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called only for a fresh playlist, after FRESH has been stored.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            // Must be caught before IOException, its superclass, or a missing file would be
            // reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return (playlist);
    } // loadPlaylist

    /**
     * Saves the current playlist into the specified file.
     *
     * @param playlist to be saved
     * @param filename to store the playlist in
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // Rejected before SAVING is set, so no loader is created for a null playlist or an empty
        // filename.
        if ((playlist == null) || (filename == null || ("".equals(filename))))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Held in the field while status is SAVING, which is what makes onDestroy leave this save
        // running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents are ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so isLoadingOrExpanding reports busy for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86,400,000 ms (24 h); createLoadIntent always
                // passes 0, meaning no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // the operation may have been cancelled while the playlist was loading
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null)
                    {
                        // The status name is whatever loadPlaylist left: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (newPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before broadcasting, so receivers calling getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = newPlaylist;
                        // from which file was it taken and what is the ID of the playlist?
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; the static one is reassigned below through
                // the class name.
                Playlist currentPlaylist = Audioplayer_1582086758_90d125a86b_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) // is there a playlist to add the files to?
                {
                    Playlist newPlaylist = null;
                    Resources resources = null;

                    String playlistId = currentPlaylist.id;
                    // A missing extra yields 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs a non-empty filename and the flag set. A null filename still passes
                    // here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null && ((resources = getResources()) != null))
                    {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);

                        if (playlistExpander != null)
                        {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(
                                    trackTypesResourceId);

                            // The expander starts from the current lists, so the resource arrays
                            // are added to the existing entries.
                            playlistExpander.files = currentPlaylist.files;
                            playlistExpander.titles = currentPlaylist.titles;
                            playlistExpander.descriptions = currentPlaylist.descriptions;
                            playlistExpander.trackTypes = currentPlaylist.trackTypes;

                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    } // playlist ready for processing

                    // check if operation was cancelled while it was expanding
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) // expanding was successful
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // has the currently loaded playlist been updated?
                        if (newPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name because the local currentPlaylist
                            // hides the static field.
                            Audioplayer_1582086758_90d125a86b_PlaylistManager.currentPlaylist = newPlaylist;
                            // what is the ID of the playlist?
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // should the playlist be saved after expanding it?
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else // no, expanding didn't succeed
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else // trying to expand the playlist without an existing one
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } // expand playlist
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the static current playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } // ACTION_SAVE
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            } // ACTION_CANCEL
        } // process intents
    } // onHandleIntent

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches an operation that
     * the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // extract action from intent
        if (intent != null)
        {
            String action = intent.getAction();
            if (Audioplayer_1582086758_90d125a86b_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // let running operations terminate gracefully
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();
                
                // Stopping the service also runs onDestroy, which cancels a running expand.
                stopSelf();
            }
        } // if (intent != null)

        // Queues the intent for onHandleIntent; a CANCEL intent is queued too and ignored there.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
}
