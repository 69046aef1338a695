package com.norridor.kumpulanlagureligiramadhan;

import android.app.AlarmManager;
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
 * The <strong>PlaylistManager</strong> IntentService contains methods for
 * LOADing, EXPANDing and SAVing Playlist objects, in a background thread.
 * <p />
 * When LOADing, reads a Playlist from a previously saved file.
 * <p />
 * When EXPANDing, builds the entries of the current Playlist from string-array
 * resources.
 */

public class Audioplayer_1582703789_80f496e46b_PlaylistManager extends IntentService {
	/**
	 * Also returned by getActionPrefix, so receivers can re-broadcast under the same prefix.
	 */
	static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703789_80f496e46b.PlaylistManager.";
	// broadcast action for sending the status
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// broadcast action for sending a newly built playlist
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// broadcast action for sending a newly built playlist
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// broadcast action for sending that a playlist was not loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// broadcast action for sending that a playlist was saved to the file
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// action for EXPANDing the current Playlist
	public static final String EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	// action for LOADing a local file
	public static final String LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	// action for stopping the LOAD and/or EXPAND process
	public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	// action for SAVing the current Playlist to a local file
	public static final String SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	// extra key storing the current playlist status
	public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";
	// extra key storing the current playlist ID
	public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
	// extra key storing the filename to save or load
	public static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
	// extra key storing a Playlist object's files, descriptions, titles and
	// track types in string-array resources
	public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// extra key storing the user-defined maximum acceptable age of a saved
	// playlist
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// extra key: after expanding, the Playlist is saved to the given file
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// a cache of the 'current' playlist
	private static Playlist currentPlaylist;

	/**
	 * Create an Intent to set off a LOAD action for a given filename.
	 *
	 * @param context  the Context within which the Intent is created.
	 * @param filename the file containing the saved playlist. May be null.
	 * @return an Intent object, ready to start this service with.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Max age 0 disables the age check in loadPlaylist, so intents built here accept a saved
		// playlist of any age. The 24-hour default in onHandleIntent applies only when this extra
		// is absent.
		final Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audioplayer_1582703789_80f496e46b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// indicates the current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// a background task for loading or saving a playlist file
	private volatile Playlist.PlaylistLoader storage;
	// a background task for building up a Playlist from resources
	private volatile Playlist.PlaylistExpander builder;
	// true IFF the service has been cancelled
	private volatile boolean cancelled;
	// LocalBroadcastManager for sending status updates with new playlists
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create a new PlaylistManager to perform background playlist LOAD and SAVE
	 * operations.
	 */
	public Audioplayer_1582703789_80f496e46b_PlaylistManager()
	{
		super("Audioplayer_1582703789_80f496e46b_PlaylistManager");
	}

	/**
	 * Loads a playlist from the file at the given filename.
	 *
	 * @param filename           the file to load.
	 * @param maxAgeMilliseconds the maximum accepted age of the saved playlist, or
	 *                           0 or less for no limit.
	 * @return the loaded Playlist, or null if no playlist could be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage == null)
			return playlist;
		PlaylistStatus currentStatus;
		try
		{
			// Time is taken before the load, so a file saved during a slow load gives a negative
			// age and is treated as stale.
			final long now = System.currentTimeMillis();
			this.storage.load(this, filename);
			if (this.storage.isCancelled() || this.storage.hasFailed())
			{
				// cancelled or failed: no playlist
				if (this.storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			final long age = now - this.storage.timestamp;
			if (maxAgeMilliseconds > 0)
			{
				// A negative age (timestamp in the future) is rejected just like one that is too
				// old. Both checks apply only when a positive limit is given.
				if (age < 0 || age > maxAgeMilliseconds)
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = this.storage.getPlaylist(this);
			currentStatus = PlaylistStatus.FRESH;
			setStatus(currentStatus);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e)
		{
			currentStatus = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e)
		{
			e.printStackTrace();
			currentStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only from the catch blocks. A missing file maps to NOT_FOUND and any other
		// IOException to ERROR_LOADING.
		setStatus(currentStatus);
		return playlist;
	}

	/**
	 * @param context a ContextWrapper, e.g. the application, whose Shared
	 *                Preferences hold the status.
	 * @return the current PlaylistStatus of the application.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must be the same preferences name as in putStatus. The status is persisted there so the
		// static isLoading.../isSaving... queries can read it without a service instance.
		final SharedPreferences sp = context.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703789_80f496e46b.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return the action prefix to be used when re-broadcasting status
	 * notifications
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current Playlist. A cached version of this Playlist is used as a
	 * sort of global state.
	 *
	 * @param playlist a Playlist object, or null. Replaces the cached version of
	 *                 this Playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist in the given file.
	 *
	 * @param playlist a newly-created list of playlist entries.
	 * @param filename a reference to a local file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		PlaylistStatus currentStatus;
		// An empty or null filename, or no playlist, goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename))
			currentStatus = PlaylistStatus.ERROR_SAVING;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null)
				return;
			try
			{
				this.storage.save(this, filename);
				currentStatus = PlaylistStatus.SAVED;
				setStatus(currentStatus);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e)
			{
				e.printStackTrace();
			}
			currentStatus = PlaylistStatus.ERROR_SAVING;
		}
		// Status must be set before broadcastError, which reads this.status into the broadcast.
		setStatus(currentStatus);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status in the Shared Preferences file.
	 *
	 * @param status the current PlaylistStatus of the PlaylistManager.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The in-memory copy feeds broadcast extras. The persisted copy serves other components.
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts an Intent indicating that the playlist was saved to the given
	 * filename.
	 *
	 * @param filename the named file to which the Playlist was saved.
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store data in the Shared Preferences file for our package.
	 *
	 * @param status a PlaylistStatus instance
	 * @param key    a string, under which the data will be stored.
	 */
	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sp = getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582703789_80f496e46b.PlaylistManager", 0);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an Intent indicating that there was an error.
	 *
	 * @param filename   the file concerned, or null.
	 * @param playlistId the ID of the playlist concerned, or null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves a cached Playlist, if the service has one.
	 *
	 * @return the cached Playlist object, or null if none has been loaded or
	 * expanded yet.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param context the current ContextWrapper
	 * @return true iff the PlaylistManager is currently EXPANDing playlist data.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the current ContextWrapper
	 * @return true iff the PlaylistManager is currently executing a LOAD or EXPAND
	 * command.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the current ContextWrapper
	 * @return true iff the PlaylistManager is currently executing a SAVE or EXPAND
	 * command.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called upon creating the background PlaylistManager service.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If we are destroyed whilst a process is running, stop it.
	 */
	@Override
	public void onDestroy()
	{
		// stop a running load, but let a save complete
		if (this.status != PlaylistStatus.SAVING && this.storage != null
				&& (this.storage.isPending() || this.storage.isRunning()))
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
			this.builder.cancel();
		super.onDestroy();
	}

	/**
	 * Handles a LOAD, EXPAND or SAVE Intent on the worker thread.
	 *
	 * @param intent can be null.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (LOAD_PLAYLIST.equals(action))
		{
			// Set first, so isLoadingOrExpanding reports true for the whole load, including the
			// filename check.
			setStatus(PlaylistStatus.LOADING);
			// load from a saved playlist file
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxSaveTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * AlarmManager.INTERVAL_HOUR);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// load the playlist from that file
			Playlist playlist = this.loadPlaylist(filename,
					maxSaveTimeMillis);
			// Cancellation is tested before the null check, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (this.cancelled || this.storage != null && this.storage.isCancelled()
					|| this.builder != null && this.builder.isCancelled())
			{
				// cancel loading here
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null)
			{
				/*
				 * no playlist, e.g. excessive age: broadcast a failure notice to
				 * any relevant Activities and Services
				 */
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// include the PlaylistManager's status to date
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			} else
			{
				// Playlist was loaded and fresh
				if (playlist != null)
				{
					// broadcast the loaded Playlist
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is updated before sending, so receivers calling getCurrentPlaylist
					// see the new playlist.
					Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The cached playlist supplies the id, name and metadata. EXPAND therefore requires a
			// prior LOAD or setCurrentPlaylist.
			final Playlist playlist0 = Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist;
			if (playlist0 == null)
			{
				// no Playlist to expand, raise an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist0.id;
			// A missing extra gives resource ID 0. getStringArray then throws
			// Resources.NotFoundException, so callers must pass all four array IDs.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only "" is excluded here. A null filename still enables saving, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (this.cancelled)
			{
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist0.id);
				return;
			} else
			{
				// Each break leaves playlist null, which the checks below report as
				// ERROR_EXPANDING.
				each_playlist:
				{
					final Resources resources = getResources();
					if (resources == null)
						break each_playlist;
					this.builder = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
					if (this.builder == null)
						break each_playlist;
					final String[] urls = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
					this.builder.description = playlist0.description;
					this.builder.baseUrl = playlist0.baseUrl;
					this.builder.imageUrl = playlist0.imageUrl;
					this.builder.genre = playlist0.genre;
					playlist = this.builder.expand(urls, titles, descriptions, trackTypeArray).build();
				}
			}
			// Cancellation wins over the null check, so a cancelled build reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (this.builder != null && this.builder.isCancelled())
			{
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null)
			{
				// error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// successfully expanded
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null)
			{
				// and then broadcast a message saying so
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// store the new playlist as the current one
				Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
			if (saveAfterExpanding)
			{
				// save the expanded Playlist
				savePlaylist(playlist, filename);
				return;
			}
		} else if (SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// A null cache or a missing filename ends in ERROR_SAVING with an error broadcast.
			savePlaylist(Audioplayer_1582703789_80f496e46b_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Called for each start request, before the Intent is queued for
	 * onHandleIntent.
	 *
	 * @param intent         an Intent, possibly with parameters.
	 * @param startFlags     any flags set on the start request.
	 * @param startArguments the start id of this request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int startFlags, final int startArguments)
	{
		// onStartCommand runs on the main thread before queuing, so CANCEL takes effect even while
		// a LOAD or EXPAND is running on the worker thread.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			// also pass cancel() operation onward to the background processes
			if (this.storage != null)
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// ... and the expander
			if (this.builder != null)
				this.builder.cancel();
			// The flag stays set on this instance, so any later LOAD or EXPAND handled by it
			// counts as cancelled.
			stopSelf();
		}
		// CANCEL is still queued, but onHandleIntent matches no branch for it and does nothing.
		return super.onStartCommand(intent, startFlags, startArguments);
	}
}
