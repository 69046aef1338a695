/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in the static currentPlaylist, and reports each outcome through
 * LocalBroadcastManager intents. onHandleIntent dispatches on the intent action: loadPlaylist and
 * savePlaylist drive a Playlist.PlaylistLoader, while expansion builds a Playlist.PlaylistExpander
 * from the current playlist and four string-array resources. Each step records a PlaylistStatus
 * through setStatus, which updates both the volatile field and a SharedPreferences entry that the
 * static getStatus and is* helpers read. Cancellation arrives in onStartCommand on the main thread
 * and reaches the worker through volatile flags and the loader and expander objects.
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
 * The Playlist Manager service loads, saves and expands playlists.
 * 
 * It accepts the following Intents:
 * ACTION_LOAD: Loads a playlist from local storage into memory.
 * ACTION_EXPAND: Expands the playlist currently in memory by matching
 * local media file names with other playlist properties listed in
 * string arrays.
 * ACTION_SAVE: Saves a playlist currently in memory to a local
 * file {@link Playlist} for details about playlist files.
 * ACTION_CANCEL: Cancels any current load or expand operation, if running.
 */
public class Audio305935_PlaylistManager extends IntentService {
	/**
	 * Broadcast action names also start with ACTION_PREFIX, while extra keys use the shorter
	 * EXTRAS_PREFIX, so receivers must use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audio305935.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";
	public static final String FILENAME_EXTRA = EXTRAS_PREFIX + "extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String FILES_RES_ID_EXTRA = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREF_NAME = "com.norridor.kumpulanlagureligiramadhan.Audio305935.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Every broadcast carries this category, and LocalBroadcastManager only delivers to a filter
	 * that lists all of an intent's categories, so receivers need CATEGORY_DEFAULT in their
	 * filters.
	 */
	private static final String DEFAULT_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	static final String STATUS_EXTRA = EXTRAS_PREFIX + "extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty; load and expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted STATUS pref; broadcastError and the not-loaded broadcast copy its name
	 * into STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of a load and also the one created by savePlaylist, so cancellation and
	 * onDestroy act on whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio305935_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a load started
		// through this intent accepts a file of any age.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		
		return intent;
	}
	
	/**
	 * Reads the persisted status so code without the service instance can query it, returning
	 * UNKNOWN when nothing has been stored; putStatusPref only stores name() values, which valueOf
	 * maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	public Audio305935_PlaylistManager() {
		super("Audio305935_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(Audio305935_PlaylistManager.this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because onStartCommand runs on the
		// main thread at once, while queued intents wait until the running load or expand
		// finishes.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call still queues the cancel intent; onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);		
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so it is left running; expansion is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending()
					|| playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
				|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default only applies when the extra is absent; createLoadIntent
				// always sets it to zero.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // default max age is one day
				
				Playlist playlist = null;
				
				if ((filename == null)
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {				
					playlist = loadPlaylist(filename, maxAge);
				
					// Cancellation is tested before the null result because a cancelled loader
					// returns null without changing status, which would otherwise go out as a
					// not-loaded broadcast with status LOADING.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED_ACTION);
						i.addCategory(DEFAULT_CATEGORY);
						
						// Stored before sendBroadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						
						i.putExtra(FILENAME_EXTRA, filename);
						i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					else {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_ACTION);
						i.addCategory(DEFAULT_CATEGORY);
						// This carries the reason loadPlaylist recorded: STALE, NOT_FOUND,
						// or ERROR_LOADING, which also covers a loader that reported failure.
						i.putExtra(STATUS_EXTRA, status.name());
						i.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist template = currentPlaylist;
				if (template != null) {
					// The expanded playlist keeps the template's id and title; newId is also the
					// id sent in error broadcasts.
					String newId = template.id;
					
					// Missing res id extras default to 0; getStringArray throws
					// Resources.NotFoundException for an id that names no string array, so callers
					// must supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String newFilename = intent.getStringExtra(FILENAME_EXTRA);
					
					// Saving needs both the flag and a filename; a null filename passes this test
					// but savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding = !"".equals(newFilename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);						
					}
					else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							newId = template.id;
							
							playlistExpander = new Playlist.PlaylistExpander(newId, template.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the template so the built playlist
								// carries it over.
								playlistExpander.description = template.description;
								playlistExpander.copyright = template.copyright;
								playlistExpander.author = template.author;
								playlistExpander.link = template.link;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked even when build produced a playlist, so a cancelled expansion never
					// replaces currentPlaylist or triggers a save.
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the expanded playlist, not the template.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_ACTION);
							i.addCategory(DEFAULT_CATEGORY);
	
							currentPlaylist = playlist;
							
							i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, with status
						// moving from EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Uses whatever currentPlaylist holds when this intent is handled; a null playlist
				// or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the age is measured from when the request started, not
				// after reading.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// With maxAge 86,400,000 ms and a timestamp two days old, age is 172,800,000,
				// above maxAge, so STALE is set and null returned; a future timestamp gives a
				// negative age and is stale too.
				long age = now - playlistLoader.timestamp;
				if (maxAge > 0l
					&& (age < 0l || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
				}
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first for a
				// missing file to be reported apart from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value once this returns;
	 * broadcastError reads the field, so callers set status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatusPref(STATUS_PREF, status);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in playlistLoader, so a cancel request during the save marks this saver
			// CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_ACTION);
		i.addCategory(DEFAULT_CATEGORY);
		i.putExtra(FILENAME_EXTRA, filename);
		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must allow either to be missing;
	 * STATUS_EXTRA is always present and holds the last status set.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(DEFAULT_CATEGORY);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			i.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
}
