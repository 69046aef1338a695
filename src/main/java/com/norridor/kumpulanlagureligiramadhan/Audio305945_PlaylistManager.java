/*
 * Runs playlist work on the IntentService worker thread. A load request reads a stored playlist
 * through Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand
 * request rebuilds the shared current playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save request writes the current playlist to a file. Each status
 * change is kept in a field and in shared preferences, so other components can query it through
 * the static is... helpers. Results go out as local broadcasts, and cancel intents are caught in
 * onStartCommand before they reach the queue.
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

public class Audio305945_PlaylistManager extends IntentService
{
   /**
    * Static so it outlives each service instance, which stops once its queue empties. Expand and
    * save read it, so a successful load or a call to setCurrentPlaylist has to come first.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onStartCommand and onDestroy touch these on the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * setStatus mirrors this value into shared preferences, and every broadcast carrying
    * EXTRA_STATUS reads it from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel intent in onStartCommand; a fresh service instance starts with it false.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcaster;

   /**
    * Ends with a dot, so action and broadcast names are appended directly; the preferences file
    * name is this prefix with the trailing dot removed.
    */
   public static final String ACTION_PREFIX = "com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.";

   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   // PlaylistManager specific info for persistent storage
   public static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));

   // Extra keys
   public static final String EXTRA_FILES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent sends 0.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS";

	// Default maximum age (in milliseconds) of a loaded playlist (default equals 24 hours):
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

   public Audio305945_PlaylistManager()
   {
      // The name given to super names the single worker thread that runs onHandleIntent.
      super("Audio305945_PlaylistManager");
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created before any intent is handled, so every broadcast method can use it.
      localBroadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // While saving, playlistLoader holds the loader doing the write (see savePlaylist), so that
      // loader is left alone in that state.
      if (status != PlaylistStatus.SAVING
          && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	   if (intent == null)
	   {
	      return;
	   }
	   
	   String action = intent.getAction();

      // Intents are handled one at a time on the worker thread, so load, expand and save never
      // overlap inside one instance.
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An absent extra means 24 hours.
         long maxAgeMilliseconds =
             intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
         
         // Missing filename?
         if (filename == null || "".equals(filename))
         {
            // A null or empty name fails at once; a null filename is simply left out of the error
            // broadcast.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         // Attempt to load playlist
         Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

         // If cancelled or either loading or expanding was cancelled
         if (cancelled
             || (playlistLoader != null && playlistLoader.isCancelled())
             || (playlistExpander != null && playlistExpander.isCancelled()))
         {
            // Checked after loadPlaylist returns, because the flag and the loader and expander
            // states are changed from the main thread while the load runs. Any cancel overrides a
            // successful result, and no playlist is broadcast.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         // If loaded successfully
         if (playlist != null)
         {
            // This also makes the loaded playlist the shared current playlist.
            broadcastPlaylistLoaded(playlist, filename);
         }
         // If NOT loaded successfully
         else
         {
            // Receivers tell the reason from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist, or still LOADING when the loader reports failure without throwing.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(broadcastIntent);
         }
      }

      // If expanding
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist expandedPlaylist = null;
         // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist during
         // expansion.
         Playlist currPlaylist = currentPlaylist;
         String playlistId = null;
         int filesResId = 0;
         int titlesResId = 0;
         int descriptionsResId = 0;
         int trackTypesResId = 0;
         String filename = "";
         boolean saveAfterExpanding = false;

         // Make sure we have a current playlist
         if (currPlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         playlistId = currPlaylist.id;

         // Make sure we have compatible extras
         filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saving after expansion needs a filename that is not empty and the extra set to true. A
         // null filename passes this test; for example, a null name with the flag true gives true
         // here, and savePlaylist then reports ERROR_SAVING.
         saveAfterExpanding = 
             !"".equals(filename) &&
                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylist.id);
         }
         else if (currPlaylist != null)
         {
            Resources resources = getResources();
            if (resources != null)
            {
               // The expander starts from the current playlist's id and name and copies its
               // description, author, category and language, so only the tracks come from the
               // resources.
               playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id,
                   currPlaylist.name);
               if (playlistExpander != null)
               {
                  String[] fileNames = resources.getStringArray(filesResId);
                  String[] trackNames = resources.getStringArray(titlesResId);
                  String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  playlistExpander.description = currPlaylist.description;
                  playlistExpander.author = currPlaylist.author;
                  playlistExpander.category = currPlaylist.category;
                  playlistExpander.language = currPlaylist.language;
                  // The four arrays are passed in this order: file names, titles, descriptions,
                  // track types.
                  expandedPlaylist = playlistExpander.expand(fileNames, trackNames,
                      trackDescriptions, trackTypes).build();
               }
            }
         }

         // If either loading or expanding was cancelled
         if (playlistExpander != null && playlistExpander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         // If expanded successfully
         if (expandedPlaylist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService is told before receivers get the broadcast, and
            // broadcastPlaylistExpanded makes the expanded playlist the current one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            // If expanded successfully
            if (expandedPlaylist != null)
            {
               broadcastPlaylistExpanded(expandedPlaylist);
            }

            // If saving after expanding
            if (saveAfterExpanding)
            {
               // Status then moves to SAVING and on to SAVED or ERROR_SAVING, each outcome with
               // its own broadcast after the EXPANDED one.
               savePlaylist(expandedPlaylist, filename);
            }
         }
         // If NOT expanded successfully
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      }

      // If saving (typically not from an Activity)
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever current playlist is held; with none, savePlaylist reports ERROR_SAVING.
         Playlist playlist = currentPlaylist;
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, filename);
      }

      // If cancelling
      else if (ACTION_CANCEL.equals(action))
      {
         // Handled in onStartCommand()
      }
	}


   /**
    * Loads the specified playlist.
    * 
    * @param filename The name of the file.
    * @param maxAgeMilliseconds The maximum age of the stored playlist, or 0 for no limit.
    * 
    * @return the loaded Playlist or null
    */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
	   Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The start time is taken before the load, so a slow read does not add to the measured
            // age.
            long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // A cancelled or failed load leaves the result null and the status unchanged here.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               // diff is the stored playlist's age when the load began. For example, a timestamp
               // 1000 ms before the start with a maximum of 500 gives diff 1000 > 500, so the
               // status is STALE and null is returned. A negative diff (a timestamp after the
               // start) also counts as stale, and a maximum of 0 skips the check.
               long diff = startTime - playlistLoader.timestamp;
               if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService learns of the playlist before the load broadcast is sent.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // A separate status from read errors, so receivers can tell a missing file from an
            // unreadable one.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
	}


   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // The field is reused for the write, so a cancel from onStartCommand reaches this loader
         // too, while onDestroy skips it during SAVING.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null)
         {
            return;
         }
         try
         {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }


   /**
    * Handles cancel requests immediately, before they reach the worker queue.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread as the intent arrives, so a cancel takes effect while the worker
      // is still busy with an earlier intent. The cancel intent is still handed to super and
      // queued, where onHandleIntent does nothing with it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (playlistLoader != null)
         {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }


   // Keeps the status in memory and in the shared preferences
   private void setStatus(PlaylistStatus status)
   {
      // The field serves broadcasts within this instance; the stored copy serves the static status
      // queries.
      this.status = status;
      saveStatus("STATUS", status);
   }


   // Broadcasts
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name is always included, so receivers can read the cause of the error.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcaster.sendBroadcast(intent);
   }


   private void broadcastPlaylistLoaded(Playlist playlist, String filename)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Set only when broadcasting a real playlist, so a stale or failed load keeps the
         // previous current playlist.
         currentPlaylist = playlist; // Besides sending its id as an extra below
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         localBroadcaster.sendBroadcast(intent);
      }
   }


   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist; // Besides sending its id as an extra below
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         localBroadcaster.sendBroadcast(intent);
      }
   }


   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcaster.sendBroadcast(intent);
   }


   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }


   static Intent createLoadIntent(Context context, String filename)
   {
      // An explicit intent aimed at this service; a max age of 0 turns off the age check, so the
      // stored playlist loads however old it is.
      Intent intent = new Intent(Audio305945_PlaylistManager.ACTION_LOAD, null, context,
          Audio305945_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }


   static PlaylistStatus getStoredStatus(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      String statusKey = "STATUS";
      String statusString = null;
      SharedPreferences sp = null;

      // Get the status of loading or expanding
      sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
      // The stored status outlives service instances. valueOf throws IllegalArgumentException if
      // the stored text matches no PlaylistStatus constant.
      if (sp != null && sp.contains(statusKey))
      {
         statusString = sp.getString(statusKey, PlaylistStatus.UNKNOWN.name());
         playlistStatus = PlaylistStatus.valueOf(statusString);
      }
      return playlistStatus;
   }


   /**
    * Lets callers give expand and save a playlist without going through a load.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   /**
    * True only while the last stored status is EXPANDING; once work ends the status moves on, for
    * example to EXPANDED or an error.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return getStoredStatus(context) == PlaylistStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStoredStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }


   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStoredStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }


   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences sp =
          getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
      if (sp != null)
      {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the status is stored before any
            // broadcast that follows.
            editor.commit();
         }
      }
   }
}
