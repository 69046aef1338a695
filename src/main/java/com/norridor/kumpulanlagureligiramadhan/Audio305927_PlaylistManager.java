/*
 * Runs playlist work on one background queue: each LOAD, EXPAND or SAVE intent is handled in turn,
 * while a CANCEL intent is caught earlier in onStartCommand and flags the running loader or
 * expander. LOAD reads a saved playlist through Playlist.PlaylistLoader and may reject it as too
 * old. EXPAND builds a fuller playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static status queries work from outside the service. The
 * playlist itself lives in a static field, and results go out as local broadcasts that carry only
 * the file name, playlist ID or status.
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

public class Audio305927_PlaylistManager extends IntentService
{
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can cancel them while onHandleIntent runs them on the worker thread;
     * volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the status last written to preferences; broadcastError and the not-loaded broadcast
     * read it to report why an operation stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and read after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances: LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and broadcasts need only carry an ID.
     */
    private static Playlist currentPlaylist;

    public Audio305927_PlaylistManager()
    {
        super("Audio305927_PlaylistManager");
    }


    // Load a saved playlist.
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.LOAD",
                null,
                context, Audio305927_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so the saved playlist is
        // accepted however old it is.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, throws, or finds the
     * file too old; a cancelled or failed load leaves the status as the caller set it, while the
     * other null cases set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;

        try
        {
            // Now is read before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                // Cancelled or failed
            }
            else
            {
                // Check age of playlist.
                long age = now - loader.timestamp;
                // A maxAgeMillis of zero or less accepts any age. With 86,400,000 (24 hours), a
                // file stamped one hour ago (age 3,600,000) is FRESH, one stamped 25 hours ago
                // (age 90,000,000) is STALE, and a timestamp later than now gives a negative age
                // and is also STALE.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the AudioService.
                    AudioService.onPlaylistLoaded(result);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e1)
        {
            // This catch must stay before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Reads the status last committed by setStatus, so callers outside the service can poll
     * progress; it gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.exampledev.kumpulanlagureligiramadhan.Audio305927.PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }


    /**
     * The returned text is the common start of the action and broadcast strings used in this
     * class.
     */
    public static String getActionPrefix()
    {
        return "com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist value)
    {
        currentPlaylist = value;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Like isLoadingOrExpanding, but true for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Reports the outcome by status and broadcast: SAVED plus PLAYLIST_SAVED on success;
     * ERROR_SAVING plus an ERROR broadcast for a null playlist, a null or empty filename, or an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }


    /**
     * Updates the field and commits the same value to preferences; commit writes synchronously on
     * this worker thread, so getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus value)
    {
        status = value;
        putStatus("STATUS", value);
    }


    /**
     * Only the file name travels in the broadcast; receivers read the playlist from the static
     * field.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent local = new Intent();
        local.setAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);

        // Add data to the Intent
        local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }


    /**
     * The preferences file is opened in mode 0 (private) and the status is stored under the given
     * key as the enum constant's name, which getStatus turns back with valueOf.
     */
    private void putStatus(String component, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.exampledev.kumpulanlagureligiramadhan.Audio305927.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(component, value.name());
                edit.commit();
            }
        }
    }


    /**
     * Every error broadcast carries the current status name; the filename and playlist ID extras
     * are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent local = new Intent();
        local.setAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);

        local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(local);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * The loader's state is set to CANCELLED, which onHandleIntent checks through isCancelled; the
     * status check keeps a loader created by savePlaylist from being marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Stop a load still in progress, unless saving.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isRunning() || loader.isStarting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Stop an expansion still in progress.
        if ((expander != null) && (expander.isRunning() || expander.isStarting()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.LOAD".equals(action))
        {
            // LOAD
            Playlist playlist;
            // LOADING is committed first so status queries see the load before the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms;
            // createLoadIntent always sets 0 instead.
            final long maxAgeMillis = intent.getLongExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);  // Default 24 hours

            if ((filename == null) ||
                    ("".equals(filename)))
            {
                // If the filename is null or empty, it's an error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String)null);
                return;
            }
            else
                playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns, so a CANCEL that arrived during the load turns
            // even a successful result into CANCELLED_LOADING with no loaded broadcast.
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String)null);
                return;
            }

            if (playlist != null)
            {


                if (playlist != null)
                {
                    // Broadcast that the playlist is loaded.
                    Intent local = new Intent();
                    local.setAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only the playlist file name and playlist ID go into the Intent; the
                    // playlist itself is kept in Audio305927_PlaylistManager.currentPlaylist (static).
                    currentPlaylist = playlist;
                    local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);
                    local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(local);
                }
            }
            else
            {
                // Broadcast that the playlist was not loaded.
                Intent local = new Intent();
                local.setAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported cancel or failure without throwing.
                local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());
                local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(local);
            }
        }
        else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);

            Playlist result = null;
            // EXPAND works on the static current playlist, so a LOAD must have succeeded, or
            // setCurrentPlaylist been called, first; otherwise it ends in ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
                return;
            }
            // The ID is kept before expanding so the cancel report afterwards can name the source
            // playlist.
            final String playlistId = playlist.id;

            boolean saveAfterExpanding = false;
            // The four resource IDs pick string arrays for files, titles, descriptions and track
            // types; an absent extra gives 0.
            final int filesResId = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
            // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not
            // empty; a null filename passes this test and is then turned away by savePlaylist with
            // ERROR_SAVING.
            if (!"".equals(filename) &&
                    intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlist.id);
            }
            else if (playlist != null)
            {
                // Expand playlist
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander takes the source playlist's ID and source, then receives its
                    // title, description, author and version before expanding.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                    if (expander != null)
                    {
                        // Load strings
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.version = playlist.version;

                        // expand fills the expander from the four arrays, and build turns it into
                        // the new Playlist kept as the result.
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Discard the result if the expansion was cancelled meanwhile.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
                return;
            }

            if (result != null)
            {
                // On success the order is: status EXPANDED, AudioService notified, current
                // playlist replaced and PLAYLIST_EXPANDED sent, then the optional save, which
                // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Let the AudioService know the playlist was expanded.
                AudioService.onPlaylistExpanded(result);

                if (result != null)
                {
                    // Broadcast that the playlist is expanded.
                    Intent local = new Intent();
                    local.setAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only the playlist ID goes into the Intent; the playlist itself is kept
                    // in Audio305927_PlaylistManager.currentPlaylist (static).
                    currentPlaylist = result;
                    local.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(local);
                }

                if (saveAfterExpanding)
                    savePlaylist(result, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlist.id);
            }
        }
        else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes the static current playlist, whether a LOAD, an EXPAND or
            // setCurrentPlaylist put it there.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.CANCEL".equals(action))
        {
            // CANCEL
            // Nothing to do here; it is handled in onStartCommand().
        }
    }


    // CANCEL is handled here, so it takes effect while another intent is still being handled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread for each intent before it is queued, so CANCEL
        // sets these flags while onHandleIntent may still be busy; the CANCEL intent is still
        // passed on and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) &&
                ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
