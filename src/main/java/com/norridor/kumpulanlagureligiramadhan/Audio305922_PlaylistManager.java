/*
 * An IntentService that loads, expands and saves one playlist, handling one request at a time on
 * its worker thread. It reports each outcome through local broadcasts and through a status name
 * kept in shared preferences. A load reads a file through PlaylistLoader, checks its age, stores
 * the result in the static loadedPlaylist and notifies AudioService. An expand rebuilds that
 * stored playlist from four resource string arrays with PlaylistExpander and can then save it. A
 * save writes loadedPlaylist to a file, so expand and save depend on an earlier load or
 * setLoadedPlaylist. A cancel is caught in onStartCommand on the main thread and reaches running
 * work through the volatile cancelled flag and the loader and expander fields.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistExpander;
import com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305922_PlaylistManager extends IntentService
{
	/**
	 * Also prefixes every broadcast action sent here (broadcast.PLAYLIST_LOADED, broadcast.ERROR
	 * and so on); getActionPrefix exposes it so receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.Audio305922.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * readStatus and persistStatus must use this same preferences file, or other components would
	 * read UNKNOWN while work is running.
	 */
	private static final String PREFS_NAME =
			"com.norridor.kumpulanlagureligiramadhan.Audio305922.PlaylistManager";

	// extras use a prefix without "Audio305922"
	private static final String EXTRA_PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours; it is only the fallback when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long MILLISECS_FOR_MAXIMUM_FRESHENESS_OF_DOWNLOADED_FILES = 86400000L;

	/**
	 * Static, so the last loaded or expanded playlist is shared with other code in the process;
	 * expand and save read it, and load and expand overwrite it.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which tests only maxAge > 0, so
	 * intents built here never use the 24 hour default.
	 */
	static Intent buildLoadIntent (Context context, String filename)
	{
		final Intent intent = new Intent (ACTION_LOAD, null, context, Audio305922_PlaylistManager.class);

		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A cancelled load leaves the status as it was, and a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String fileName, long maxAge)
	{
		Playlist playlist = null;

		// Also stored in fileLoader so onDestroy and a cancel intent can mark this loader
		// CANCELLED while load() is running.
		final PlaylistLoader loader = fileLoader = new PlaylistLoader ();

		if (loader != null)
		{
			try
			{
				// Taken before load(), so the age is measured from when loading started.
				final long now = System.currentTimeMillis ();

				loader.load (this, fileName);

				if (!loader.isCancelled () && !loader.hasFailed ())
				{
					// Example: a timestamp 1000 ms before now with maxAge 500 gives freshness 1000
					// > 500, so the status is STALE and null is returned; a timestamp later than
					// now gives a negative freshness, which is also STALE.
					final long freshness = now - loader.timestamp;

					if (maxAge > 0 && (freshness < 0 || freshness > maxAge))
					{
						updateStatus (PlaylistStatus.STALE);	// playlist too old to use
					}
					else
					{
						// Reached either when the file is fresh enough or when maxAge is 0 or
						// negative.
						playlist = loader.getPlaylist (this);

						updateStatus (PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded (playlist);
					}
				}
				else if (!loader.isCancelled () && loader.hasFailed ())
				{
					updateStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				updateStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace ();
				updateStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no PlaylistStatus
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains (STATUS_PREF))
			{
				status = PlaylistStatus.valueOf (prefs.getString (STATUS_PREF, PlaylistStatus.UNKNOWN.name ()));
			}
		}
		return status;
	}

	static void setLoadedPlaylist (Playlist list)
	{
		loadedPlaylist = list;
	}

	/**
	 * A null list or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; a successful save returns early, so that error path runs only on bad input or an
	 * IOException.
	 */
	private void savePlaylist (Playlist list, String filename)
	{
		if (list != null && filename != null && !"".equals (filename))
		{
			updateStatus (PlaylistStatus.SAVING);
			// Kept in fileLoader, but onDestroy skips cancelling it while the status is SAVING.
			fileLoader = new PlaylistLoader (list);

			if (fileLoader == null)
			{
				return;
			}

			try
			{
				fileLoader.save (this, filename);
				updateStatus (PlaylistStatus.SAVED);
				broadcastPlaylistSaved (filename);
				return;
			}
			catch (final IOException ex)
			{
				ex.printStackTrace ();
			}
		}

		updateStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Keeps the in-memory and persisted status in step; broadcastError and the NOT_LOADED
	 * broadcast read the in-memory copy, so call this before broadcasting.
	 */
	private void updateStatus (PlaylistStatus status)
	{
		this.status = status;
		persistStatus (STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved (String fileName)
	{
		final Intent saved = new Intent ();
		saved.setAction (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		saved.addCategory (Intent.CATEGORY_DEFAULT);
		saved.putExtra (EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast (saved);
	}

	private void persistStatus (String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString (key, status.name ());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit ();
			}
		}
	}

	private void broadcastError (String fileName, String playlistID)
	{
		final Intent error = new Intent ();

		error.setAction (ACTION_PREFIX + "broadcast.ERROR");
		error.addCategory (Intent.CATEGORY_DEFAULT);
		   
		// Carries the latest status set through updateStatus, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		error.putExtra (EXTRA_STATUS, status.name ());
   
		if (fileName != null)
		{
			error.putExtra (EXTRA_FILENAME, fileName);
		}

		if (playlistID != null)
		{
			error.putExtra (EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast (error);
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a cancel intent in onStartCommand; it is checked after a load returns
	 * and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio305922_PlaylistManager ()
	{
		super ("Audio305922_PlaylistManager");
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}
    
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading, since an expand can end in a save.
	 */
	static boolean isLoading (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus (contextWrapper);
		
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand with EXTRA_SAVE_AFTER_EXPANDING goes on
	 * to savePlaylist.
	 */
	static boolean isSaving (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus (contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Each broadcast helper uses this, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy ()
	{
		// A loader that is saving is left alone so the write is not cut short; any other started
		// or running loader is marked CANCELLED, and a started or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null)
			{
				if (fileLoader.isStarted () || fileLoader.isRunning ())
				{
					fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}	
			}
		}

		if (expander != null)
		{
			if (expander.isStarted () || expander.isRunning ())
			{
				expander.cancel ();
			}
		}
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
        
			if (ACTION_LOAD.equals (action))
			{
				// Set first so isLoading reports true for the whole request.
				updateStatus (PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra (EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, MILLISECS_FOR_MAXIMUM_FRESHENESS_OF_DOWNLOADED_FILES);

				if (fileName == null || "".equals (fileName))
                {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist (fileName, maxAgeMillisecs);
                    
                    // Checked after loadPlaylist returns, so a cancel during the load wins even if
                    // a playlist came back, and it is reported as an error broadcast with
                    // CANCELLED_LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled ()) || (expander != null && expander.isCancelled ()))
                    {
                        updateStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
                    }
                    else if (playlist != null)
					{
						if (playlist != null)
						{
						   final Intent loaded = new Intent ();
						   
                           loaded.setAction (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						   loaded.addCategory (Intent.CATEGORY_DEFAULT);
						   // Set before the broadcast so receivers can call getLoadedPlaylist
						   // straight away.
						   loadedPlaylist = playlist;
						   loaded.putExtra (EXTRA_FILENAME, fileName);
						   loaded.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
						   broadcastManager.sendBroadcast (loaded);
						}
	                }
	                else
	                {
						final Intent notLoaded = new Intent ();

						notLoaded.setAction (ACTION_PREFIX +
						                     "broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory (Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra (EXTRA_STATUS, status.name ());
						notLoaded.putExtra (EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast (notLoaded);
	                }
               }
            }
            else if (ACTION_EXPAND.equals (action))
            {
				Playlist playlist = null;
                updateStatus (PlaylistStatus.EXPANDING);
				// A local snapshot, so a setLoadedPlaylist call during expansion does not change
				// which playlist is used.
				final Playlist loaded = loadedPlaylist;

                if (loaded != null)
                {	
					final String playlistID = loaded.id;
					// A missing extra gives resource id 0, which getStringArray cannot resolve and
					// which makes it throw Resources.NotFoundException.
					final int filesResID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra (EXTRA_FILENAME);
					
					// Save only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals (fileName) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
	                    updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistID);
					}
					else if (loaded != null)
					{
						final Resources resources = getResources ();

						if (resources != null)
						{
							// Stored in the field so a cancel intent or onDestroy can cancel it
							// while expand() runs.
							expander = new PlaylistExpander (loaded.id, loaded.name);

							if (expander != null)
							{
								final String[] trackFiles = resources.getStringArray (filesResID);
								final String[] trackTitles = resources.getStringArray (titlesResID);
								final String[] trackDescriptions = resources.getStringArray (descriptionsResID);
								final String[] trackTypes = resources.getStringArray (trackTypesResID);

								// pass through loaded playlist attributes

								expander.description = loaded.description;
								expander.imageUrl = loaded.imageUrl;
								expander.author = loaded.author;
								expander.link = loaded.link;
								
								// expand returns a builder whose build() gives the new playlist;
								// the id, name and the four copied attributes come from the loaded
								// playlist.
								playlist = expander.expand (trackFiles, trackTitles, trackDescriptions, trackTypes).build ();
							}
						}
					}
					
					// Checked after expansion, so a cancel during expand() is reported as
					// CANCELLED_EXPANDING even when a playlist was built.
					if (expander != null && expander.isCancelled ())
					{
	                    updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistID);
					}
					else
					{
						if (playlist != null)
						{
							updateStatus (PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which also replaces
							// loadedPlaylist below.
							AudioService.onPlaylistExpanded (playlist);

							if (playlist != null)
							{
								final Intent expanded = new Intent ();
								
								expanded.setAction (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory (Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								expanded.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast (expanded);
							}

							if (saveAfterExpand)
							{
								// savePlaylist moves the status to SAVING and then to SAVED or
								// ERROR_SAVING, so that becomes the final status of this request.
								savePlaylist (playlist, fileName);
							}
						}
						else
						{
							updateStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, playlistID);
						}
					}
                }
                else
                {
                    // Nothing has been loaded yet, so there is no playlist id to report.
                    updateStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action))
            {
                // savePlaylist sets SAVING again, but only when its input is valid.
                updateStatus (PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);

				savePlaylist (playlist, fileName);
            }
            else if (ACTION_CANCEL.equals (action))
            {
			    // handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel acts at once instead of
	 * waiting behind queued work; super still queues the intent, and its onHandleIntent branch
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
	    
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;

				if (fileLoader != null)
				{
					fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
	    		}

				if (expander != null)
				{
					expander.cancel ();
	    		}
			
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startID);
	}
}
