/*
 * Handles playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, where getStatus and the is* checks read it, and results go out as local
 * broadcasts. EXPAND and SAVE act on the static currentPlaylist, so a successful load or expand,
 * or setCurrentPlaylist, must come first. CANCEL is acted on in onStartCommand, which sets flags
 * that onHandleIntent checks once its work returns.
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

public class Audioplayer_1582093543_432e9fc4d8_PlaylistManager extends IntentService
{
   /**
    * Serves both as the shared-preferences file name and as the base of the action and broadcast
    * names. The extras use a different prefix without the numbered part.
    */
   private static final String PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.Audioplayer_1582093543_432e9fc4d8.PlaylistManager";
   private static final String ACTION_PREFIX = PREFS_NAME + ".";
   private static final String EXTRA_PREFIX = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.";

   // intent actions
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   // intent extras
   static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   /**
    * When this extra is absent, LOAD defaults to one day. A value of zero or less turns the age
    * check off.
    */
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   // broadcast action
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   // playlist loaded from file or expanded by the last expand request
   private static Playlist currentPlaylist;

   // status of the last operation; also persisted so other components can read it
   private volatile PlaylistStatus status;

   // kept so that loading, saving and expanding can be cancelled
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Because it is never reset, any later LOAD or EXPAND handled by the same instance also ends as
    * cancelled.
    */
   private volatile boolean cancelled;   // strictly a 1-way boolean switch
   
   private LocalBroadcastManager broadcaster;   // sends the status broadcasts of this service

   public Audioplayer_1582093543_432e9fc4d8_PlaylistManager()
   {
      super("Audioplayer_1582093543_432e9fc4d8_PlaylistManager");

      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds the LOAD intent that a caller passes to startService. Its result arrives later as a
    * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
    */
   static Intent createLoadIntent(final Context context, final String loadFilename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582093543_432e9fc4d8_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, loadFilename);
      
      // zero means the loaded copy is accepted whatever its age
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }
   
   /**
    * Returns the playlist only when the loader was neither cancelled nor failed and the age check
    * passes. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING; after a
    * cancelled or failed load without an exception, the status stays as it was.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      
      // Kept in the field so that onStartCommand and onDestroy can cancel it from another thread
      // while load() is running.
      loader = new Playlist.PlaylistLoader();            
      if (loader != null)
      {
         try
         {
            // time just before loading; compared with the loaded copy's timestamp to find out how old it is
            final long reference = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: with a max age of 86400000 and a copy saved 90000000 ms before
               // reference, diff is 90000000, which is larger, so the result is STALE.
               final long diff = reference - loader.timestamp;
               
               // with a positive max age, a copy that is too old or dated in the future is rejected
               if ((maxAgeMillisecs > 0) && (diff < 0 || diff > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);                  
               }
               else
               {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService hears of the playlist before the loaded broadcast is sent from
                  // onHandleIntent.
                  AudioService.onPlaylistLoaded(playlist);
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
      
      return playlist;
   }

   /*
    * reads the status persisted by this service
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains("STATUS")))
      {
         status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
      }
      
      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Lets another component supply the playlist that a later EXPAND or SAVE works on without a
    * LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or an empty or null filename ends at once with ERROR_SAVING and an error
    * broadcast. A successful write ends with SAVED and a saved broadcast.
    */
   private void savePlaylist(Playlist playlist, String saveFilename)
   {
      if ((playlist == null) || (saveFilename == null) || ("".equals(saveFilename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(saveFilename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field with a saving loader. While the status is SAVING, onDestroy
      // leaves this loader alone.
      if ((loader = new Playlist.PlaylistLoader(playlist)) == null)
      {
         return;
      }
      
      try
      {
         loader.save(this, saveFilename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(saveFilename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(saveFilename, null);
      }      
   }
   
   /**
    * Writes the field and then the preferences with a synchronous commit, so the static checks in
    * other components see the new status as soon as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      persistStatus("STATUS", this.status);
   }

   /**
    * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist gets the
    * playlist named in the broadcast.
    */
   private void broadcastPlaylistLoaded(String loadFilename, Playlist playlist)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      currentPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, loadFilename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(intent);
   }

   private void broadcastPlaylistNotLoaded(String loadFilename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status lets receivers tell STALE apart from NOT_FOUND or ERROR_LOADING.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, loadFilename);

      broadcaster.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // As with the loaded broadcast, the new playlist becomes current before receivers hear of
      // it.
      currentPlaylist = playlist;

      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String saveFilename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, saveFilename);
      
      broadcaster.sendBroadcast(intent);
   }

   private void persistStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(key, value.name());
            prefsEditor.commit();
         }
      }
   }
   
   /**
    * Carries the status as it is at send time. Filename and playlist id are added only when
    * non-null, so receivers must allow for either to be missing.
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

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Checks if the playlist is currently being expanded
    * 
    * @param contextWrapper usually an Activity
    * 
    * @return whether the persisted status is EXPANDING
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   /**
    * Checks if the playlist is currently being loaded or expanded
    * 
    * @param contextWrapper usually an Activity
    * 
    * @return whether the persisted status is LOADING or EXPANDING
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Checks if the playlist is currently being saved or expanded
    *
    * @param contextWrapper usually an Activity
    *
    * @return whether the persisted status is SAVING or EXPANDING
    */
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast method uses this manager, so it has to be set here before any intent is
      // handled.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // cancel a pending or running load, unless the loader is busy saving
      if ((status != PlaylistStatus.SAVING) &&
          (loader != null) && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      // stop a pending or running expansion
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * IntentService calls this on its single worker thread, one queued intent at a time; CANCEL
    * intents are intercepted earlier in onStartCommand.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
      {
         return;
      }

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is recorded before the filename is checked, so isLoading already reports true
         // while the request is being validated.
         setStatus(PlaylistStatus.LOADING);
         
         final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
         // defaults to one day
         final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

         if ((loadFilename == null) || ("".equals(loadFilename)))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(loadFilename, null);
            return;
         }

         final Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);
         
         // the result is dropped if this service, the loader or the expander was cancelled
         if ((cancelled) || 
             ((loader != null) && (loader.isCancelled())) ||
             ((expander != null) && (expander.isCancelled())))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(loadFilename, null);
            return;
         }
         
         if (loadedPlaylist != null)
         {
            if (loadedPlaylist != null)
            {
               broadcastPlaylistLoaded(loadFilename, loadedPlaylist);
            }

            return;
         }

         // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
         // ERROR_LOADING, or still LOADING when the loader failed without throwing.
         broadcastPlaylistNotLoaded(loadFilename);
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         
         // Needs a playlist already set by a successful load, an earlier expand or
         // setCurrentPlaylist.
         final Playlist playlist = getCurrentPlaylist();
         if (playlist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         final String playlistId = playlist.id;
         final int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;

         {
            // A missing extra becomes 0, which is not a resource id, so callers must supply all
            // four string-array ids.
            filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         }

         final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
         // Saving needs the flag set and a filename that is not empty. A missing (null) filename
         // still passes here, and savePlaylist then reports ERROR_SAVING.
         final boolean savePlaylistAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         
         Playlist expandedPlaylist = null;
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else if (playlist != null)
         {
            Resources res = getResources();
            if (res != null)
            {
               // expand the loaded playlist
               if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)
               {
                  String[] files = res.getStringArray(filesResourceId);
                  String[] titles = res.getStringArray(titlesResourceId);
                  String[] descriptions = res.getStringArray(descriptionsResourceId);
                  String[] trackTypes = res.getStringArray(trackTypesResourceId);

                  expander.description = playlist.description;
                  expander.artwork = playlist.artwork;
                  expander.author = playlist.author;
                  expander.version = playlist.version;
   
                  // The four arrays are passed side by side to expand, and build() turns the
                  // expander's result into the new playlist.
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
               }
            }
         }
         
         // the expansion was cancelled while it was running
         final boolean canceled = ((expander != null) && (expander.isCancelled()));

         if (canceled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
         }
         else
         {
            if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told of the expanded playlist before the broadcast makes it the
               // current one.
               AudioService.onPlaylistExpanded(expandedPlaylist);

               if (expandedPlaylist != null)
               {
                  broadcastPlaylistExpanded(expandedPlaylist);
               }
               
               // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
               // and ends as SAVED or ERROR_SAVING.
               if (savePlaylistAfterExpanding)
               {
                  savePlaylist(expandedPlaylist, saveFilename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever playlist is current at this moment. If none is set, savePlaylist reports
         // ERROR_SAVING.
         savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // cancellation is handled in onStartCommand()
      }
   }

   /**
    * Runs on the main thread. A CANCEL sets the flag, cancels any loader and expander, and asks
    * the service to stop. It then reaches the superclass, which still queues the intent for
    * onHandleIntent, where CANCEL does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // runs as soon as an intent arrives, even while onHandleIntent() is still busy with an earlier one

      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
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
         
         stopSelf();
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
}
