/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is stored in shared preferences so
 * the static isLoading, isSaving and isExpanding helpers can read the state from any context. A
 * load reads a stored playlist through Playlist.PlaylistLoader and rejects it as STALE when it is
 * older than the requested age; on success the playlist goes to AudioService and into the static
 * currentPlaylist. An expand fills a Playlist.PlaylistExpander from that currentPlaylist and four
 * string-array resources, publishes the result the same way and can save it afterwards. A cancel
 * request is caught in onStartCommand, outside the queue, and flags the running loader or expander
 * so the worker reports a cancelled status instead of a result.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio305911_PlaylistManager extends IntentService {

	/**
	 * Prefix of both the request actions and the broadcast actions; getActionPrefix returns it.
	 */
	protected static final String ACTION_BASE = 
		"com.norridor.kumpulanlagureligiramadhan.Audio305911.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/**
	 * Handled only in onStartCommand; onHandleIntent has no branch for it.
	 */
	protected static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	// extras
	protected static final String EXTRA_PLAYLIST_ID = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILENAME = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; with a null filename the flag is
	 * still read, and savePlaylist then reports ERROR_SAVING.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or a negative value turns the age check off; a LOAD intent without this extra uses
	 * 86400000 ms, one day.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment of the broadcast.
	 */
	protected static final String EXTRA_STATUS = 
			"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

	// broadcast actions
	protected static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ERROR = ACTION_BASE + "broadcast.ERROR";
			
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to preferences; broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Builds a LOAD request with a max age of 0, which turns the staleness check off so any stored
	 * copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio305911_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, and also when the loader was
	 * cancelled or failed; only the first three cases set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		PlaylistStatus accessStatus;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Captured before load, so the age computed below does not include the time spent
				// loading.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() &&
					!playlistStore.hasFailed()) {
					long ms = currentTime - playlistStore.timestamp;
					// Example: with maxAgeMillis 86400000, a playlist stamped 90000000 ms ago is
					// past the limit and is STALE; a timestamp in the future gives ms below 0 and
					// is STALE too.
					if (maxAgeMillis > 0 &&
						(ms < 0 || (ms > maxAgeMillis))) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}
				// A cancelled or failed load arrives here with pl still null and the status left
				// as LOADING, as the caller set it.
				return pl;
			} catch (FileNotFoundException e) {
				accessStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				accessStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; successful and stale loads have already returned.
			setStatus(accessStatus);
		} 
		return pl;
	}

	/**
	 * Reads the same preferences file and key that saveStatus writes and returns UNKNOWN when
	 * nothing is stored; a stored name that is not a PlaylistStatus makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audio305911.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix () {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio305911_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * Invalid input reports ERROR_SAVING and an ERROR broadcast without touching storage;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || 
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistStore, which onDestroy does not cancel while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each status change goes to both the field and preferences, so the two stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings =
			getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audio305911.PlaylistManager",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the worker continues.
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist ID is left out of the intent; the status extra is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The helpers below count EXPANDING as both loading and saving.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	public Audio305911_PlaylistManager() {
		super("Audio305911_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		 // A save in progress is left alone; a pending or running load or expansion is cancelled
		 // when the service stops.
		 if (status != PlaylistStatus.SAVING &&
			 playlistStore != null && 
		 	 (playlistStore.isPending() || playlistStore.isRunning())) {
			 playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 if (expander != null && 
			 (expander.isPending() || expander.isRunning())) {
			 expander.cancel();
		 }
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gave no age.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeInMillis);
					// If the cancel flag is set or the loader or expander reports cancellation,
					// the result is discarded even when pl is not null.
					if (!cancelled &&
						 ( playlistStore == null ||
						   ! playlistStore.isCancelled() ) &&
						 ( expander == null ||
						   ! expander.isCancelled())) {
						if (pl != null) {
							// broadcast that the playlist was loaded
							if (pl != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio305911_PlaylistManager.currentPlaylist = pl;
								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							// EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, or LOADING when the loader failed without an
							// exception.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
	    					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
	    					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					} else {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
				} else {
					// A null or empty filename fails without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Starts from the playlist of the last successful LOAD or EXPAND, or one given to
				// setCurrentPlaylist; with none, the outer else reports ERROR_EXPANDING.
				Playlist uex = currentPlaylist;
				if (uex != null) {
					String playlistId = uex.id;
					// Each resource ID defaults to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this point skips the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uex.id);
					} else if (uex != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Copies id, title, author, image URL, description and base URL from
							// the source playlist; the four resource arrays supply the tracks.
							expander = new Playlist.PlaylistExpander(uex.id, uex.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								expander.author = uex.author;
								expander.imageUrl = uex.imageUrl;
								expander.description = uex.description;
								expander.baseUrl = uex.baseUrl;
								pl = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation of the expander, set from onStartCommand or onDestroy,
					// overrides any result in pl.
					if (expander != null &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(pl);
						// broadcast that the playlist was expanded
						if (pl != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get only the playlist ID and read the playlist itself
							// through getCurrentPlaylist.
							Audio305911_PlaylistManager.currentPlaylist = pl;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// Saves under the request's filename, so the SAVED or ERROR broadcast
						// follows PLAYLIST_EXPANDED.
						if (save) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error carries neither a filename nor a
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this request reaches the worker.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread ahead of the queue, so a cancel takes effect while a long load
		// or expansion is still running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super below and queued, but onHandleIntent does
			// nothing for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
