/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a path from the intent action. Load reads
 * a file through PlaylistLoader and checks its age. Expand builds a new playlist from
 * currentPlaylist plus four string-array resources through PlaylistExpander, then may save it.
 * Save writes currentPlaylist. The static currentPlaylist is the result other classes read, so an
 * expand or save does nothing useful until a load has succeeded. Every status change is written to
 * shared preferences, which lets the static isLoading, isExpanding and isSaving answer without a
 * service instance. Cancel intents are handled in onStartCommand instead.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistExpander;
import com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305943_PlaylistManager extends IntentService {
	/**
	 * Static and shared: it is replaced after a successful load or expand and read by the expand
	 * and save paths.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager."; 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Public so that code building expand intents can pass the resource-array IDs under these
	 * keys.
	 */
	public static final String EXTRA_PREFIX = 
			"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * The status is stored in this preferences file under PREFS_STATUS, so readStatus can see it
	 * from any ContextWrapper.
	 */
	private static final String PREFS_NAME = 
			"com.demostudio.kumpulanlagureligiramadhan.Audio305943.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand when a cancel intent arrives; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so the saved file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio305943_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Load existing playlist.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Load intents that lack this extra fall back to one day, so an older file ends as
				// STALE and is not used.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000); // 24*60*60*1000
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns and wins over a returned
					// playlist. A playlist loaded just before a cancel is therefore dropped and
					// never made current.
					boolean loadingInterrupted = cancelled
							|| playlistStorage != null && playlistStorage.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled();
					if(loadingInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						playlistLoaded(playlist, filename);
					}
					else {
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING; loadPlaylist
						// has already set the status that this broadcast carries.
						playlistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// Expand playlist with tracks from resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four IDs must name existing string arrays. A missing extra defaults to
					// 0, and getStringArray then throws Resources.NotFoundException, which nothing
					// here catches.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. With the
					// flag set, savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it. The following lines copy creator, info,
							// annotation and image onto it, so the expanded playlist keeps that
							// metadata.
							playlistExpander = new PlaylistExpander(playlist.id,
									playlist.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								expandedPlaylist = playlistExpander.expand(files, 
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again because a cancel can arrive while expand() is running. It
					// takes precedence over a playlist that has already been built.
					boolean loadingInterrupted = 
							playlistExpander != null && playlistExpander.isCancelled();
					if(loadingInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						playlistExpanded(expandedPlaylist, playlist, 
								filename, saveAfterExpanding);
					}
					else { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) { 
				// Save current playlist. 
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand. 
			}
		}
	}
	
	/**
	 * The current playlist is set before the broadcast, so receivers that call getCurrentPlaylist
	 * see the new one.
	 */
	private void playlistLoaded(Playlist playlist, String playlistFilename) {
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void playlistNotLoaded(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The order of steps is: status EXPANDED, AudioService notified, current playlist replaced and
	 * broadcast, then the optional save. The save moves the status on to SAVING and then to SAVED
	 * or ERROR_SAVING.
	 */
	private void playlistExpanded(Playlist expandedPlaylist, 
			Playlist playlist, String saveFilename, boolean saveAfterExpanding) {
		setStatus(PlaylistStatus.EXPANDED);
		
		// AudioService gets the expanded playlist.
		AudioService.onPlaylistExpanded(expandedPlaylist);
		
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
		
		if(saveAfterExpanding) {
			savePlaylist(expandedPlaylist, saveFilename);
		}
	}
	
	/**
	 * Only a successful save returns early, with status SAVED and a saved broadcast. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean noFilename = 
				playlist == null 
				|| filename == null || "".equals(filename);
		if(!noFilename) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field; onDestroy leaves it uncancelled while the status is SAVING.
			playlistStorage = new PlaylistLoader(playlist);
			if(playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise the stored text is an enum
	 * name written by writeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFS_STATUS)) {
			 status = PlaylistStatus.valueOf(
					 preferences.getString(PREFS_STATUS, 
							 PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every state change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFS_STATUS, newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 
				MODE_PRIVATE);
		if(preferences != null) {
			Editor prefsEditor = preferences.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Also true while EXPANDING, not only while LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and its age passes the
	 * check; otherwise it returns null with the status saying why. Worked example: maxAge 86400000
	 * and a timestamp 90000000 ms before now give an age above the limit, so the status is STALE
	 * and the result is null. A timestamp in the future gives a negative age, which is also STALE
	 * unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new PlaylistLoader();
		if(playlistStorage != null) {
			try {
				// Taken before load, so the age is measured from the moment loading starts.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// Use the result only if loading was neither cancelled nor interrupted.
				if (!playlistStorage.isCancelled()
						&& !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp;
					if(maxAgeMillisecs <= 0 || age >=0 
							&& age <= maxAgeMillisecs) {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, never about stale or
						// failed ones.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The status is always attached; the filename and the playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio305943_PlaylistManager() {
		super("Audio305943_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager exists before any
		// broadcast is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is in progress. The expander is
		// cancelled whenever it is started or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null
					&& (playlistStorage.isStarted()
							|| playlistStorage.isRunning())) {
				playlistStorage.state = 
						PlaylistLoader.LoaderState.CANCELLED;  
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isStarted()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running loader or expander while the worker is busy. The cancel intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = 
						PlaylistLoader.LoaderState.CANCELLED;  
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
