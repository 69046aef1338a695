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

/*
 * Definition of an IntentService that loads a playlist, expands a playlist,
 * saves a playlist, and cancels reading, loading or saving a playlist.
 *
 */
public class Audio305924_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate. Broadcasts go through LocalBroadcastManager, so they reach only receivers
	 * in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced for each operation. They are volatile so that onStartCommand and onDestroy, on the
	 * main thread, reach the object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static so the playlist outlives this service instance. EXPAND and SAVE act on whatever a
	 * LOAD left here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The status these broadcasts report. setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME = "com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager";
	
	/**
	 * Keys built from this prefix share the namespace of the preferences file.
	 */
	public static String getKeyPrefix() {
		return PREFS_NAME + '.';
	}
	
	/*
	 * Constructor: just call parent constructor.
	 */
	
	public Audio305924_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio305924_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist.
	 */
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.LOAD", null, context, Audio305924_PlaylistManager.class);
		result.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 accepts any age. Without this extra, onHandleIntent defaults to
		// 86,400,000 ms (24 × 60 × 60 × 1000, one day).
		result.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio305924_PlaylistManager.loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Audio305924_PlaylistManager.loadedPlaylist = value;
	}

	/**
	 * Loads a playlist without broadcasting the result.
	 * 
	 * @param playlistPath
	 *            the pathName of the playlist file to load
	 * @param maxAgeMillis
	 *            the maximum age of the playlist file; 0 or less accepts any age
	 */

	private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistPath);
				// The status is left unchanged here, so the caller still holds LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// leave result == null as if not found.
				} else {
					long age = now - playlistLoader.timestamp;
					// A negative age means the file timestamp is later than now; it counts as
					// stale only when a max age is set. Example: max 86,400,000 and age 90,000,000
					// (25 h) gives STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// the loaded playlist is stale -- leave result == null
						// as if not found.
						setStatus(PlaylistStatus.STALE);
					} else {
						// the loaded playlist is fresh -- return the produced
						// playlist.
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before the caller checks for cancellation and before
						// loadedPlaylist is assigned.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other I/O failures. Both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Gets the PlaylistStatus persisted in the shared preferences, if any;
	 * otherwise, returns PlaylistStatus.UNKNOWN.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/*
	 * Check the persisted status for an operation in progress.
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, which stays as last written until another status is
		// written, even after the service has stopped.
		PlaylistStatus prevStatus = readStatus(context);
		return (prevStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus prevStatus = readStatus(context);
		return (prevStatus == PlaylistStatus.LOADING) || (prevStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus prevStatus = readStatus(context);
		return (prevStatus == PlaylistStatus.SAVING) || (prevStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Saves a playlist to a file. If successful, broadcasts the pathName of the
	 * saved file using a PLAYLIST_SAVED intent.
	 * 
	 * @param playlistPath
	 *            the pathName of the playlist file to save
	 * 
	 */
	
	private void savePlaylist(Playlist playlist, String playlistPath) {
		// A null playlist, or a null or empty path, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && playlistPath != null && !"".equals(playlistPath)) {
			// While the status is SAVING, onDestroy leaves the loader alone, so the write is not
			// cut short.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistPath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistPath);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistPath, null);
	}
	
	/**
	 * Sets the current playlistStatus and persists it in the shared preferences.
	 */
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	/**
	 * Put a PlaylistStatus value into the shared preferences.
	 */
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistPath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field, so callers set the status before calling this.
		intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());
		if (playlistPath != null) {
			intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistPath);
		}
		if (playlistId != null) {
			intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast the pathName of the saved playlist file using a
	 * BROADCAST_PLAYLIST_SAVED intent.
	 * 
	 * @param playlistFilename
	 *            the pathName of the saved playlist file to broadcast.
	 * 
	 */
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Expands a playlist with the string-array resources of its track files,
	 * titles, descriptions and types.
	 */
	
	private Playlist expandPlaylist(Resources resources, Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		// A null result here makes onHandleIntent report ERROR_EXPANDING.
		if (resources == null) {
			return null;
		}
		// Stored in the field before the arrays are read, so a cancel arriving during the build
		// can reach it.
		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (playlistExpander == null) {
			return null;
		}
		// Each id must name a string-array resource, or getStringArray throws
		// Resources.NotFoundException. The extras default to 0.
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] types = resources.getStringArray(typesResId);
		// Copies the metadata so the built playlist keeps it.
		Playlist.PlaylistExpander expander = playlistExpander;
		expander.description = playlist.description;
		expander.language = playlist.language;
		expander.category = playlist.category;
		expander.version = playlist.version;
		return expander.expand(files, titles, descriptions, types).build();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a load still in progress when the service stops. Skipped while saving, so the
		// file write completes.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Main method of this IntentService called after the Service instance is
	 * created. When this method finishes the service instance is automatically
	 * cleaned up.
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this worker thread one at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.LOAD".equals(action)) {
				Playlist loaded = null;
				// Persisted before validation, so isLoadingOrExpanding reports it while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				String playlistPath = intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// if there is a filename to load:
				// load the specified playlist
				// notify broadcast receivers using PLAYLIST_LOADED

				if (playlistPath == null || "".equals(playlistPath) ) {
					// no playlist filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistPath, null);
					return;
				}

				loaded = loadPlaylist(playlistPath, maxAgeMillis);

				// return without broadcasting playlist loaded
				// if the service is being or has been cancelled.

				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| ((playlistExpander != null && playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistPath, null);
					return;
				}

				// if the playlist was not loaded or was stale -- broadcast a
				// playlist_not_loaded intent

				if (loaded != null ) {
					if (loaded != null) {
						// the playlist was loaded successfully.
						// broadcast a playlist_loaded intent

						Intent broadcast = new Intent();
						broadcast.setAction("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers can call getCurrentPlaylist.
						loadedPlaylist = loaded;
						broadcast.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistPath);
						broadcast.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// the playlist file was not found or was not loaded.
					// broadcast a playlist_not_loaded intent

					Intent broadcast = new Intent();
					broadcast.setAction("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
					broadcast.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistPath);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if ("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Requires an earlier LOAD; otherwise the else branch reports ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					int filesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistPath = intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
					// A null path passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedAfter = (!"".equals(playlistPath) && intent.getBooleanExtra(
							"com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						expanded = (playlist == null) ? null : expandPlaylist(
								getResources(), playlist, filesResId, titlesResId,
								descriptionsResId,typesResId);
					}

					// An expander cancelled during the build overrides whatever result it
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							loadedPlaylist = expanded;
							broadcast.putExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saves the expanded playlist to the same FILENAME extra.
						if (saveExpandedAfter) {
							savePlaylist(expanded, playlistPath);
						}
					} else {
						// failed to expand the loaded playlist resources
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// no playlist was loaded to be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds; null leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistPath = intent.getStringExtra("com.sampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, playlistPath);

			} else if ("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand(), which runs on
				// the main thread rather than the IntentService worker thread.
			}

		}
	}
	
	/**
	 * Handles the cancellation intent (all other intent actions are handled by
	 * onHandleIntent which is called in the worker thread).
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so CANCEL takes effect while the worker is busy instead of
		// waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampledev.kumpulanlagureligiramadhan.Audio305924.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// When the service is destroyed, IntentService quits its looper, dropping queued
				// intents. onDestroy also cancels any work still running.
				stopSelf();
			}
		}
		// super still queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
