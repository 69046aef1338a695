/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist through a
 * PlaylistLoader and rejects copies that are too old, EXPAND builds a larger playlist from the
 * current one plus four string-array resources and can save it afterwards, and SAVE writes the
 * current playlist to a file. Each outcome is reported as a local broadcast, and the resulting
 * playlist is kept in a static field that the accessors at the end share with other classes. Every
 * step records its progress through setStatus in a volatile field and in SharedPreferences, so the
 * static status queries can read it from another context. CANCEL is caught in onStartCommand on
 * the main thread and sets flags that the running work and the later result checks observe.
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

public class Audio305937_PlaylistManager extends IntentService
{	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with this process's manager
	 * get these actions.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_ERROR = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.ERROR";
	
	/**
	 * LOAD, SAVE and EXPAND are handled in onHandleIntent, and CANCEL in onStartCommand.
	 */
	public static final String LOAD = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.LOAD";
	public static final String SAVE = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.SAVE";
	public static final String EXPAND = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.EXPAND";
	public static final String CANCEL = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.CANCEL";
	
	/**
	 * EXTRA_STATUS carries a PlaylistStatus constant's name(), not the enum itself.
	 */
	public static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The preferences file holds only the last status, under PREF_STATUS.
	 */
	public static final String PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager"; 
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because these are assigned on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader playlistLoader;
	private volatile com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE work only on what an earlier
	 * LOAD or setCurrentPlaylist stored here.
	 */
	private static Playlist currentPlaylist;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by CANCEL. LOAD reads it after loading and EXPAND reads it before
	 * building, while SAVE never checks it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio305937_PlaylistManager()
	{
		super(Audio305937_PlaylistManager.class.getSimpleName());		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast; the framework calls onCreate before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, but a loader being used for a save is
		// left alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
					
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
        	final String action = intent.getAction();
            
        	if (LOAD.equals(action))
			{
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// default maximum age: one day
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation wins even if a playlist came back, because CANCEL can arrive
					// while the loader is still running.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// The playlist is stored before the broadcast so that receivers
							// calling getCurrentPlaylist already see it.
							Audio305937_PlaylistManager.setCurrentPlaylist(playlist);
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// If nothing was loaded and nothing was cancelled, the status is whatever
						// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
						// the loader reported a failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
		        }
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist basePlaylist = Audio305937_PlaylistManager.getCurrentPlaylist();
		    	if (basePlaylist != null)
		    	{
			    	String baseId = basePlaylist.id;
			    	
		    		// A missing extra gives id 0. getStringArray throws
		    		// Resources.NotFoundException for an id that does not exist, so callers must
		    		// supply all four arrays.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		
		    		boolean saveAfterExpanding = false;
		    		// A null filename also passes this test; savePlaylist then reports
		    		// ERROR_SAVING for it.
		    		if (!"".equals(filename))
		    			saveAfterExpanding =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		if (cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, basePlaylist.id);
			    		return;
		    		}
		    		else if (basePlaylist != null)
					{
				    	Resources resources = getResources();
						if (resources != null)
						{
							// The expander goes into the field before expand runs, so a CANCEL
							// arriving during expansion can reach it.
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.title);
							if (expander != null)
							{
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes its metadata from the base playlist;
								// only the track arrays are new.
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;										
								playlist = expander
									.expand(urls, titles, descriptions, trackTypes)
									.build();			
							}
						}
					}
					
					// Cancellation during expansion is checked first, so a partly built playlist
					// is never published.
					if (expander != null
						&& (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, baseId);
					}
					else if (playlist != null)
		    		{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before it replaces the base one
						// it as current.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio305937_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
		    			// The save runs after the EXPANDED broadcast and sends its own SAVED or
		    			// error broadcast.
		    			if (saveAfterExpanding)
		    				savePlaylist(playlist, filename);
		    		}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, baseId);
					}
				}
				else
				{
					// There was no current playlist to expand, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is current, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio305937_PlaylistManager.getCurrentPlaylist();
	    				    				
				savePlaylist(playlist, filename);
			}			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
		{
        	final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, which lets
            // CANCEL interrupt work already running in onHandleIntent.
            if (CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
				
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);		
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING. So does an
		// IOException thrown by save.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the loader in the field means onDestroy sees it, but skips it while the
			// status is SAVING.
			playlistLoader = new com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader(playlist);			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with now = 100000 and a timestamp of 10000, the age is 90000, which
					// is within 86400000, so the playlist is fresh. A negative age (a timestamp in
					// the future) also counts as stale.
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						//out of date
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The playlist is built only after the age check passes, and AudioService
					// hears about it before LOAD broadcasts it.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The preference copy is what readStatus and the isLoading, isExpanding and isSaving
		// queries read.
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the call tells receivers which operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences
			= getSharedPreferences(PREFS_NAME, 0);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously, so a readStatus that follows sees the new value.
			    editor.commit();
	    	}
	    }
	}
	
	/**
	 * The action and broadcast constants start with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix()
	{
	    return "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.";
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences sharedPreferences
		 	= context.getSharedPreferences(PREFS_NAME, 0);
		
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    if (sharedPreferences != null
	    	&& sharedPreferences.contains(PREF_STATUS)) {
	    	// valueOf needs an exact constant name; setStatus only ever stores name() values.
	    	status = PlaylistStatus.valueOf(
				sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
    	Intent intent = new Intent(LOAD, null, context, Audio305937_PlaylistManager.class);
       	intent.putExtra(EXTRA_FILENAME, filename);
       	// A max age of 0 turns off the staleness check in loadPlaylist.
       	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
       	return intent;
	}

    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading too.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as saving here.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
