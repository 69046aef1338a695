/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any context. The last loaded or expanded playlist is kept in a
 * static field. Expand and save both work on that playlist, so a load or setCurrentPlaylist call
 * must come first. A cancel request is handled in onStartCommand on arrival rather than from the
 * queue, so it can flag a loader or expander that is already running.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582170287_0b0656ce61_PlaylistManager extends IntentService {
	private static final String PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582170287_0b0656ce61" +
			".PlaylistManager.";

	private static final String INTENT_ACTION_PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582170287_0b0656ce61" +
			".PlaylistManager.action.";
	private static final String INTENT_BROADCAST_PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582170287_0b0656ce61" +
			".PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX =
			"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";

	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String STATUS_PREFS =
			"com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582170287_0b0656ce61" +
			".PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for their
	 * EXTRA_STATUS value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request in onStartCommand and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance; it is replaced after a successful load or expand,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1582170287_0b0656ce61_PlaylistManager()
	{
		super(Audioplayer_1582170287_0b0656ce61_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting a playlist of any age; without
	 * the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582170287_0b0656ce61_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, has no file or hits an
	 * IOException, and the status it sets tells which. Example: with maxAge 86400000, a playlist
	 * stamped 2 hours earlier has age 7200000 and is FRESH, one stamped 2 days earlier is STALE,
	 * and a timestamp in the future gives a negative age, which is STALE unless maxAge is 0 or
	 * below.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist r = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the start of the request.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A non-positive maxAge accepts a playlist of any age
					long age = timestamp - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						r = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(r);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return r;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it reads the enum name that
	 * putStatus wrote.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException ends on the same path, and the return after a
	 * successful save keeps it off that path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step, so both the broadcasts and the static
	 * status checks see the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void broadcastSaved(final String filename)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs =
				getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bi);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a loader that is still reading or writing, unless the status is SAVING. A running
	 * expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isLoading() || expander.isExpanding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoading reports true as soon as the
				// request is handled.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation can come from the flag, the loader or the expander, and any of them
				// turns the result into CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						bi.putExtra(EXTRA_FILENAME, filename);
						bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bi);
					}
					else
					{
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bi);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist;
				String playlistId;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so without a prior load or
				// setCurrentPlaylist call it ends in ERROR_EXPANDING.
				playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				// The four extras are string-array resource ids that _expandPlaylist reads; a
				// missing one is 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test and then
				// reaches savePlaylist, which rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
					return;
				}
				else
				{
					playlist = _expandPlaylist(playlist,
							filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// The expander may have been cancelled from the main thread while expand was
				// running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				if (playlist != null)
				{
					// The order is: status EXPANDED, service notified, expansion broadcast, then
					// the optional save, which moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bi);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				// A save request uses the static current playlist; savePlaylist sets SAVING again
				// and handles a null playlist or filename as an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Gives the expander the playlist's items, order, index and position so the current place in
	 * the playlist carries over. It returns null only when getResources returns null.
	 */
	private Playlist _expandPlaylist(final Playlist playlist,
			final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId)
	{
		Resources r = getResources();
		if (r != null)
		{
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null)
			{
				String[] files = r.getStringArray(filesResId);
				String[] titles = r.getStringArray(titlesResId);
				String[] descriptions = r.getStringArray(descriptionsResId);
				String[] trackTypes = r.getStringArray(trackTypesResId);
				expander.items = playlist.items;
				expander.order = playlist.order;
				expander.index = playlist.index;
				expander.position = playlist.position;
				return expander.expand(files, titles, descriptions, trackTypes)
						.build();
			}
		}
		return null;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why cancelling
	 * happens here: it reaches work already running in onHandleIntent. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// working.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
