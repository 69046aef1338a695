/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file and checks its age; on
 * success it stores the result in a static current playlist. An expand builds a fuller playlist
 * from that current one plus four string-array resources, and can then save it. A save writes the
 * current playlist to a file. Each status set through updateStatus goes into a volatile field and
 * is committed to shared preferences, so the static is... queries can read it from any context.
 * Cancel requests arrive through onStartCommand on the main thread and flag the running loader or
 * expander.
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
 * This class provides capabilities for loading and saving playlists in the
 * background.
 */
public class Audio305932_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances in the process and kept after the service is destroyed. It is set by
	 * a successful load or expand or by setCurrentPlaylist, and it is the input that expand and
	 * save read.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set through updateStatus; broadcastError and the not-loaded broadcast copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which the framework calls before any intent is handled; every
	 * broadcast method depends on it being set.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String PACKAGE =
		"com.example.kumpulanlagureligiramadhan.";

	/**
	 * Also names the private SharedPreferences file that persistStatus writes and readStatus
	 * reads.
	 */
	private static final String PLAYLIST_MANAGER =
		PACKAGE + "Audio305932.PlaylistManager";

	/**
	 * Actions and broadcasts use this prefix while extras use EXTRA_PREFIX, which lacks the
	 * "Audio305932." part, so the two name sets never share a prefix.
	 */
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER + '.';

	private static final String EXTRA_PREFIX = PACKAGE + "PlaylistManager.";


	// In millis, i.e., msec. Used when loading to assess whether the
	// cached playlist on local storage is too old to use. Defaults to one
	// day.
	private static final long MAX_STALE_MILLIS_DEFAULT = 24 * 60 * 60 * 1000;

	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Public so receivers can register for these with LocalBroadcastManager; each one is sent with
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	private static final String SAVED_STATE_STATUS = "STATUS";


	/**
	 * The explicit max age of 0 overrides the one-day default read in onHandleIntent. loadPlaylist
	 * skips the age test whenever the limit is not positive, so a load started with this intent is
	 * never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio305932_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Override default values
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null if the loader was cancelled or failed after open, or if the file is stale,
	 * missing or unreadable. In the cancelled or failed case the status is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started
				// rather than from when reading finished.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Cancellation can be set from the main thread while load runs; either outcome
				// returns a null playlist.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long playlistAgeMillis = nowMillis - playlistLoader.timestamp;

				// Example: with the one-day limit of 86,400,000 ms and a file stamped 25 hours
				// earlier, the age is 90,000,000 ms and the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE. A limit of 0 skips this test
				// entirely.
				if ((maxAgeMilliseconds > 0) && (playlistAgeMillis < 0 ||
						playlistAgeMillis > maxAgeMilliseconds)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// FRESH is recorded and AudioService is notified here, before onHandleIntent
				// checks for cancellation, so both happen even when the load ends up reported as
				// cancelled.
				playlist = playlistLoader.getPlaylist(this);
				result = PlaylistStatus.FRESH;
				updateStatus(result);

				// Notify AudioService that we've loaded a playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fe) {
				// A missing file is reported as NOT_FOUND instead of ERROR_LOADING; this catch has
				// to precede the IOException one because FileNotFoundException is a subclass of
				// it.
				result = PlaylistStatus.NOT_FOUND;
				updateStatus(result);
			} catch(IOException ie) {
				ie.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
				updateStatus(result);
			}
		}

		return playlist;
	}

	/**
	 * Retrieve the Playlist status from persistent storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Falls back to UNKNOWN when nothing is stored. The value lives in shared preferences, so
		// it reflects the last status written by any instance of the service, including one that
		// has already ended.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
			PLAYLIST_MANAGER, MODE_PRIVATE);

		if (prefs != null && prefs.contains(SAVED_STATE_STATUS)) {
			String s = prefs.getString(SAVED_STATE_STATUS, 
				PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; persistStatus only ever writes name() values.
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * For internal use. Sets the current in-memory Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. If either is missing, or save throws
	 * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename. On
	 * success, SAVED is stored before the saved broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change passes through here so the field and the stored copy stay in step.
	 * Callers set the status before calling broadcastError because that method reads the field.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SAVED_STATE_STATUS, status);
	}

	/**
	 * Send the filename of the playlist that has been saved to disk.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
			this.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right afterwards already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Send the current status together with the filename or the playlist id
	 * involved in the failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the in-memory copy of the Playlist previously loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status rather than the field, so they work from any context
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	public Audio305932_PlaylistManager() {
		super("Audio305932_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way the loader is left untouched, so an in-progress write is not
		// marked cancelled; in any other state a running or pending load is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					// Try to cancel the load.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. Because of
	 * that, a load, an expand and a save sent in that order each see the previous result through
	 * currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra keeps the one-day default, while createLoadIntent always
				// supplies 0.
				long millis = MAX_STALE_MILLIS_DEFAULT;
				millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					millis);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, millis);
					// A cancel delivered to onStartCommand during the load overrides the result:
					// even a loaded playlist is then reported as CANCELLED_LOADING through the
					// error broadcast.
					if (!cancelled 
							&& (playlistLoader == null 
							|| !playlistLoader.isCancelled())
							&& (playlistExpander == null 
							|| !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful, uncancelled
								// load, and that is what a later expand or save reads.
								currentPlaylist = playlist;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
						} else {
							Intent failIntent = new Intent();
							failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							failIntent.putExtra(EXTRA_STATUS, status.name());
							failIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected without touching storage.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load, expand or setCurrentPlaylist left.
				// With nothing there it fails at once with ERROR_EXPANDING and no playlist id.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (unexpandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = unexpandedPlaylist.id;

				// The four string-array resource ids come from the caller; a missing extra becomes
				// 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
					0);
				int descriptionsId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,  0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean save = false;

				// A null filename passes this test, so saving can still be requested; savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,	false);
				}

				// Checked before any resources are read, so a cancel received earlier skips the
				// expansion work.
				if (!cancelled) {
					if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.name);
							if (playlistExpander != null) {
								String[] filenames =
									resources.getStringArray(filesId);
								String[] titles =
									resources.getStringArray(titlesId);
								String[] descriptions = 
									resources.getStringArray(descriptionsId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesId);
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.category = unexpandedPlaylist.category;
								expandedPlaylist = playlistExpander
									.expand(filenames, titles, descriptions, 
										trackTypes)
									.build();
							}
						}
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}

				// Checked again because the expander can be cancelled from the main thread while
				// expand runs. In that case nothing is reported as expanded, and currentPlaylist
				// keeps the unexpanded playlist.
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					// If the playlist was expanded and not cancelled since
					// then, notify the client and optionally save it.
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// Notify AudioService that we've expanded a playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (save) {
							// savePlaylist broadcasts the filename once the
							// playlist has been saved.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before anything else so that isSavingOrExpanding reports it and
				// onDestroy leaves the loader alone.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so this cancel
			// reaches a load or expand already running on the worker thread instead of waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any currently running loads or expands
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service regardless of later start
				// requests, which leads to onDestroy and its own cancellation pass.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
