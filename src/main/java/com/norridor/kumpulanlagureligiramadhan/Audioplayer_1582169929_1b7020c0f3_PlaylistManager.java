/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age. An EXPAND intent builds a new playlist from the current one plus four
 * string-array resources, and may save it. A SAVE intent writes the current playlist to a file.
 * Each outcome goes out as a local broadcast, and every status change is written to
 * SharedPreferences so the static status queries can read it. The static currentPlaylist links the
 * steps: a successful load or expand sets it, and expand and save read it, so LOAD (or
 * setCurrentPlaylist) must come first.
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
 * Loader/manager for audio playlists 
 * Asynchronously loads and expands audio playlists
 */
public class Audioplayer_1582169929_1b7020c0f3_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead, because a queued intent would only run after the current one finishes.
	 */
	public static final String ACTION_LOAD = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back; ERROR and NOT_LOADED carry EXTRA_STATUS with the
	 * PlaylistStatus name that explains the outcome.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.broadcast.ERROR";
		
	/**
	 * Intent and broadcast extra keys; the four RES_ID extras name string-array resources and are
	 * read only by ACTION_EXPAND.
	 */
	public static final String EXTRA_FILENAME = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences key under which the status name is stored.
     */
    private static final String STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance: set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * the static queries read the persisted copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread;
	 * savePlaylist replaces the loader with a new one that wraps the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once ACTION_CANCEL sets it, the code never resets it, so every later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Created in onCreate; every broadcast method relies on it, and the broadcasts reach only
	 * receivers registered in this process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1582169929_1b7020c0f3_PlaylistManager() {
		super("Audioplayer_1582169929_1b7020c0f3_PlaylistManager");		
	}
	
	/**
	 * Creates an Intent to load a given playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582169929_1b7020c0f3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets 86,400,000 ms (24 hours) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null when the file is missing, unreadable or stale, and also when the loader is done
     * or failed after prepare. A failed loader sets ERROR_LOADING; a done one leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist pl = null;
    	// Kept in the field so onStartCommand or onDestroy can mark this load cancelled while
    	// load() runs.
    	loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
    	    try {
    		    // Taken before load(), so the age is measured from the moment loading began.
    		    long currentTime = System.currentTimeMillis();
        	    loader.load(this, filename);
        	    if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAt = loader.timestamp;
                    long age = currentTime-loadedAt;
        	    	// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
        	    	// before currentTime, age is 90,000,000, which is too old, so the status is
        	    	// STALE and the result is null. A stamp later than currentTime gives a
        	    	// negative age and is also STALE, and maxAgeMillis 0 skips the check.
        	    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    	                setStatus(PlaylistStatus.STALE);
        	    	} else {
                        pl = loader.getPlaylist(this);
        	    	    setStatus(PlaylistStatus.FRESH);
        	    	    // AudioService is told here, before the caller checks for cancellation.
        	    	    AudioService.onPlaylistLoaded(pl);
        	    	}
        	    } else if (loader.hasFailed()) {
        	        setStatus(PlaylistStatus.ERROR_LOADING);
        	    }
    	    } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
    	    }
        }
        return pl;
    }
        
    /**
     * Reads the status that storeStatus persisted, not the instance field, so it works from any
     * context even when no service instance exists. The stored text must be a PlaylistStatus
     * constant name, as Enum.valueOf requires, and a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences file name is the prefix without its trailing dot, the same name that
    	// storeStatus writes to.
    	SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), 0);
    	if (preferences!=null) {
    		if (preferences.contains(STATUS)) {
    			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    public static String getPrefix() {
    	return "com.sampledev.kumpulanlagureligiramadhan.Audioplayer_1582169929_1b7020c0f3.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the source for ACTION_EXPAND or ACTION_SAVE without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast;
     * otherwise the status goes to SAVING, then to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
   	        broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field means onDestroy sees this save loader, but it leaves the
        	// loader alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
        	    try {
            		loader.save(this, filename);
            	    setStatus(PlaylistStatus.SAVED);
            	    broadcastSaved(filename);
       	    	} catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
           	        broadcastError(filename, null);
		        }	
            }
        }
    }
    
    /**
     * Every status change goes through here, so the in-memory value and the persisted one stay
     * equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	storeStatus(STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_PLAYLIST_SAVED);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(answer);
    }

    private void storeStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), 0);
    	if (preferences!=null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor!=null) {
        		editor.putString(key, status.name());
        		// commit writes to disk before returning, unlike apply.
        		editor.commit();
        	}
    	}
    }

	/**
	 * The current status name is always included, so receivers can tell which stage failed or was
	 * cancelled; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
 	        answer.putExtra(EXTRA_FILENAME, filename);
        }
        if (id!=null) {
 	        answer.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(answer);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1582169929_1b7020c0f3_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1582169929_1b7020c0f3_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when it is running or stopping, and not while the
		// status is SAVING.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isStopping())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// A missing or empty filename fails at once with ERROR_LOADING, without creating a
            	// loader.
            	if (filename==null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	    broadcastError(filename, null);
            	} else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation takes precedence over the result: even a playlist that loaded
                	// and was passed to AudioService is reported as CANCELLED_LOADING and is not
                	// made current. The expander check also catches a cancelled expander left over
                	// from an earlier expansion in this instance.
                	if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
                        if (playlist != null) {
                            Intent answer = new Intent();
                            answer.setAction(BROADCAST_PLAYLIST_LOADED);
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current only here, so a following EXPAND or
                            // SAVE works on it.
                            currentPlaylist = playlist;
                            answer.putExtra(EXTRA_FILENAME, filename);
                            answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(answer);
                        }
                    } else {
                		Intent answer = new Intent();
                        answer.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        answer.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader was done.
                        answer.putExtra(EXTRA_STATUS, status.name());
                        answer.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(answer);
                	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is taken once, so the whole expansion uses one playlist even if
            	// currentPlaylist changes.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		String playlistId = sourcePlaylist.id;
            		// Missing resource extras read as 0, so callers must pass all four array ids
            		// for getStringArray to resolve them.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns saving off, but a null one does not: the boolean
            		// extra is then read, and if it is true savePlaylist ends in ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;
                	Playlist playlist = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                	} else if (sourcePlaylist!=null) {
                        Resources resources = getResources();
                        if (resources!=null) {
                    		// The expanded playlist keeps the source id and name; the lines below
                    		// copy the description, image URL, author and website.
                    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    		if (expander!=null) {
                        		String[] files = resources.getStringArray(filesResId);
                        		String[] titles = resources.getStringArray(titlesResId);                    		
                        		String[] descriptions = resources.getStringArray(descriptionsResId);
                        		String[] trackTypes = resources.getStringArray(trackTypesResId);
                        		Playlist.PlaylistExpander currentExpander = expander;
                        		currentExpander.description = sourcePlaylist.description;
                        		currentExpander.imageUrl = sourcePlaylist.imageUrl;
                        		currentExpander.author = sourcePlaylist.author;
                        		currentExpander.website = sourcePlaylist.website;
                        		playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                        }
                	}
            		// Checked after expand returns, because onStartCommand may cancel the expander
            		// while expand runs; the error carries the source playlist id.
            		if (expander!=null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
                    } else if (playlist != null) {
            	        setStatus(PlaylistStatus.EXPANDED);
            	        // AudioService receives the expanded playlist, not the source one.
            	        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent answer = new Intent();
                            answer.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later EXPAND starts from this
                            // expanded playlist and a later SAVE writes it.
                            currentPlaylist = playlist;
                            answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(answer);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
            	    } else {
    	                // Reached when getResources returned null or the expander built null.
    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
       	                broadcastError(null, playlistId);
            	    }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
            	// the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }            
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread before the intent is queued, so a LOAD or EXPAND
            // running on the worker thread sees the flags; the CANCEL intent still reaches
            // onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
        	    cancelled = true;
            	if (loader!=null) {
            	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander!=null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
