/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast carrying
 * the filename, playlist ID or current status. Each step's PlaylistStatus is kept in the status
 * field and written to shared preferences, so the static readStatus queries can report progress
 * from any ContextWrapper without a reference to the service. A loaded or expanded playlist is
 * held in the static loadedPlaylist, which the expand and save actions read, so a load or
 * setLoadedPlaylist call has to come first. A cancel intent is acted on in onStartCommand, before
 * it is queued, and marks the current loader and expander, which the worker thread checks once
 * loading or expanding returns.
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
 * Manages the saving, loading, and expanding of playlists.
 */
public class Audio305929_PlaylistManager extends IntentService {

    /**
     * Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and the broadcast actions below are built on it too, so changing it changes
     * every action a sender or receiver must match.
     */
    static final String ACTION_BASE = "com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.";
	
    /**
     * For a load this is the file to read; for a save, and for an expand with
     * EXTRA_SAVE_AFTER_EXPANDING set, it is the file written.
     */
    static final String EXTRA_FILENAME= "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or a negative value turns the age check in loadPlaylist off, and an
     * intent without it gets the 24-hour default in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * These four hold string-array resource IDs that the expand action passes straight to
     * Resources.getStringArray, so all four must be supplied with an expand intent.
     */
    static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS, plus the filename and playlist ID when the failing step knows them.
     */
    static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
    
	// Classes used to load, save and expand playlists.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both this and loader are volatile because onStartCommand and onDestroy read them on the main
     * thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // A local broadcaster
    private LocalBroadcastManager broadcaster;

    /**
     * The broadcasts read this field to fill EXTRA_STATUS, so setStatus has to be called before
     * each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Static, so it outlives a single service instance; it is set by a successful load, by
	 * setLoadedPlaylist and by broadcastPlaylistExpanded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/*
	 * Constructors
	 */
	
	public Audio305929_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio305929_PlaylistManager");
	}

	/**
	 * Build an intent to load.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	// The component is set explicitly, so the intent reaches only this service.
    	final Intent i = new Intent(ACTION_BASE + "action.LOAD", null, context, Audio305929_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 makes loadPlaylist accept a stored playlist however old it is.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }

    /*
     * Static methods
     */
    
	/*
	 * Queries
	 */
    
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN is returned when no status has been stored; storeStatus writes the value as a
		// PlaylistStatus name, which valueOf maps back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preference file name must match the one in storeStatus, or these queries would not
		// see the service's writes.
		final SharedPreferences p = c.getSharedPreferences("com.sampleapps.kumpulanlagureligiramadhan.Audio305929.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * The answer comes from the persisted value, so it reflects the last status written, even once
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);		
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
	    return ACTION_BASE;
    }
	
	/**
	 * Lets other code supply the playlist that later expand and save intents act on.
	 */
	static void setLoadedPlaylist(Playlist l) {
		loadedPlaylist = l; 
	}

	/*
	 * Event handlers
	 */

	private volatile boolean cancelled;

    @Override
    public void onCreate() {
        // Created here so it exists before any request is handled, since every path in
        // onHandleIntent can broadcast.
        super.onCreate();
        // Get the local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a save already under way is left to
     * finish; the expander is cancelled only while it is running or waiting.
     */
    @Override
    public void onDestroy() {
    	// Stop any unfinished work
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isLoading() || loader.isSaving()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isWaiting()) {
                expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
        
	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_BASE + "action.LOAD").equals(action)) {
            	// LOADING is stored before the filename is checked, so a bad request moves from
            	// LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default = 24 hours
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename);
            		return;
            	}
            	
                final Playlist l = this.loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel marks discards the result even when l is not null, and
                // CANCELLED_LOADING replaces whatever loadPlaylist stored. For example, a cancel
                // during loader.load leaves ERROR_LOADING and a null playlist, which this branch
                // turns into CANCELLED_LOADING with an error broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                	// A null l here means loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING, and
                	// the not-loaded broadcast carries that status so receivers can tell a stale
                	// file from a missing one.
                	if (l != null) {
                        // Broadcast the fact that a new playlist has been loaded    
                        setLoadedPlaylist(l);
                        broadcastPlaylistLoaded(filename, l.id);
                	}
                	else {
                        // Broadcast the fact that the playlist hasn't been loaded
                        broadcastPlaylistNotLoaded(filename);                    		
                	}
                }
                else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename);
                }

            	return;
            }
            else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
            	// Expanding works on the playlist already loaded; with none, the outer else stores
            	// ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist p = getLoadedPlaylist();
            	if (p != null) {
            		// The ID is captured first so every later error broadcast in this branch can
            		// still name the playlist.
            		final String londonId = p.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A missing filename with the flag set still gives true here, since
                	// "".equals(null) is false; savePlaylist then rejects the null filename with
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
                    Playlist expandedPlaylist = null;

                    // cancelled is true when a cancel arrived before this intent was handled; it
                    // is only ever set to true.
                    if (cancelled) {
                	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError((String) null, p.id);  // pass the playlist ID along with the error
                	}
                	else if (p != null) {
                		final Resources r = this.getResources();
                		if (r != null) {
                    		// The new expander goes into the field so a cancel arriving during
                    		// expand can reach it; it takes its folder, extension, base URL and
                    		// artwork file from the loaded playlist.
                    		expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                            	expander.folder = p.folder;
                            	expander.fileExtension = p.fileExtension;
                            	expander.baseUrl = p.baseUrl;
                            	expander.artworkFile = p.artworkFile;

                            	final String[] files = r.getStringArray(filesResId);
                            	final String[] titles = r.getStringArray(titlesResId);
                            	final String[] descriptions = r.getStringArray(descriptionsResId);
                            	final String[] trackTypes = r.getStringArray(trackTypesResId);
                            	
                                // The four arrays are handed to expand, and its result is built
                                // into a new Playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
                            }
                		}
                	}
                	
                    // Cancellation is checked before the result, so a cancel wins even when expand
                    // produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError((String) null, londonId);
                    }
                    else if (expandedPlaylist != null) {
                    	// Order here is: EXPANDED stored, AudioService told, broadcast sent (which
                    	// also replaces loadedPlaylist), then the optional save, which moves the
                    	// status on to SAVING and then SAVED or ERROR_SAVING.
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                    
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	    broadcastError((String) null, londonId);
                    }
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    broadcastError((String) null, (String) null);
            	}
            	
            	return;
            }
            else if ((ACTION_BASE + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist p = getLoadedPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
                // savePlaylist itself handles a null playlist or filename by storing ERROR_SAVING
                // and broadcasting an error.
                savePlaylist(p, filename);
            	
            	return;
            }
            else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                // Nothing to do here
            	return;
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent is delivered, so a cancel marks the
		// request in progress at once instead of waiting its turn in the queue.
		if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_BASE + "action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
		}
		// Every intent is still passed to super and queued, including a cancel, which
		// onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

    /*
     * Private methods
     */
    
    /**
     * Loads a playlist from the given file; returns null if it could not be
     * read or, when maxAgeMilliSeconds is positive, if it is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;

        // A new loader is made for each call and kept in the field so a cancel or onDestroy can
        // mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) { 
        	try {
	            // The time is taken before the file is read, so the time spent reading does not
	            // add to the measured age.
	            final long now = System.currentTimeMillis();
	            loader.load(this, filename);
	        	// A cancelled or failed open returns null with ERROR_LOADING; onHandleIntent then
	        	// replaces it with CANCELLED_LOADING after a cancel.
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		// Return a null playlist
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	else {
	                // For example, with a timestamp one hour old and the 24-hour default, age is
	                // 3,600,000 ms, within 86,400,000, so the playlist is FRESH. A timestamp later
	                // than now gives a negative age, which is STALE unless the limit is zero or
	                // below.
	                final long age = now - loader.timestamp;
	                	
	                if (maxAgeMilliSeconds <= 0 || (age >= 0 && age <= maxAgeMilliSeconds)) {
	                	playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
		            	// AudioService hears of the playlist before onHandleIntent sends its
		            	// broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	                }
	                else {
	                	// Return null to indicate a stale playlist
	                	setStatus(PlaylistStatus.STALE);
	                }
	        	}		            	
        	}
        	catch (FileNotFoundException ex) {
            	// This catch must stay ahead of the IOException one, since FileNotFoundException
            	// is a subclass and would otherwise be reported as ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException ex) {
        		ex.printStackTrace();
        		
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }

    /**
     * Saves a playlist.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Null or empty input stores ERROR_SAVING and broadcasts an error without touching the
        // file system.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        }
        else {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader field now wraps the playlist being saved, and onDestroy leaves it alone
        	// while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(p);
	        if (loader != null) {
	        	try {
		        	loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(filename);
	        	}
	        	catch (IOException ex) {
	        		ex.printStackTrace();
	        		
		        	setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename);
	        	}
	        }
        }
    }

    /**
     * The field and the stored preference are updated together, so the broadcasts and readStatus
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;        
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(String tag, PlaylistStatus status) {
        final SharedPreferences p = getSharedPreferences("com.sampleapps.kumpulanlagureligiramadhan.Audio305929.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
        	final SharedPreferences.Editor edit = p.edit();
        	if (edit != null) {
        		edit.putString(tag, status.name());
        	    // commit writes synchronously, so a readStatus call made after setStatus returns
        	    // sees the new value.
        	    edit.commit();
        	}
        }    	
    }

    ///////
    // Broadcasters
    ///////

    private void broadcastError(String filename) {
        // Sends the error without a playlist ID.
        broadcastError(filename, (String) null);
    }

    /**
     * Broadcasts an error to listeners.
     */
    private void broadcastError(String filename, String londonId) {

        // Broadcast an intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Takes the status current when it is sent, so the caller's setStatus decides what
    	// receivers see.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (londonId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, londonId);
    	}
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the fact that the playlist has been saved to listeners.
     */
    private void broadcastPlaylistSaved(String filename) {

        // Broadcast an intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the fact that the playlist has been loaded to listeners.
     */
    private void broadcastPlaylistLoaded(String filename, String londonId) {

        // Broadcast an intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, londonId);
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the fact that the playlist has not been loaded to listeners.
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        // Broadcast an intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the fact that the playlist has been expanded to listeners.
     */
    private void broadcastPlaylistExpanded(Playlist p) {

        // Broadcast an intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one here, so later save and expand intents act
        // on the expanded version.
        loadedPlaylist = p;
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	
    	broadcaster.sendBroadcast(broadcastIntent);
    }

}
