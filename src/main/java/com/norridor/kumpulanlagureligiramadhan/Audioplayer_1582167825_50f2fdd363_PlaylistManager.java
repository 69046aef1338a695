/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each result to in-app receivers through LocalBroadcastManager. Each step
 * writes a PlaylistStatus both to a field and to SharedPreferences, so the static isLoading,
 * isExpanding and isSavingOrExpanding checks work from any component without binding to the
 * service. A load reads a file through Playlist.PlaylistLoader and can reject it as stale. An
 * expand rebuilds the static current playlist from four string-array resources and can then save
 * it. Cancel intents are caught in onStartCommand on the main thread, so they stop work that is
 * already running.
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

public class Audioplayer_1582167825_50f2fdd363_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by every service instance and by callers. The loaded and expanded
	 * broadcasts set it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster = null;

	/**
	 * Besides prefixing actions, this string with its trailing dot removed names the preferences
	 * file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582167825_50f2fdd363.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * One day, or 86,400,000 ms. It applies only when a load intent has no max-age extra;
	 * createLoadIntent always passes 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Reads the persisted status, so the answer reflects the last status any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||	status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet; mode 0 opens the file as private to the
	 * app.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0,
		                              ACTION_PREFIX.length() - 1), 0);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * The field feeds broadcastError and onDestroy, while the persisted copy feeds the static
	 * readers, so both must change together.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		writeStatus("STATUS", value);
	}


	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0,
		                              ACTION_PREFIX.length() - 1), 0);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit writes synchronously, so another thread calling readStatus right after
				// setStatus returns sees the new value.
				edit.commit();
			}
		}
	}


	public static String  getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * The time is taken before loading, and age is that time minus the file's timestamp. With
	 * maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, so the status becomes
	 * STALE and the method returns null. A future timestamp (negative age) also counts as stale,
	 * and maxAge 0 skips the check. A cancelled or failed load returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long age = now - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException ex)
			{
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an error
	 * broadcast. A successful save returns early, so only failures reach the lines at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null && !"".equals(filename)))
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
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	public Audioplayer_1582167825_50f2fdd363_PlaylistManager()
	{
		// The name is given to IntentService's worker thread.
		super("Audioplayer_1582167825_50f2fdd363_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582167825_50f2fdd363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so a write in progress can finish. The
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load reports exactly one outcome: an error for an empty name or a cancel, loaded
			// when a playlist was built, or not-loaded with the status loadPlaylist left.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after loading, so a cancel that lands mid-load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) ||
				        (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
		    		// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
		    		// ERROR_LOADING, so receivers can tell why nothing loaded.
		    		broadcastPlaylistNotLoaded(status, filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding keeps the current playlist's id, title, creator, location, info and
				// image. It takes the tracks from the four string-array resources whose ids the
				// intent carries.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if (expandedPlaylist != null)
				{
					playlistId = expandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
					               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							Resources res = this.getResources();

							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);

								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.creator = expandedPlaylist.creator;
									expander.location = expandedPlaylist.location;
									expander.info = expandedPlaylist.info;
									expander.image = expandedPlaylist.image;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after building, so a cancel from onStartCommand or onDestroy during
					// expand wins over the result.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The service, receivers and currentPlaylist all get the newly built
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);

						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// This is set before reading the current playlist; savePlaylist then sets SAVING
				// again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread. The intent is still passed to super and later hits the empty
	 * CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent != null) ? intent.getAction() : null;

		if (ACTION_CANCEL.equals(action))
		{
			this.cancelled = true;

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

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * currentPlaylist is set before sending, so a receiver can read the playlist through
	 * getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	private void  broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	/**
	 * The status comes from the field at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

}
