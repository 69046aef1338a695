/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions. Each step writes its PlaylistStatus into private
 * SharedPreferences through setStatus, so the static status checks can read it from any context,
 * and it reports the outcome as a local broadcast. The static currentPlaylist is shared state:
 * LOAD sets it, EXPAND reads and replaces it, SAVE writes it out. AudioService is given each
 * playlist that loads fresh or is expanded. CANCEL is caught in onStartCommand on the main thread,
 * so it can flag a loader or expander that is still running.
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

public class Audioplayer_1582702236_507a96ae75_PlaylistManager
extends IntentService
{
	/**
	 * Shared by every instance of the service and by static callers, and it stays set after the
	 * service stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1582702236_507a96ae75_PlaylistManager()
	{
		super("Audioplayer_1582702236_507a96ae75_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which load treats as accepting a playlist of
	 * any age; without this extra, onHandleIntent would use a one-day limit (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent= new Intent("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.LOAD", null, context, Audioplayer_1582702236_507a96ae75_PlaylistManager.class);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its age
	 * passes the check. Otherwise it returns null and leaves the outcome in status (STALE,
	 * NOT_FOUND or ERROR_LOADING), except on cancellation, where the caller sets the status.
	 */
	private Playlist load(String playlistFileName, long maxAgeMilliseconds)
	{
		Playlist playlist= null;

		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while load runs.
		loader= new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading starts, so the time spent reading the file does not count
				// toward the playlist's age.
				long timestamp0= System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// a positive maximum age rejects playlists that are older (or dated in the future)
					long diff= timestamp0 - loader.timestamp;
					// For example, with a maximum age of 60000 ms and a loader timestamp 90000 ms
					// before timestamp0, diff is 90000 and the playlist is reported STALE; a
					// maximum age of 0 or less skips the check.
					if (maxAgeMilliseconds <= 0 || (maxAgeMilliseconds > 0 && diff >= 0 && diff <= maxAgeMilliseconds))
					{
						playlist= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips saving and reports ERROR_SAVING through
	 * an error broadcast that carries the given name, if any.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		boolean saveError= false;

		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			// SAVING is set before the loader is replaced, and onDestroy does not cancel the
			// loader while status is SAVING, so a save in progress is left to finish.
			setStatus(PlaylistStatus.SAVING);
			
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFileName);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					saveError= true;
				}
			}
		}
		else
			saveError= true;

		if (saveError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * Keeps the field and the shared preferences in step; the preferences copy is what the static
	 * status checks read.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status= aStatus;
		putStatus("STATUS", status);
	}

	private void putStatus(String statusKey, PlaylistStatus val)
	{
		SharedPreferences prefs = getSharedPreferences("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusKey, val.name());
				// commit writes synchronously, so a status check made right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastExpanded(String playistId)
	{
		Intent intent= new Intent();
		intent.setAction("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playistId);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastLoaded(String playlistFileName, String playistId)
	{
		Intent intent= new Intent();
		intent.setAction("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(PlaylistStatus playlistStatus, String playlistFileName)
	{
		Intent intent= new Intent();
		intent.setAction("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", playlistStatus.name());
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String playlistFileName)
	{
		Intent intent= new Intent();
		intent.setAction("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status field, so it must be called after setStatus; the file name and
	 * the playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playistId)
	{
		Intent intent= new Intent();
		intent.setAction("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", filename);

		if (playistId != null)
			intent.putExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID", playistId);

		broadcaster.sendBroadcast(intent);
	}

	
	/**
	 * Reads the persisted status, so it reflects the last status any instance wrote, even when no
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status= getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status= getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored value that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status= PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	public static String getPrefsName()
	{
		return "com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster= LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is cancelled unless status is SAVING, which lets a save
	 * complete; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isRunning() || loader.isPending())
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. The LOAD, EXPAND and SAVE
	 * branches each set a starting status, do their work, then set a final status and broadcast
	 * the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist= null;
			String action = intent.getAction();

			if ("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName= intent.getStringExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; createLoadIntent always supplies 0, which
				// disables the age check.
				long maxAge= intent.getLongExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistFileName != null && !"".equals(playlistFileName))
				{
					playlist= load(playlistFileName, maxAge);

					// Checked after load returns, so a CANCEL that arrives mid-load is reported as
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is not
					// replaced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (playlist != null)
					{
						// Only a successful load replaces currentPlaylist; a null result is
						// reported by broadcastNotLoaded with the status that load left behind.
						currentPlaylist= playlist;
						broadcastLoaded(playlistFileName, playlist.id);
					}
					else
						broadcastNotLoaded(status, playlistFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if ("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId= null;

				boolean saveAfterExpanding= false;

				Playlist.PlaylistExpander expander= null;

				Playlist playlist0= currentPlaylist;

				if (playlist0 != null)
				{
					playlistId= playlist0.id;

					// The four ids must name existing string-array resources; the default 0 names
					// none, and getStringArray throws Resources.NotFoundException for an unknown
					// id.
					int filesResourceArrayId= intent.getIntExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceArrayId= intent.getIntExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceArrayId= intent.getIntExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceArrayId= intent.getIntExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String playlistFileName= intent.getStringExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so with SAVE_AFTER_EXPANDING
					// set and no name, the save step still runs and reports ERROR_SAVING.
					saveAfterExpanding= !"".equals(playlistFileName) && intent.getBooleanExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist0.id);
						playlist= null;
					}
					else if (playlist0 != null)
					{
						Resources resources= getResources();

						if (resources != null)
						{
							expander= new Playlist.PlaylistExpander(playlist0.id, playlist0.title);
							if (expander != null)
							{
								// Published to the field so that a CANCEL handled in
								// onStartCommand can stop this expansion.
								this.expander= expander;

								String[] filesList= resources.getStringArray(filesResourceArrayId);
								String[] titlesList= resources.getStringArray(titlesResourceArrayId);
								String[] descriptionsList= resources.getStringArray(descriptionsResourceArrayId);
								String[] trackTypeStrings= resources.getStringArray(trackTypesResourceArrayId);

								// The header fields are copied from the current playlist so the
								// expanded one keeps them; the id and the title go in through the
								// constructor.
								expander.creator= playlist0.creator;
								expander.location= playlist0.location;
								expander.info= playlist0.info;
								expander.image= playlist0.image;

								playlist= expander.expand(filesList, titlesList, descriptionsList, trackTypeStrings).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported by the cancelled check above
					}
					else if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced and receivers are told.
						AudioService.onPlaylistExpanded(playlist);

						currentPlaylist= playlist;
						broadcastExpanded(playlist.id);

						// Saving uses the file name carried by this EXPAND intent.
						if (saveAfterExpanding)
							savePlaylist(playlist, playlistFileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so EXPAND needs a prior
					// successful LOAD or a call to setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if ("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName= intent.getStringExtra("com.exampledev.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME");
				playlist= currentPlaylist;
				savePlaylist(playlist, playlistFileName);
			}
			else if ("com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so it can flag cancellation while the worker is inside load or
		// expand. The cancelled flag is never cleared, so a LOAD or EXPAND still queued in this
		// instance is reported as cancelled. The CANCEL intent is still passed to super and
		// reaches onHandleIntent, which ignores it.
		if (intent != null && "com.exampledev.kumpulanlagureligiramadhan.Audioplayer_1582702236_507a96ae75.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled= true;

			if (loader != null)
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
