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
 * 		You can send the following action intents to the service to
 * 		instruct it to do things for you:
 * 		<ul>
 * 			<li>LOAD - load the playlist from the given file into
 * 				the current playlist</li>
 * 			<li>EXPAND - expand each placeholder in the current
 * 				playlist</li>
 * 			<li>SAVE - save the current playlist to the given
 * 				file</li>
 * 			<li>CANCEL - cancel whatever is in progress</li>
 * 		</ul>
 * 		The requested operation is executed on an alternate thread.
 * 		
 * 		The service also broadcasts certain messages when particular
 * 		statuses have been achieved, and the receiving object can then
 * 		use these to start or queue up subsequent actions. The
 * 		currently defined broadcast messages are:
 * 		<ul>
 * 			<li>PLAYLIST_LOADED - load complete with filename and 
 * 				playlist ID</li>
 * 			<li>PLAYLIST_NOT_LOADED - load failed with filename and
 * 				current status</li>
 * 			<li>PLAYLIST_EXPANDED - expansion complete with playlist
 * 				ID</li>
 * 			<li>PLAYLIST_SAVED - save complete with filename
 * 				saved</li>
 * 			<li>ERROR - an operation failed or was cancelled, with
 * 				current status</li>
 * 		</ul>
 * 		A full reference to the playlist is not part of the message
 * 		content. A receiving object can compare the ID of
 * 		<i>getCurrentPlaylist()</i> with the broadcast ID
 * 		to see if the playlist and the one being broadcast are indeed
 * 		the same.
 */
public class Audio305946_PlaylistManager extends IntentService {
	
	/**
	 * Actions, broadcasts and the preferences file share this prefix, but the EXTRA_ keys use a
	 * different namespace, so receivers must use these constants rather than rebuild the strings.
	 */
	private static final String _actionPrefix = "com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.";
	
	public static final String ACTION_LOAD = _actionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND = _actionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE = _actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = _actionPrefix + "action.CANCEL";
		
	public static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = _actionPrefix
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = _actionPrefix
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = _actionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	
	// The playlist manager will broadcast an error message if an error
	// condition occurs.
	public static final String BROADCAST_ERROR 
			= _actionPrefix	+ "broadcast.ERROR";

	// The current playlist being maintained in memory
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Keep
	// track of where we are
	
	private LocalBroadcastManager broadcaster; // For broadcasting events
													// outside of this
													// service
	
	// The playlist loader and expander can be cancelled via a CANCEL action
	private volatile boolean cancelled;
	/**
	 * onStartCommand cancels these from the main thread while onHandleIntent is using them on the
	 * worker thread, so both are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Create a PlaylistManager
	 */
	public Audio305946_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Audio305946_PlaylistManager");
	}
	
	/**
	 * Build the intent needed to instruct the service to load
	 * the given file into a playlist.
	 * @param filename the name of the file to load.
	 * @return the created intent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent ret = new Intent(Audio305946_PlaylistManager.ACTION_LOAD, null, ctx,
				Audio305946_PlaylistManager.class);
		ret.putExtra(Audio305946_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 forces the load in loadPlaylist, because the staleness test only applies
		// when maxAge is above zero.
		ret.putExtra(Audio305946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return ret;
	}
		
	/**
	 * Load the most recent playlist, if it was created within the
	 * given max age. If it exists but is too old, then the status
	 * is set to STALE and null is returned. A max age of 0 or less
	 * forces the load and sets the status to FRESH.
	 * If there is a problem loading the file, the null 
	 * reference will be returned and the status set to ERROR_LOADING.
	 * An exception to the aforementioned statement is if the file
	 * was not found, in which case the status will be NOT_FOUND.
	 * Because this is meant to only be called from this class
	 * itself, the method is private.
	 * @param filename the name of the file to load from.
	 * @param maxAge the maximum age of the file in milliseconds since
	 * it has been created.
	 * @return the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		PlaylistStatus statusToSet;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is now minus loader.createdTime; for example, now 10,000 and created 4,000
				// gives 6,000 ms, which is STALE under a 5,000 ms max age.
				long created = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the recorded creation time is in the future; with a
					// positive max age that also counts as STALE.
					created -= loader.timestamp;
					if (maxAge > 0
							&& (created < 0 || created > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);
						
						// The audio service gets the playlist here; the manager's current playlist
						// is only set afterwards by the caller, and only if the load was not
						// cancelled.
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist over to the
						// audio service.
						AudioService.onPlaylistLoaded(ret);						
					}
				} 
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one or NOT_FOUND is never reported.
				statusToSet = PlaylistStatus.NOT_FOUND;
				setStatus(statusToSet);
			} catch (IOException e) {
				// Print the trace
				e.printStackTrace();
				
				statusToSet = PlaylistStatus.ERROR_LOADING;
				setStatus(statusToSet);
			}
		}

		// Return the playlist
		return ret;
	}
	
	/**
	 * Retrieve information held in the preferences for us containing
	 * the current PlaylistManager status, or UNKNOWN if it doesn't exist.
	 * @param var the ContextWrapper from which the
	 * shared preferences var will be obtained.
	 */
	static PlaylistStatus readStatus(ContextWrapper var) {
		// Status lives in SharedPreferences so these static checks work from any component without
		// a service instance; the file name must match the one in saveStatus.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// Get the shared preferences
		SharedPreferences sp = var.getSharedPreferences(
				"com.sampledev.kumpulanlagureligiramadhan.Audio305946.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws if the stored string no longer names a PlaylistStatus constant, so
		// renaming a constant breaks reading a status saved earlier.
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		
		// Return what was found
		return ret;
	}
	
	// Flag whether playlist is expanding
	static boolean isExpanding(ContextWrapper val) {
		return Audio305946_PlaylistManager.readStatus(val)
				== PlaylistStatus.EXPANDING;
	}	
	
	public static String getActionPrefix() {
		return _actionPrefix;
	}
	
	// Mutator for currentPlaylist - should normally only be called
	// from this class.
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance for as long as the process does.
		Audio305946_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to the given file, so it can be reloaded
	 * later. A PLAYLIST_SAVED broadcast is sent if the playlist 
	 * was successfully saved, or an ERROR broadcast otherwise. 
	 * The method should be called from a thread other 
	 * than the main user interface one, as disk I/O is involved.
	 * @param value the current playlist.
	 * @param filename the name of the file to which the
	 * current playlist contents should be written out 
	 * to.
	 */
	private void savePlaylist(Playlist value, String filename) {		
		// A null or empty filename gives ERROR_SAVING and an ERROR broadcast; the expand path can
		// pass a null filename here, because its empty check only rejects "".
		if (value == null || filename == null || "".equals(filename)) {
			// Save error
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the message explaining the error
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Create a playlist loader to handle the save operation
			loader = new Playlist.PlaylistLoader(value);
			if (loader != null) {
				try {
					// Save it out to the given filename
					loader.save(this, filename);
					
					// If we get here, we're good
					setStatus(PlaylistStatus.SAVED);
					
					// Fire off the broadcast message indicating the
					// playlist saved, along with the filename the file
					// saved to
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					// Print trace
					e.printStackTrace();

					// Save error
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					// Broadcast the message explaining the error
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Mutator for status
	private void setStatus(PlaylistStatus val) {
		// Set internal status
		status = val;
		
		// Save status
		saveStatus("STATUS", val);
	}	
	
	// Broadcast the message that a playlist has been saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio305946_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(intent);
	}	
	
	// Save the given status object to the given preferences key
	// associated with us
	// centrally so a calling object could call us to query what status we
	// are currently in.
	private void saveStatus(String key, PlaylistStatus st) {
		// Get the shared preferences
		SharedPreferences sp = getSharedPreferences(
				"com.sampledev.kumpulanlagureligiramadhan.Audio305946.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			// Get an editor for it
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				// Change it to indicate the current state
				ed.putString(key, st.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows; this runs on the worker thread.
				ed.commit();
			}
		}
	}	
	
	// Broadcast the message that an error has occurred
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS is taken from the current status, so callers must call setStatus before
		// broadcastError.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio305946_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(Audio305946_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio305946_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	// Accessor for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Flag whether playlist is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper val) {
		PlaylistStatus st = Audio305946_PlaylistManager.readStatus(val);
		return st == PlaylistStatus.LOADING
				|| st == PlaylistStatus.EXPANDING;
	}

	// Flag whether playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper val) {
		PlaylistStatus st = Audio305946_PlaylistManager.readStatus(val);
		return st == PlaylistStatus.SAVING
				|| st == PlaylistStatus.EXPANDING;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Grab the local broadcast manager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Don't allow force-cancellation of the loader while we're saving
		if (status != PlaylistStatus.SAVING) {
			// Only the loader is spared during SAVING; the expander below is cancelled whatever
			// the status.
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Get the pertinent information
			
			if (Audio305946_PlaylistManager.ACTION_LOAD.equals(action)) {
				String filename;
				// If the extra is absent the default is 24 * 3600 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent always sends 0 instead.
				long loadMaxAge;
				
				// Update status to let everyone else know we are loading
				// from a file
				this.setStatus(PlaylistStatus.LOADING);
										
				// Get the filename
				filename = 
						intent.getStringExtra(Audio305946_PlaylistManager.EXTRA_FILENAME);
				
				// Now check the maximum age
				loadMaxAge = intent.getLongExtra(
						Audio305946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						24 * 3600 * 1000);
				if (filename == null || "".equals(filename) ) {
					// Badness
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast it
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist;
					
					// Load playlist from file
					newPlaylist = loadPlaylist(filename, loadMaxAge);
					// Any of the three flags counts as cancelled; expander holds whatever instance
					// the last EXPAND in this service left.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							// Broadcast it
							if (newPlaylist != null) {
								Intent mgrIntent = new Intent();
								mgrIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								mgrIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set the current playlist to our playlist
								Audio305946_PlaylistManager
										.setCurrentPlaylist(newPlaylist);
								
								// Broadcast the
								// filename loaded
								// from and the ID
								// of the playlist
								// that was
								// loaded
								mgrIntent
										.putExtra(
												Audio305946_PlaylistManager.EXTRA_FILENAME,
												filename);
								mgrIntent
										.putExtra(
												Audio305946_PlaylistManager.EXTRA_PLAYLIST_ID,
												newPlaylist.id);
								
								// The current playlist is replaced before the broadcast, so a
								// receiver comparing getCurrentPlaylist().id with
								// EXTRA_PLAYLIST_ID sees a match.
								broadcaster.sendBroadcast(mgrIntent);
							}
						} else {
							// Broadcast the FAILED load and return
							// the file we tried to load from but
							// were unable to
							Intent mgrIntent = new Intent();
							// This literal must equal _actionPrefix plus
							// "broadcast.PLAYLIST_NOT_LOADED"; there is no constant for it.
							mgrIntent.setAction(
									"com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
							// loader failed or was cancelled without throwing.
							mgrIntent.putExtra(
									Audio305946_PlaylistManager.EXTRA_STATUS,
									status.name());
							mgrIntent.putExtra(
									Audio305946_PlaylistManager.EXTRA_FILENAME,
									filename);
							broadcaster.sendBroadcast(mgrIntent);
						}
					} else {
						// The cancelled flag is never cleared inside an instance; stopSelf in
						// onStartCommand ends the instance, so a later start begins uncancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
				}
			} else if (Audio305946_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;
				
				// Update status to let everyone else know we are expanding
				setStatus(PlaylistStatus.EXPANDING);
				
				// We'll use this to hold the current working
				// playlist
				Playlist workingPlaylist = Audio305946_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					String playlistId = workingPlaylist.id;
					
					// Retrieve the various pertinent playlist
					// resource IDs. Note that the titles and
					// descriptions are also needed to do the necessary
					// updates to any of the corresponding tracks.
					int filesResId = intent.getIntExtra(
							Audio305946_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio305946_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(
									Audio305946_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							Audio305946_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);
					
					// The file to save to
					String filename = intent
							.getStringExtra(Audio305946_PlaylistManager.EXTRA_FILENAME);
					
					// Should we save
					boolean saveAfterExpand = intent.getBooleanExtra(
							Audio305946_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);
					
					// Should we save?
					saveAfterExpand = (!"".equals(filename)
							&& saveAfterExpand);
					
					// Check for cancellation first.
					if (cancelled) {
						// The cancelled flag is checked before an expander is built, so nothing is
						// expanded after a CANCEL.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Send the message
						broadcastError(null, workingPlaylist.id);
					} else if (workingPlaylist != null) {
						// Get the resources used to hold the files,
						// titles, and descriptions, and track types for
						// this
						Resources res = getResources();
						if (res != null) {
							// Instantiate the playlist expander
							expander = new Playlist.PlaylistExpander(
									workingPlaylist.id,
									workingPlaylist.name);
							if (expander != null) {
								// Retrieve the filenames,
								// titles, and descriptions
								// referenced by the given IDs
								String[] expanderFiles = res
										.getStringArray(filesResId);
								String[] expanderTitles = res
										.getStringArray(titlesResId);
								String[] expanderDescs = res
										.getStringArray(descriptionsResId);
								String[] expanderTrackTypes = res
										.getStringArray(trackTypesResId);
								
								// Update fields from the existing
								// playlist
								expander.albumArtPath = workingPlaylist
										.albumArtPath;
								expander.description = workingPlaylist
										.description;
								expander.fullName = workingPlaylist
										.fullName;
								expander.looping = workingPlaylist
										.looping;
								
								// Now do the expansion
								newPlaylist = expander.expand(
										expanderFiles,
										expanderTitles, expanderDescs,
										expanderTrackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over any playlist the expander returned.
					if (expander != null && expander.isCancelled()) {
						// Set status to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast the message with the playlist name
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Set the appropriate status
						setStatus(PlaylistStatus.EXPANDED);

						// Reflect the expansion out to the audio service
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// If it was expanded successfully, set the
						// current playlist accordingly
						if (newPlaylist != null) {
							Intent mgrIntent = new Intent();
							mgrIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio305946_PlaylistManager.setCurrentPlaylist(newPlaylist);
							mgrIntent
									.putExtra(
											Audio305946_PlaylistManager.EXTRA_PLAYLIST_ID,
											newPlaylist.id);
							// Set before broadcasting for the same ID comparison as on load; if a
							// save follows, the final status becomes SAVED or ERROR_SAVING rather
							// than EXPANDED.
							broadcaster.sendBroadcast(mgrIntent);
						}

						// Did they request we save it?
						if (saveAfterExpand) {
							// Now save it
							savePlaylist(newPlaylist, filename);
						}
					} else {							
						// Set the appropriate status
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast the message
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist in memory to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist in memory the ERROR broadcast carries neither a filename
					// nor an ID.
					broadcastError(null, null);
				}
			} else if (Audio305946_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Get the filename
				String filename = intent
						.getStringExtra(Audio305946_PlaylistManager.EXTRA_FILENAME);	
				
				// And the current playlist in memory
				Playlist playlist = Audio305946_PlaylistManager.getCurrentPlaylist();
				
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// For invalid input the status goes SAVING and then ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (Audio305946_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}	

	/* 
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
   		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
   		// instead of waiting behind the intent the worker is running.
   		if (intent != null) {
			String action = intent.getAction();
			
			// Should have been us...
			if (Audio305946_PlaylistManager.ACTION_CANCEL.equals(action)) {				
				// Set the cancelled flag, so our onHandleIntent routine
				// won't execute any further
				cancelled = true;

				// Our playlist loader and expander don't work
				// directly off of the IntentService queue, so cancel
				// them directly.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Shut it down now.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
