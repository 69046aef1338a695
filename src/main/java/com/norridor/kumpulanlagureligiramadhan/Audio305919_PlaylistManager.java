/*
 * Runs playlist work as a queued background service: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it, with a cancel action handled as
 * soon as it arrives. Each step records its progress in the status field and copies it to shared
 * preferences, so the static query helpers can read it from any context. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in a static field that outlives the service, and AudioService is told about it.
 * Expand and save work on that static playlist, so a load or setCurrentPlaylist must come first or
 * they report an error.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages all playlist loading, expanding, and saving functions on an
 * ongoing basis.
 */

public class Audio305919_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so intents handled later by the same instance
	 * also see a cancelled state.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; broadcastError sends its name, so each path sets it before
	 * broadcasting an error.
	 */
	private volatile PlaylistStatus status;
	private static Playlist currentPlaylist; // static since remains in memory independent of activities
	
	private LocalBroadcastManager broadcaster;
	
	public Audio305919_PlaylistManager() 
	{
		super("Audio305919_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns an intent that loads the given playlist file.
	 * @param filename		the playlist filename
	 * @return	intent
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		Intent retval = new Intent(
				ACTION_LOAD, null, ctx, Audio305919_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no max
		return retval;
	}
	
	/**
	 * Returns the playlist only when the file loaded and counts as fresh; cancellation, failure, a
	 * stale file, a missing file or an IO error all return null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long curTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves status unchanged, so the caller's not-loaded
				// broadcast carries whatever status was last set, normally LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or error
					return retval;
				}
				// The clock is read before loading, so age is measured from when the load began.
				// With the one-day default (86,400,000 ms), a file saved two days earlier has an
				// age of 172,800,000 ms and counts as stale; a timestamp in the future gives a
				// negative age, which is also stale unless maxAgeMillis is 0 or less.
				long fileAge = curTimeMillis - loader.timestamp; 
				if (maxAgeMillis <= 0 || (fileAge >= 0 && (fileAge <= maxAgeMillis))) {
					// fresh
					retval = loader.getPlaylist(this);
					status = PlaylistStatus.FRESH;	
					setStatus(status);
					AudioService.onPlaylistLoaded(retval);
				}
				else {
					// stale
					status = PlaylistStatus.STALE;
					setStatus(status);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// couldn't find the file.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException ioe)
			{
				// other IO error
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		
		return retval;		
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the last committed step; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PlaylistManagerPrefs, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PlaylistManagerStatusKey))
		{
			String statusStr = prefs.getString(PlaylistManagerStatusKey, PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusStr);
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	// Every broadcast method uses this, so no intent may be handled before onCreate has run.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// in case we're destroyed while still running,
    	// stop the loader unless it is saving
    	if (status != PlaylistStatus.SAVING) 
    	{
	    	if (loader != null && (loader.isPending() || loader.isRunning())) 
	    	{
	    		// The loader is cancelled by setting its state directly.
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// if we're still expanding, tell the expander to stop
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
	   	super.onDestroy();
    }

	/**
	 * Handles one queued intent at a time on the worker thread; an intent whose action is not
	 * LOAD, EXPAND or SAVE, including CANCEL, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent i) 
	{
		Intent broadcastIntent;
		if (i != null)
		{
			String action = i.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = i.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = i.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, PlaylistMaxAgeDefaultMillis);
				// A null or empty filename fails at once with ERROR_LOADING and no file access.
				if (filename == null || "".equals(filename))
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
				else 
				{
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// A null playlist with a cancel flag set is reported as a cancellation;
					// otherwise the reason left in status by loadPlaylist (STALE, NOT_FOUND,
					// ERROR_LOADING) goes out in a not-loaded broadcast.
					if (pl == null || cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled()))
					{
						// we need to get cancelled, or there was an error,
						// so broadcast the error or cancellation
						if (cancelled || (loader != null && loader.isCancelled()) || 
								(expander != null && expander.isCancelled())) {
							status = PlaylistStatus.CANCELLED_LOADING;
							setStatus(status);
							broadcastError(filename, null);
						}
						else {
							// notify that we couldn't load playlist
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else 
					{
						if (pl != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// keep the loaded playlist in the static field
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Expansion works on the static playlist, so it needs an earlier load or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null)
				{
					// Each resource id defaults to 0 when its extra is missing.
					int filesArrayResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean afterExpanding;
					String filename = i.getStringExtra(EXTRA_FILENAME);
					// don't save afterwards when the filename is empty
					if (!"".equals(filename)) 
					{
						afterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					else {
						afterExpanding = false;
					}
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, pl.id);
					}
					else 
					{
						if (pl != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								// The expander copies the current playlist's id, title and
								// metadata, so the expanded playlist keeps them.
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null)
								{
									String[] filesArray = r.getStringArray(filesArrayResId);
									String[] titlesArray = r.getStringArray(titlesArrayResId);
									String[] descriptionsArray = r.getStringArray(descriptionsArrayResId );
									String[] trackTypesArray = r.getStringArray(trackTypesArrayResId);
									expander.description = pl.description;
									expander.location = pl.location;
									expander.creator = pl.creator;
									expander.image = pl.image;
									expandedPlaylist = 
										(expander.expand(filesArray, titlesArray, 
											descriptionsArray, trackTypesArray)).build();
								}
							}
							
						}
					}
					// Checked after expanding as well, since a cancel intent can arrive on the
					// main thread while expand is running.
					if (expander != null && expander.isCancelled())
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, pl.id);
					}
					else 
					{
						if (expandedPlaylist != null)
						{
							// notify that expanded playlist is ready
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// set static playlist variable
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs in this same intent after the EXPANDED broadcast, so a
							// save error comes as a separate later broadcast.
							if (afterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else 
						{
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, pl.id);
						}
					}
				}
				else 
				{
					// pl was null
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// we're saving the CURRENT playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; with no playlist set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(
					currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws, it
	 * sets ERROR_SAVING and broadcasts the filename. A new loader wraps the playlist so onDestroy
	 * sees it, but the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				errorSaving = true;
			}
		}
		else {
			errorSaving = true;
		}
		if (errorSaving) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind running work; the cancel intent is still passed to the superclass.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		if (i != null)
		{
			String action = i.getAction();
			if (Audio305919_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancel the current work
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	
	/**
	 * Keeps the instance field and the persisted value in step; every status change here goes
	 * through this.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status; 
		putStatus(PlaylistManagerStatusKey, status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
			Audio305919_PlaylistManager.this.getSharedPreferences(PlaylistManagerPrefs, 
					MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	
	/**
	 * Shared-preferences file and key under which the status name is stored as a string.
	 */
	private static final String PlaylistManagerPrefs = 
		"com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager";
    private static final String PlaylistManagerStatusKey = "STATUS";
    private static final String ACTION_PREFIX = 
    	"com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.";
    /**
     * Extras use this prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = 
    	"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.";
	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_BROADCAST_ACTION = 
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Default maximum age of a playlist file before it counts as stale.
	 */
	public static final long PlaylistMaxAgeDefaultMillis = 
		DateUtils.DAY_IN_MILLIS;
}
