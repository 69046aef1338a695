/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * onHandleIntent dispatches on the intent action and drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander. Each stage is recorded as a PlaylistStatus, kept both in a field and
 * in shared preferences, so other components can poll it through the static getStatus helpers. The
 * last loaded or expanded playlist is held in a static field, and expansion and saving read it as
 * their input. A cancel request is acted on in onStartCommand, before it reaches the queue, so it
 * can stop work already running.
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

public class Audioplayer_1582099192_a7c92e8cc1_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the request actions and, through getActionPrefix, by every broadcast
	 * action, so receivers must build their filters from this same value.
	 */
	private static final String _PREFIX = "com.example.kumpulanlagureligiramadhan.Audioplayer_1582099192_a7c92e8cc1.PlaylistManager.";

	public static String getActionPrefix() {
		return _PREFIX;
	}

	private static final String STATUS = "STATUS";
	/**
	 * Last status passed to setStatus; not-loaded and error broadcasts copy it into EXTRA_STATUS,
	 * and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance: the loaded and expanded broadcasts set it,
	 * ACTION_EXPAND uses it as its base, ACTION_SAVE writes it out, and setCurrentPlaylist can
	 * replace it from outside.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader ran last, whether for a load or a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Same threading as loader: created on the worker thread, cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; the load and expand paths check it so they report a cancelled
	 * outcome instead of a result.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582099192_a7c92e8cc1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the saved file however old it is; without
		// this extra, onHandleIntent would fall back to its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void putStatus(String key, PlaylistStatus status) {
		// Mode 0 opens a private preferences file, the same one getStatus reads.
		SharedPreferences settings = getSharedPreferences(
				"com.example.kumpulanlagureligiramadhan.Audioplayer_1582099192_a7c92e8cc1.PlaylistManager",
				0);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				edit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.example.kumpulanlagureligiramadhan.Audioplayer_1582099192_a7c92e8cc1.PlaylistManager", 0);
		if (settings != null && settings.contains(STATUS)) {
			// The stored string is a constant name written by putStatus; valueOf turns it back
			// into the enum value.
			result = PlaylistStatus.valueOf(settings.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1582099192_a7c92e8cc1_PlaylistManager() {
		super("Audioplayer_1582099192_a7c92e8cc1_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not touched, so the file write can finish; only a load that
		// is still running or pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, possibly while
		// onHandleIntent is still busy with an earlier request, so cancellation reaches the live
		// loader and expander directly; the cancel intent is still queued afterwards and
		// onHandleIntent ignores it.
		if ((intent != null) && ((ACTION_CANCEL).equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is a 24-hour default used only when the extra is missing;
				// createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel that arrives during the
					// load discards any result and yields CANCELLED_LOADING plus an error
					// broadcast carrying the filename.
					if (cancelled || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							sendPlaylistLoadedBroadcast(filename, playlist);
						} else {
							// The broadcast carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// was loaded.
							sendPlaylistNotLoadedBroadcast(filename);
						}
					}

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The base is read once into a local, so a later change to currentPlaylist does
				// not affect this expansion.
				Playlist base = currentPlaylist;
				String playlistID = null;
				if (base != null) {
					playlistID = base.id;
					// Each of the four IDs must name a string-array resource; they are read only
					// after the base is known to exist.
					int filesID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string; a
					// null filename still passes here, and savePlaylist later rejects it with
					// ERROR_SAVING.
					boolean saveAfter = !("".equals(saveFilename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else {
						if (base != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										base.id, base.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesID);
									String[] titles = resources
											.getStringArray(titlesID);
									String[] descriptions = resources
											.getStringArray(descriptionsID);
									String[] trackTypes = resources
											.getStringArray(trackTypesID);
									// Metadata not passed to the constructor is copied from the
									// base, so the expanded playlist keeps it.
									expander.annotation = base.annotation;
									expander.info = base.info;
									expander.creator = base.creator;
									expander.image = base.image;
									playlist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// If the expander was cancelled during expand, any playlist it built is
					// discarded, and the outcome is CANCELLED_EXPANDING with the base playlist ID.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the broadcast, and the save runs
							// last, so a failed save is reported after EXPANDED has already been
							// announced.
							AudioService.onPlaylistExpanded(playlist);
							sendPlaylistExpandedBroadcast(playlist);
							if (saveAfter) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current when this request is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}
		}
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			final String packageName = getActionPrefix();
			broadcast.setAction(packageName + ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so a receiver that calls
			// getCurrentPlaylist gets the playlist named by EXTRA_PLAYLIST_ID.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
		final Intent broadcast = new Intent();
		final String packageName = getActionPrefix();
		broadcast.setAction(packageName + ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			final String packageName = getActionPrefix();
			broadcast.setAction(packageName + ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// As with the expanded broadcast, the static field is updated before the broadcast
			// goes out.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies are updated together: the field serves this instance's broadcasts and
		// onDestroy, and the preferences entry serves getStatus callers.
		putStatus(STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// While this loader sits in the field and status is SAVING, onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		final String packageName = getActionPrefix();
		broadcast.setAction(packageName + ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The filename and playlist ID are attached only when known; EXTRA_STATUS tells receivers
	 * which operation failed and how.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		final String packageName = getActionPrefix();
		broadcast.setAction(packageName + ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, and the
	 * status says which. For cancelled loads the status is left unchanged. The time is
	 * read before loading, so the load time counts toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.hasFailed())) {
						// Example: with a 24-hour maximum (86400000 ms), a file stamped one hour
						// before now has age 3600000 and is FRESH; one stamped 25 hours before is
						// STALE, and a timestamp later than now gives a negative age, which is
						// STALE for any positive maximum.
						final long loaderAge = now - loader.timestamp;
					// a non-positive maximum age accepts a saved playlist of any age
					if ((maxAgeMillisecs <= 0) || ((loaderAge >= 0)
							&& ((maxAgeMillisecs > 0) && (loaderAge <= maxAgeMillisecs)))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	private static final String ACTION_LOAD = _PREFIX
			+ "action.LOAD";
	private static final String ACTION_SAVE = _PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = _PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = _PREFIX
			+ "action.EXPAND";

	/**
	 * Broadcast suffixes; getActionPrefix is prepended when sending, so a receiver filters on the
	 * prefix plus one of these.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "broadcast.ERROR";

	/**
	 * Extra keys use their own namespace, separate from _PREFIX, and request and broadcast intents
	 * share them.
	 */
	private static final String EXTRA_FILENAME = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
