/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read progress from any context. A successful load or expansion stores its playlist in the
 * static currentPlaylist. A later expand or save works on that playlist, so both fail while it is
 * null. Cancel requests are caught in onStartCommand on the main thread, which flags the running
 * loader or expander through volatile fields.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582701355_68165f304e_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist
	 * share it with the rest of the package.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These three are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Per-instance copy of the last status that the broadcasts put in EXTRA_STATUS, while
	 * readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1582701355_68165f304e_PlaylistManager() {
		super("Audioplayer_1582701355_68165f304e_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is, unlike
	 * the one-day default used when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582701355_68165f304e_PlaylistManager.class);
		i.putExtra(Audioplayer_1582701355_68165f304e_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audioplayer_1582701355_68165f304e_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file. On cancel the
	 * status is left as it was, so it stays LOADING; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		try {
			// Taken before load, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the playlist
			// is FRESH; a timestamp ahead of now gives a negative age and counts as STALE.
			long age = now - loader.timestamp;
			// A non-positive maximum age accepts a playlist of any age:
			if ((maxAge > 0L) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			 playlist = loader.getPlaylist(this);
			 setStatus(PlaylistStatus.FRESH);
			 // AudioService is told before onHandleIntent sends BROADCAST_LOADED.
			 AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences file that holds the persisted status under KEY_STATUS.
	 */
	private static final String PREFERENCES = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582701355_68165f304e.PlaylistManager";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; 
	private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
	private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String KEY_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if ((sp != null) && sp.contains(KEY_STATUS)) {
			String strStatus = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as loading and in isSaving as saving, since an expand request can
		// end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582701355_68165f304e.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sends the status field as it stands, so callers set the error status first; a null filename
	 * or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audioplayer_1582701355_68165f304e_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audioplayer_1582701355_68165f304e_PlaylistManager.BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Missing playlist or an empty or null filename fails at once with ERROR_SAVING; otherwise
	 * status moves from SAVING to SAVED, or to ERROR_SAVING when save throws IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Both copies change together, and commit writes synchronously, so readStatus elsewhere sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		Editor editor = sp.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish instead of being marked CANCELLED.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		// Null can arrive when the system restarts the service.
		if (i == null) return;
		String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// Defaults to a maximum age of one day:
			long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylist(filename, maxAge);

			// A cancel that arrived during loading wins over any result, even a loaded playlist.
			if (cancelled || ((loader != null) && loader.isCancelled()) 
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (p == null) {
				Intent notloaded = new Intent();
				notloaded.setAction(BROADCAST_NOT_LOADED);
				notloaded.addCategory(Intent.CATEGORY_DEFAULT);
				notloaded.putExtra(EXTRA_STATUS, status.name());
				notloaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notloaded);
				return;
			}
			else {
				Intent loaded = new Intent();
				loaded.setAction(BROADCAST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = p;

				loaded.putExtra(EXTRA_FILENAME, filename);
				loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(loaded);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			String id;
			Playlist expanded = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			String filename;
			boolean saveAfterExpanding;
			if (p != null) {
				id = p.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A missing resource-id extra gives 0.
			filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = i.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off, but a null one with the flag set still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) 
					&& i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Checked before any resources are read, so a cancel that arrived earlier skips the
			// expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			else if (p != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carry the current playlist's properties over to the expanded one:
						expander.title = p.title;
						expander.author = p.author;
						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancel during expand reports
			// CANCELLED_EXPANDING even when a playlist was built.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist. currentPlaylist still holds the
			// previous one at this point.
			AudioService.onPlaylistExpanded(expanded);
			if (p != null) {
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting, for the same reason as in the load branch.
				currentPlaylist = expanded;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}
			if (saveAfterExpanding) {
				// The save sends its own BROADCAST_SAVED or BROADCAST_ERROR after
				// BROADCAST_EXPANDED and leaves the status at SAVED or ERROR_SAVING, not EXPANDED.
				savePlaylist(expanded, filename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = Audioplayer_1582701355_68165f304e_PlaylistManager.getCurrentPlaylist();
			String filename = i.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands queued intents to one worker thread, so a cancel handled in
		// onHandleIntent would wait for the running request; here it takes effect at once on the
		// main thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
