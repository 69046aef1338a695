/*
 * Runs playlist loading, expanding and saving on a background worker and reports each outcome
 * through in-app local broadcasts. The current playlist lives in a static field that callers read
 * and set directly, and each status change is also written to private SharedPreferences. That lets
 * other components poll progress through readStatus and the is* helpers without binding to the
 * service. CANCEL is intercepted in onStartCommand on the main thread, while LOAD, EXPAND and SAVE
 * run one at a time in onHandleIntent. EXPAND and SAVE work on whatever playlist is already
 * current, so a LOAD or setCurrentPlaylist must come first.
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
import java.util.concurrent.TimeUnit;

public class Audio305939_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with the package; written by
	 * broadcastPlaylist after a load or expand and by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;
	
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The operation in flight, kept in fields so onStartCommand and onDestroy can cancel it from
     * the main thread; savePlaylist also replaces loader with a writing one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Builds the explicit LOAD request for startService; without the max-age extra onHandleIntent
     * would default to one day, while zero turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(Audio305939_PlaylistManager.Actions.ACTION_LOAD, null, context, Audio305939_PlaylistManager.class);
        intent.putExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_FILENAME, filename);
        // Specify max age zero, meaning "accept a file of any age"
        intent.putExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }
    
    /**
     * Returns UNKNOWN when nothing has been saved yet; otherwise the stored name, which only
     * setStatus writes from an enum constant, is turned back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(Audio305939_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
             if (preferences.contains(Audio305939_PlaylistManager.SHARED_PREF_STATUS))
             {
                 result = PlaylistStatus.valueOf(preferences.getString(Audio305939_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
             }
        }

         return (result);
    }
    
    /**
     * Must be the same name in readStatus and saveStatus, or polling callers would see UNKNOWN
     * forever.
     */
    static final String SHARED_PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager";
    static final String SHARED_PREF_STATUS = "STATUS";

    // Constant prefix for intent actions
    static public String getActionPrefix() { return(Actions.PREFIX); }
    
    /**
     * Request actions the service handles, plus the actions receivers must register for on the
     * LocalBroadcastManager.
     */
    static class Actions {
    
        final static String PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.";

         // Request intents for IntentService
         final static String ACTION_LOAD = PREFIX + "action.LOAD";
         final static String ACTION_SAVE = PREFIX + "action.SAVE";
         final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
         final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

         // Local Broadcasts intents for replies
         final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
         final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
         final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
         final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
         final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    }
    
    static class ExtraNames {

        // Extras use a prefix without the "Audio305939." part
        final static String PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.";

        final static String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
        final static String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
        /**
         * Carries status.name() on NOT_LOADED and ERROR broadcasts so receivers can tell why no
         * playlist came back.
         */
        final static String EXTRA_STATUS = PREFIX + "extra.STATUS";
         // For LOAD
         final static String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
         // For EXPAND
         final static String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
         final static String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
         final static String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
         final static String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
         /**
          * Honoured only when the EXPAND intent's filename is not the empty string.
          */
         final static String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    }
    /**
     * Null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return (loadedPlaylist);
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last setStatus even from
     * another component; for example, after a load ends with NOT_FOUND, isLoadingOrExpanding
     * returns false.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
    	return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
	public Audio305939_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio305939_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
    	// Local broadcasts reach only receivers registered in this app's process.
    	broadcastManager = LocalBroadcastManager
    			.getInstance(this);
	}

	@Override
	public void onDestroy()
    {
        // A running save is left alone so the file is not cut off mid-write; any other read or
        // write is marked cancelled, and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because that method runs requests one
			// after another, so a queued CANCEL would only be seen after the current operation had
			// finished.
			if (Audio305939_PlaylistManager.Actions.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel anything currently executing
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					 expander.cancel();
				}
	            stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
		// where CANCEL does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio305939_PlaylistManager.Actions.ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Extract filename and maximum accepted age of the saved playlist
                final String filename = intent.getStringExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
               // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
               // carries no filename extra for null.
               if (filename == null || "".equals(filename))
               {
            	   setStatus(PlaylistStatus.ERROR_LOADING);
            	   broadcastError(filename, (String)null);
               }
               else
               {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If we've been cancelled, report the cancellation instead of a result
                    if (cancelled || ((loader != null && loader.isCancelled())
                    		  || (this.expander != null && this.expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    }
                    else
                    {
                        // Status then tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader reported failure without throwing.
                        if (playlist == null)
                        {
                        	final Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(Audio305939_PlaylistManager.Actions.BROADCAST_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	broadcastIntent.putExtra(ExtraNames.EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(ExtraNames.EXTRA_FILENAME, filename);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                        	// Also stores the playlist as the current one before broadcasting.
                        	broadcastPlaylist(Audio305939_PlaylistManager.Actions.BROADCAST_PLAYLIST_LOADED, playlist, filename);
                        }
                   
                    }
               }
            }
            else if (Audio305939_PlaylistManager.Actions.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Just use whatever is there
                playlist = loadedPlaylist;
                if (playlist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError((String) null, (String) null);
                }
                else 
                {
                	final String playlistId = playlist.id;
                	String filename = null;
                	boolean saveAfterExpanding = false;
		
		            // Resource ids of the string arrays describing the tracks
		            final int filesResId = intent.getIntExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_TRACK_TYPES_RES_ID, 0);
		            
		            filename = intent.getStringExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_FILENAME);
		            // An empty filename disables saving after expanding
		            if (!("".equals(filename)))
		            {
		                saveAfterExpanding = intent.getBooleanExtra(Audio305939_PlaylistManager.ExtraNames.EXTRA_SAVE_AFTER_EXPANDING, false);
		            }
	                if (cancelled)
	                {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError((String) null, playlistId);
	                    playlist = null;
	                }
	                else if (playlist != null)
	                {
	                	// Track details come from string array resources
	                	final Resources res = getResources();
	                	if (res != null)
	                	{
	                       // A new expander for each request, stored in the field so a CANCEL or
	                       // onDestroy can reach it while expand runs.
	                       this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						   if (expander != null)
						   {
							   // The four arrays go to expand in this order: files, titles,
							   // descriptions, track types.
							   final String[] filenames = res.getStringArray(filesResId);
							   final String[] titles = res.getStringArray(titlesResId);
							   final String[] descriptions = res.getStringArray(descriptionsResId);
							   final String[] trackTypesStr = res.getStringArray(trackTypesResId);
							   // Copy various fields of the current playlist into the expanded one
							   expander.title = playlist.title;
							   expander.source = playlist.source;
							   expander.description = playlist.description;
							   expander.version = playlist.version;
							   
						       playlist = expander.expand(filenames, titles, descriptions, trackTypesStr)
						    		   .build();
						   }
	                	}
	                	else
	                	{
	                		playlist = null;
	                	}
	                }
                    // Checked after expand so a cancel that arrives during expansion discards the
                    // result.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                    	playlist = null;
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError((String) null, playlistId);
                    }
                    else if (playlist != null)
                    {

                    	// Status is set before AudioService is told and before the broadcast, so
                    	// receivers reading it see EXPANDED.
                    	setStatus(PlaylistStatus.EXPANDED);
        				
        				AudioService.onPlaylistExpanded(playlist);
        				
        				// Send "broadcast back" of the new playlist contents
        				if (playlist != null) 
        				{
        					// This also makes the expanded playlist the current one, so a later
        					// SAVE writes the expanded version.
        					broadcastPlaylist(Audio305939_PlaylistManager.Actions.BROADCAST_PLAYLIST_EXPANDED, playlist);
        				}
        				
		                // Saving comes after the expanded broadcast, so status then moves from
		                // EXPANDED to SAVED or ERROR_SAVING.
		                if (saveAfterExpanding)
		                {
		                	savePlaylist(playlist, filename);
		                }
                    }
                    else
                    {
                    	playlist = null;
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError((String) null, playlistId);
                    }
                }
            }
            else if (Audio305939_PlaylistManager.Actions.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is current; a null playlist or a null or empty filename ends as
            	// ERROR_SAVING.
            	final Playlist playlist = loadedPlaylist;
            	// Get the filename as we may not find it in the loaded playlist
            	final String filename = intent.getStringExtra((Audio305939_PlaylistManager.ExtraNames.EXTRA_FILENAME));
            	savePlaylist(playlist, filename);
            }
            else if (Audio305939_PlaylistManager.Actions.ACTION_CANCEL.equals(action))
            {
            	// Handled in onStartCommand
            }
        }
    }

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh. For example, with a max age of 86400000 ms and a file saved 172800000 ms ago, the age
	 * exceeds the limit, so status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age and is also stale, while a max age of 0 accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Stored before load starts so a CANCEL arriving meanwhile can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
       	 try {
       		// Taken before the load, so the time spent reading does not count toward the file's
       		// age.
       		final long currentTime = System.currentTimeMillis();
       		loader.load(this, filename);
       		if (!loader.isCancelled() && !loader.hasFailed())
       		{
       			// If maxAgeMillisecs is greater than zero, a saved playlist older than
       			// that (or dated in the future) is treated as stale
       			final long ageMillisecs = currentTime - loader.timestamp;
       			if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
       			{
           			setStatus(PlaylistStatus.STALE);
       			}
       			else
       			{	
       				result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
       				// AudioService is notified before onHandleIntent sends the loaded broadcast.
       				AudioService.onPlaylistLoaded(result);
       			}
       		}
       	 } catch (final FileNotFoundException e)
       	 {
			setStatus(PlaylistStatus.NOT_FOUND);
       	 } catch (final IOException e)
       	 {
       		 e.printStackTrace();
    		 setStatus(PlaylistStatus.ERROR_LOADING);
       	 }
        }
        return (result);
	}

    /**
     * Validates the inputs, writes the playlist through a new loader, then broadcasts either SAVED
     * with the filename or ERROR_SAVING with the filename if one was given.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean success = (playlist != null && filename != null && !"".equals(filename));
    	if (success) {
    		// Set again because after an expand the status is EXPANDED; SAVING makes onDestroy
    		// leave the write running.
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the field, so a CANCEL during the save marks this writer cancelled.
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (this.loader != null)
    		{
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					success = false;
				}
    		}
    	}

    	if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, (String) null);
    	}

    }
    
    /**
     * Keeps the field and the stored copy in step; every state change goes through here.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        saveStatus(Audio305939_PlaylistManager.SHARED_PREF_STATUS, status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(Audio305939_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null)
        	{
                 editor.putString(key, value.name());
                 // commit writes synchronously, so the stored status is updated before the
                 // broadcast that follows is sent; that is acceptable here because it runs on the
                 // worker thread.
                 editor.commit();
        	}
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio305939_PlaylistManager.Actions.BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(ExtraNames.EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The filename is optional: the loaded broadcast passes one, the expanded broadcast passes
     * none.
     */
    private void broadcastPlaylist(final String broadcastAction, final Playlist playlist, final String... filename)
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(broadcastAction);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Side effect callers rely on: whatever is broadcast becomes the current playlist.
    	loadedPlaylist = playlist;
    	if (filename != null && filename.length > 0)
    	{
        	broadcastIntent.putExtra(ExtraNames.EXTRA_FILENAME, filename[0]);
    	}
    	broadcastIntent.putExtra(ExtraNames.EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(broadcastIntent);
    	
    }
    
    /**
     * Status is always attached, so receivers can tell ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart; filename and id are added only
     * when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio305939_PlaylistManager.Actions.BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(ExtraNames.EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra(ExtraNames.EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(ExtraNames.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
}
