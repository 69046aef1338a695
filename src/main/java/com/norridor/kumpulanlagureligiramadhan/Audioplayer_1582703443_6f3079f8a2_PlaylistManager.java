/*
 * Background service that loads, expands and saves a playlist one request at a time and reports
 * each outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled on the
 * IntentService worker thread in onHandleIntent. A CANCEL intent is caught earlier in
 * onStartCommand, where it flags and stops the running loader or expander. Results pass through
 * the static currentPlaylist, so EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND stored. Each status change goes both to a volatile field and to shared preferences, so
 * the static is...() helpers can query progress without a service instance.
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

import static com.norridor.kumpulanlagureligiramadhan.PlaylistStatus.*;

public class Audioplayer_1582703443_6f3079f8a2_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703443_6f3079f8a2.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.";
	public static final String EXTRA_FILENAME_STRING = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS_LONG = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_BOOLEAN = EXTRA_PREFIX + "extra." +
			"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Preference key under which setStatus persists the status name and from which readStatus
	 * reads it back.
	 */
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are touched both by onStartCommand on the main thread and by
	 * onHandleIntent on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives it affects every later request this service
	 * instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a single service instance; EXPAND and SAVE both start from this value.
	 */
	private static Playlist currentPlaylist;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here because the worker thread is busy with the current request
		// and would only reach this intent after that request finished.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}
		// The CANCEL intent is still queued by super, but onHandleIntent matches no action for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audioplayer_1582703443_6f3079f8a2_PlaylistManager()
	{
		super("Audioplayer_1582703443_6f3079f8a2_PlaylistManager");
	}

	/**
	 * Max age 0 makes load() skip the age check, so a stored playlist loaded this way is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audioplayer_1582703443_6f3079f8a2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_STRING, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS_LONG, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus status1 = readStatus(contextwrapper);
		return status1 == LOADING || status1 == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus status1 = readStatus(contextwrapper);
		return status1 == SAVING || status1 == EXPANDING;
	}

	/**
	 * Returns null on cancellation, failure, staleness or I/O error, leaving the status as the
	 * reason. Only a successful load is handed to AudioService.
	 */
	private Playlist load(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist;
		try {
			// The clock is read before loading, so the age measures from the moment of the request
			// to the loader's timestamp.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed())
				return playlist;
			long age = now - loader.timestamp;
			// Example: with maxAge 3600000 and a timestamp two hours old, age is 7200000, which
			// exceeds the limit and gives STALE. A timestamp in the future gives a negative age
			// and is also stale.
			if(maxAge > 0L && (age < 0L || age > maxAge))
			{
				setStatus(STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException filenotfoundexception) {
			setStatus(NOT_FOUND);
		} catch(IOException ioexception) {
			ioexception.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running on destroy so the write can finish; pending or
		// running loads and expansions are cancelled.
		if(status != SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME_STRING);
				// The default age limit applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS_LONG, 0x5265c00L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = load(filename, maxAge);
					// Cancellation takes precedence, so even a fully loaded playlist is dropped if
					// any cancel flag is set by now.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory("android.intent.category.DEFAULT");
						setCurrentPlaylist(playlist);
						intent1.putExtra(EXTRA_FILENAME_STRING, filename);
						intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent1);
					} else {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory("android.intent.category.DEFAULT");
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME_STRING, filename);
						broadcastManager.sendBroadcast(intent1);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String id = playlist.id;
					boolean save = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME_STRING);
					// A null filename also passes this test, and save() then reports ERROR_SAVING
					// for it.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BOOLEAN, false)) {
						save = true;
					}
					Playlist expanded = null;
					// A cancel that arrived before expansion begins skips reading the resources.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistexpander = expander;
								playlistexpander.description = playlist.description;
								playlistexpander.coverUrl = playlist.coverUrl;
								playlistexpander.author = playlist.author;
								playlistexpander.copyright = playlist.copyright;
								expanded = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a CANCEL on the main thread can cancel
					// the expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					// The expanded playlist becomes current and is announced before the optional
					// save, so receivers see EXPANDED even if the save then fails.
					if (expanded != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent1.addCategory("android.intent.category.DEFAULT");
						setCurrentPlaylist(expanded);
						intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(intent1);
						if (save) {
							save(expanded, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				// Reached only when no playlist is current yet.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; save() itself reports a missing playlist or
				// filename.
				setStatus(SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME_STRING);
				this.save(playlist, filename);
				return;
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, while filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME_STRING, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME_STRING, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows setStatus goes out.
	 */
	private void putStatus(String key, PlaylistStatus status1) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703443_6f3079f8a2.PlaylistManager", 0);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status1.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when preferences are unavailable or no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
		PlaylistStatus status1 = UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703443_6f3079f8a2.PlaylistManager", 0);
		if (sharedpreferences == null)
			return status1;
		if (sharedpreferences.contains(STATUS))
			status1 = PlaylistStatus.valueOf(sharedpreferences.getString(STATUS, UNKNOWN.name()));
		return status1;
	}

	/**
	 * The new PlaylistLoader replaces the loader field, so a CANCEL arriving during the save
	 * reaches this saving loader.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return; else {
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcasts read the in-memory field, and the static helpers read the persisted copy.
	 */
	private void setStatus(PlaylistStatus status1)
	{
		status = status1;
		putStatus("STATUS", status1);
	}
}
