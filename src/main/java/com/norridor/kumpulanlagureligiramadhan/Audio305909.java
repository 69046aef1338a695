package com.norridor.kumpulanlagureligiramadhan;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norridor.kumpulanlagureligiramadhan.AudioService.PlaybackState;
import com.norridor.kumpulanlagureligiramadhan.CacheItem.CacheState;
import com.norridor.kumpulanlagureligiramadhan.Playlist.AdvanceReason;
import com.norridor.kumpulanlagureligiramadhan.Playlist.RepeatMode;
import com.norridor.kumpulanlagureligiramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click and context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateContextMenu.
 */
public class Audio305909 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

 private static boolean firstRun = true;
 /**
  * Static, so one checker is shared by every instance; isParentReachable queries it with the
  * "material" key.
  */
 private static AndromoActivity.ParentChecker toolbarChecker = new AndromoActivity.ParentChecker();

 /**
  * -1 means not yet resolved; onCreate fills it from AppDefaults, and the share fallback passes it
  * to getDefaultTitle to obtain the app name.
  */
 int themeId = -1;
 /**
  * Scroll offset of the track-info dialog; it is captured in onSaveInstanceState and reapplied by
  * onPrepareDialog after layout.
  */
 int infoScrollY;
 /**
  * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
  * clear it, and onCreate uses it to choose the playlist load age.
  */
 boolean showingTrackInfo;

 /**
  * Content of the track-info dialog, filled either by showTrackInfo or by the metadata callback in
  * onPrepareDialog, and read back by onPrepareDialog case 2. Empty or null fields hide their
  * section.
  */
 String infoTitle, infoAlbum, infoArtist, infoYear;
 String infoShoutcast, infoDescription;

 /**
  * The item whose info is being fetched while progress dialog 3 is up; context-menu group 6 sets
  * it, and a finished or cancelled load clears it. It is parcelled into the saved state so the
  * fetch can restart after recreation.
  */
 AudioItem pendingItem;
 TrackInfoTask infoTask;
 /**
  * Uri of the last live stream whose info lookup came back empty; hasChangedHtml compares against
  * it so the same uri is not fetched again. Volatile so that a write is seen by any thread that
  * reads it.
  */
 volatile String lastFailedHtml;

 private CacheSyncTask cacheTask;

 /**
  * Starts a cache sync. task for the playlist, unless one is running.
  */
 private void startCacheSync() {
  // Only one sync runs at a time: a new task is made when none exists or the last one finished, so
  // calls made while one is pending or running are dropped rather than queued. An AsyncTask can
  // execute only once, which is why a fresh instance is built each time.
  if (cacheTask==null||cacheTask.getStatus()==AsyncTask.Status.FINISHED) {
   cacheTask = new CacheSyncTask();
   // The task reads playlist, player and cacheService through this back-reference, so those fields
   // must be set before it runs to get a useful result.
   cacheTask.activity = this;
   cacheTask.execute();
  }
 }
 /**
  * True when the track resources need the playlist manager to expand them; then the playlist is
  * loaded, expanded and saved through that service instead of being built in place.
  */
 private boolean playlistExpandable;
 /**
  * Remembers that a refresh animation was requested before the refresh menu item existed;
  * onCreateOptionsMenu replays it, and it is kept in the saved state.
  */
 private boolean refreshAnimating;
 /**
  * Whether the options menu keeps the refresh item at all; it is true only for an expandable
  * playlist.
  */
 private boolean refreshNeeded;
 /**
  * Set when a non-configuration instance is being retained, cleared again in onPause.
  */
 private boolean retainingInstance;

 /**
  * Created with the activity, so posted runnables run on the thread that built it; task callbacks
  * post dialog changes through it.
  */
 private final Handler handler = new Handler();

 protected LinearLayoutManager layoutManager;
 protected RecyclerView recyclerView;

 /**
  * Service instance taken from the binder; null until connected and nulled in onDestroy, so each
  * use is guarded.
  */
 private AudioService player;
 private AudioCacheService cacheService;
 private Playlist playlist;
 private TextView titleView;
 private SeekBar seekBar;
 private View infoView;

 /**
  * Starts as STREAM and is replaced from PodcastPreferences in onStart.
  */
 private PlayerType playerType = PlayerType.STREAM;

 /**
  * A single Toast is reused so that a new message replaces the text of the previous one instead of
  * queueing another toast.
  */
 private Toast toast = null;
 /**
  * Last text passed to setTrackTitle; several places compare it with the no_track string to decide
  * whether the title should be replaced or cleared.
  */
 private String statusText;
 private MenuItem refreshItem;

 /**
  * Cleared when the cache service disconnects.
  */
 private CacheController pendingRequest;

 private AudioServiceReceiver playerReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private SetRingtoneReceiver ringtoneReceiver;

 private LocalBroadcastManager broadcastManager;
 private TextView currentTimeView;
 private TextView totalTimeView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 /**
  * Bind bookkeeping: bindRequested is set as soon as bindService is called, so onStart does not
  * bind twice before onServiceConnected arrives, and onStop unbinds when either flag is set.
  */
 private boolean cacheBound;
 private boolean serviceBound = false;
 private boolean bindRequested = false;

 /**
  * Feature switches: each one gates its context-menu entry and the handling of that entry, and
  * shareMenuEnabled keeps or removes the share action in the options menu.
  */
 private boolean ringtoneEnabled = true;
 private boolean notificationEnabled = true;
 private boolean alarmEnabled = true;
 private boolean shareTrackEnabled = true;
 private boolean shareMenuEnabled = true;

 /**
  * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch, and autoPlayPending is
  * set for a fresh launch that did not come from a notification. Whichever of onServiceConnected
  * or refreshList first sees both playlist and player consumes them.
  */
 private boolean autoPlayPending;
 private int autoPlayTrack = -1;
 /**
  * Flips on every blinker tick, so the time readout alternates between visible and invisible.
  */
 private boolean blinkVisible = false;
 private int displayRotation = -1;
 /**
  * Pending permission work: the request type (1 ringtone, 2 notification, 3 alarm, matching the
  * context-menu groups) and the track index, kept across the permission dialogs and the settings
  * screen; -1 means nothing is pending.
  */
 private int pendingItemIndex = -1;
 private int pendingPermissionRequest = -1;

 /**
  * Starting tint values; applyToolbarColors overwrites primaryColor when a toolbar theme resolves
  * or a swatch color arrives, and accentColor whenever it runs.
  */
 private int accentColor = -536870913;
 private int primaryColor = -536870913;
 /**
  * Background color taken from onToolbarSwatchReady and applied to the music controls bar.
  */
 private int swatchColor;

 /**
  * Connection to AudioService: on connect it reads the player, refreshes the controls, adopts or
  * supplies the playlist and performs any pending auto-play.
  */
 private ServiceConnection playerConnection = new ServiceConnection() {
  @Override
  public final void onServiceConnected(ComponentName arg0, IBinder binder) {
   // The binder carries a reference to the service; the null checks that follow allow for player
   // being null.
   player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
   serviceBound = true;
   // Now that player state is readable, the seek bar, times, title and buttons are brought up to
   // date before the playlist is reconciled.
   updatePlaybackUi();
   // a paused player makes the time readout blink
   if (player!=null&&isPlayingCurrentPlaylist()) {
    if (player.getPlaybackState()==PlaybackState.Paused) {
     if (blinker!=null) {
      blinker.start();
     }
    }
   }
   // if the player does not have a playlist, use ours; if the player's
   // playlist matches ours, use the player's
   if (playlist!=null&&player!=null) {
    // An empty or missing player playlist is replaced by ours; every setPlaylist call in this
    // class resets trackIndex to 0 and most also switch autoplay off.
    Playlist incoming = player.getPlaylist();
    if (incoming==null||incoming.size()==0) {
     player.setPlaylist(playlist);
     player.trackIndex = 0;
     player.setAutoPlay(false);
    } else {
     // On a match the player's instance replaces ours, so both refer to one object and the adapter
     // shows the player's live current item; a non-matching player playlist is left untouched.
     if (playlist.matches(incoming)) {
      playlist = incoming;
      player.trackIndex = 0;
      player.setAutoPlay(false);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter!=null) {
       adapter.setPlaylist(incoming);
      }
     }
    }
    // Both pending flags are cleared after playing, so a later refreshList does not start the
    // track a second time.
    if (autoPlayTrack >= 0) {
     // a track was explicitly indicated in the intent data, play it
     playTrack(autoPlayTrack);
     autoPlayTrack = -1;
     autoPlayPending = false;
    } else if (autoPlayPending) {
     // there is no track specified, just play it from start
     if (!player.isPlaying()) playTrack(0);
     autoPlayPending = false;
    }
   }
   // Both getters prefer the saved preference, so the indicators show what was last chosen even
   // before the playlist exists.
   updateShuffleIndicator(getShuffleMode());
   updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
   // Only the flag is dropped; player still holds the last reference until onDestroy, and
   // bindRequested is not reset here.
   serviceBound = false;
  }
 };

 private ServiceConnection cacheConnection = new ServiceConnection() {
  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
   // On connect, the cache service is pointed at the shared cache file, this screen's own cache
   // file is merged into it and deleted, and a sync then refreshes the row states against the
   // files.
   cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
   cacheBound = true;
   cacheService.selectFile("audio_cache.dat");
   cacheService.startMergeAndDelete("Audio305909_cache.dat");
   startCacheSync();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
   // pendingRequest is dropped together with the connection.
   cacheBound = false;
   pendingRequest = null;
  }
 };

 /**
  * Tick action for the paused-state blink; stopBlinking stops the timer and forces the readout
  * visible so it never stays hidden.
  */
 private BlinkTimer blinker = new BlinkTimer(new Runnable() {
  @Override
  public final void run() {
   if (currentTimeView!=null) {
    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    blinkVisible = !blinkVisible;
   }
  }
 });

 /**
  * Progress loop: while the player plays it reschedules itself every 1000 ms on the seek bar; once
  * playback stops the chain ends, and updatePlaybackUi starts it again. It also ends once onStop
  * nulls seekBar.
  */
 private Runnable progressUpdater = new Runnable() {
  @Override
  public final void run() {
   if (player!=null) {
    if (seekBar!=null) {
     int position = player.getPosition();
     // -1 from getPosition means no position; the readout then shows 0:00 instead of a formatted
     // negative value.
     if (position!=-1) {
      seekBar.setProgress(position);
      setCurrentTime(TimeFormatter.format(position));
     } else {
      seekBar.setProgress(position);
      setCurrentTime("0:00");
     }
     if (player.isPlaying()) {
      seekBar.postDelayed(Audio305909.this.progressUpdater, 1000L);
     }
    }
   }
  }
 };

 /**
  * Background reconciliation of cache records with files on disk and with the player's state.
  * doInBackground returns true when any record changed, and onPostExecute then redraws the list.
  */
 final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
  Audio305909 activity;

  @Override
  protected final Boolean doInBackground(Void... args) {
   boolean result = false;
   Playlist playlist = activity.playlist;
   AudioCacheService cs = activity.cacheService;
   // if there is nothing to sync, return false
   if (playlist==null||cs==null) {
    if (playlist!=null) {
     AudioCacheService service = activity.cacheService;
    }
   } else {
    // cet gates the file checks: with caching disabled no file counts as present, so complete
    // records are cleared. qet gates starting queued downloads.
    final boolean cet = CachePolicy.isCacheEnabled();
    final boolean qet = CachePolicy.isAutoDownloadEnabled();
    final AudioService player = activity.player;
    if (player!=null) {
     // the player is bound, so determine if its playlist matches ours
     final boolean matches = playlist.matches(player.getPlaylist());
     // When the player holds a different playlist, comparing against an empty item means no row is
     // treated as the current one.
     AudioItem currentItem = matches ? player.getCurrentItem() : AudioItem.empty();
     // The cancellation check in the loop condition lets onStop's cancel(true) end the scan
     // between items.
     for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
      AudioItem item = playlist.getItem(i);
      if (item!=null) {
       final String url = item.uri;
       final boolean cur = item.isSameTrack(currentItem);
       // if we have the item in our cache, check for current status
       if (cs.containsItem(url)) {
        CacheItem cacheItem = cs.getCacheItem(url);
        // A record marked complete is checked for its file; a missing or unnamed file, or disabled
        // caching, turns complete off.
        if (cacheItem.complete) {
         // is the file still there?
         boolean exists = cet && cs!=null && cacheItem.fileName!=null && cacheItem.fileName.length() > 0 &&
           new File(cs.getFilePath(cacheItem.fileName)).exists();
         if (!exists) {
          // file is missing, update complete status
          cs.setComplete(url, false);
          result = true;
         }
        } else if (cacheItem.state==CacheState.DOWNLOADED) {
         // is file present?
         boolean exists = cet && cs!=null && cacheItem.fileName!=null && cacheItem.fileName.length() > 0 &&
           new File(cs.getFilePath(cacheItem.fileName)).exists();
         if (exists) {
          cs.setComplete(url, true);
         } else {
          cs.setStatus(url, CacheState.NONE);
         }
         result = true;
        }

        CacheState state = cacheItem.state;
        // Queued items start downloading only when auto-download is on and the item is
        // downloadable and not a live stream.
        if (qet&&state==CacheState.QUEUED) {
         if (item.isDownloadable()&&!item.source.isLiveStream()) {
          cs.download(item.uri);
         }
        } else if (state==CacheState.PLAYING||state==CacheState.STREAMING) {
         // is this item still marked as playing?
         if (!matches||!cur) {
          cs.setStatus(url, CacheState.STOPPED);
          result = true;
         }
        }
       }
       // mark the current item with the player's state
       if (matches&&cur) {
        CacheState state;
        // For example, a playing stream becomes STREAMING, a playing cached file becomes PLAYING,
        // and a paused one becomes PAUSED.
        if (player.isPlaying()) {
         state = player.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
        } else if (player.isPaused()) {
         state = CacheState.PAUSED;
        } else {
         continue;
        }
        cs.setStatus(url, state);
        result = true;
       }
      }
     }
    } else {
     // there is no player to deal with
     for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
      AudioItem item = playlist.getItem(i);
      if (item!=null) {
       final String url = item.uri;
       if (cs.containsItem(url)) {
        CacheItem cacheItem = cs.getCacheItem(url);
        if (cacheItem.complete) {
         // is the file still there?
         boolean exists = cet && cs!=null && cacheItem.fileName!=null && cacheItem.fileName.length() > 0 &&
           new File(cs.getFilePath(cacheItem.fileName)).exists();
         if (!exists) {
          // file is missing, update complete status
          cs.setComplete(url, false);
          result = true;
         }
        } else if (cacheItem.state==CacheState.DOWNLOADED) {
         // is file present?
         boolean exists = cet && cs!=null && cacheItem.fileName!=null && cacheItem.fileName.length() > 0 &&
           new File(cs.getFilePath(cacheItem.fileName)).exists();
         if (exists) {
          cs.setComplete(url, true);
         } else {
          cs.setStatus(url, CacheState.NONE);
         }
         result = true;
        }
       }
      }
     }
    }
   }
   return result;
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Boolean changed) {
   // The redraw is skipped when the task was cancelled, nothing changed, or the list view is gone.
   if (!isCancelled()&&changed&&activity.recyclerView!=null) {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    if (adapter!=null) {
     adapter.notifyDataSetChanged();
    }
   }
  }

 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

  }
 }

 /**
  * Builds the share text: the title, then any of artist, album and year in parentheses joined by
  * ", ", then the uri when the item is shareable. For example, title "Song", no artist, album
  * "Hits", year "Y" gives "Song (Hits, Y)". An item without a title falls back to its uri, and
  * null or empty input yields "".
  */
 private String formatNowPlaying(AudioItem item) {
  String text = "";
  if (item!=null) {
   // there is an item, build a 'now playing' string with it
   String title = item.title;
   if (title!=null&&title.length() > 0) {
    String art = item.artist;
    String alb = item.album;
    String yr = item.year;
    // do we have supplementary data?
    boolean hasArtist = art!=null&&art.length() > 0;
    boolean hasAlbum = alb!=null&&alb.length() > 0;
    boolean hasYear = yr!=null&&yr.length() > 0;
    // if there is supplementary data, append it to title
    if (hasArtist||hasAlbum||hasYear) {
     String metatext = title+" (";
     if (hasArtist) {
      metatext += art;
      if (hasAlbum) {
       metatext += ", "+alb;
      }
      if (hasYear) {
       metatext += ", "+yr;
      }
     } else {
      if (hasAlbum) {
       metatext += alb;
       if (hasYear) {
        metatext += ", "+yr;
       }
      } else if (hasYear) {
       metatext += yr;
      }
     }
     title = metatext + ")";
    }
    // does the item have a link?
    if (item.isShareable()) {
     if (title.length() > 0) {
      title += " ";
     }
     text = title + item.uri;
    } else {
     text = title;
    }
   } else if (item.uri!=null&&item.uri.length() > 0) {
    // use the url for playback status display
    text = item.uri;
   }
  }
  // Wrapped in the listening_to template only when there is text; an empty result stays empty so
  // callers can substitute the app name.
  return text.length()>0 ? getString(R.string.listening_to,text) : "";
 }

 /**
  * Runs a ringtone-type request once the storage write permission is available. Request types 1, 2
  * and 3 map to ringtone types 1, 2 and 4, which getTypeLabel names ringtone, notification sound
  * and alarm sound. The request type doubles as the permission request code.
  */
 private void checkPermissionAndSet(int requestType, int requestIndex) {
  final String Permission = "android.permission.WRITE_EXTERNAL_STORAGE";
  // save the request type (ringtone type) and requestIndex
  pendingPermissionRequest = requestType;
  pendingItemIndex = requestIndex;
  // see if the permission was already granted
  int result = ContextCompat.checkSelfPermission(this, Permission);
  if (result!=PackageManager.PERMISSION_GRANTED) {
   // permission was not granted, do we have to show rationale?
   if (ActivityCompat.shouldShowRequestPermissionRationale(this, Permission)) {
    showConfirmDialog(getString(R.string.file_save_permission_request),
      new DialogInterface.OnClickListener() {
       @Override
       public final void onClick(DialogInterface arg0, int arg1) {
        switch (arg1) {
         case DialogInterface.BUTTON_POSITIVE: {
          // we gave user rationale for request, now ask for the permission
          // again...
          ActivityCompat.requestPermissions(Audio305909.this,
            new String[] { Permission }, pendingPermissionRequest);
          break;
         }
         case DialogInterface.BUTTON_NEGATIVE:
         default: {
          // no thanks, clear the pending values and return
          pendingPermissionRequest = -1;
          pendingItemIndex = -1;
          break;
         }
        }
       }
      }, new DialogInterface.OnCancelListener() {
       @Override
       public final void onCancel(DialogInterface arg0) {
        // dialog dismissed, clear the pending values
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
       }
      });
   } else {
    // permission not yet granted, request it and continue
    ActivityCompat.requestPermissions(Audio305909.this,
      new String[] { Permission }, requestType);
   }
  } else {
   // permission was granted in the past, call method to set as requested
   // and reset the pending request fields
   switch (requestType) {
    case 1: setAsRingtone(requestIndex, 1); break;
    case 2: setAsRingtone(requestIndex, 2); break;
    case 3: setAsRingtone(requestIndex, 4); break;
   }
   pendingPermissionRequest = -1;
   pendingItemIndex = -1;
  }
 }

 /**
  * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis goes along as the
  * maximum age (callers pass 86400000, which is 24 × 60 × 60 × 1000 ms, or 0). The outcome arrives
  * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
  */
 private void loadPlaylist(long maxAgeMillis) {
  // LOAD the playlist from storage...
  Intent loadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.LOAD",
    null, this, Audio305909_PlaylistManager.class);
  loadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305909_playlist.json");
  loadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  startService(loadIntent);
 }

 /**
  * Fills the info fields from a stream-info result and opens dialog 2; the work is posted through
  * the handler so dialog calls run on the handler's thread whatever thread the callback used.
  */
 private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
  // no longer loading, so...
  infoTask = null;
  pendingItem = null;
  if (handler!=null) {
   handler.post(new Runnable() {
    @Override
    public final void run() {
     removeDialog(3);
     String line = System.getProperty("line.separator");
     String title = null;
     // get shoutcast info...
     String shoutcast = "";
     // The check against TrackInfo2.empty() is by reference; the empty instance is treated the
     // same as null.
     if (info!=null&&info!=TrackInfo2.empty()) {
      // title/description
      title = info.getDescription();
      if (title.length() > 0) {
       // With a description, the dialog title becomes the item title, a blank line, then the
       // description.
       title = item.title+ line + line + title;
      } else {
       title = item.title;
      }
      // shoutcast
      shoutcast = getString(info.status!=0 ?
        R.string.metadata_status_online : R.string.metadata_status_offline);
      // current listeners (unique)
      shoutcast += line + getString(R.string.metadata_current_listeners,
        info.currentListeners, info.uniqueListeners);
      shoutcast += line + getString(R.string.metadata_peak_listeners,
        info.peakListeners);
      shoutcast += line + getString(R.string.metadata_max_listeners,
        info.maxListeners);
      shoutcast += line + getString(R.string.metadata_bitrate,
        info.bitrate);
     } else {
      title = item.title;
     }
     infoTitle = title;
     infoShoutcast = shoutcast;
     infoArtist = "";
     infoAlbum = "";
     infoYear = "";
     infoDescription = item.description;
     infoScrollY = 0;
     showingTrackInfo = true;
     showDialog(2);
     // An empty result records the uri, so hasChangedHtml makes the next request for it skip the
     // network and show empty info directly.
     if (info==null||info==TrackInfo2.empty()) {
      lastFailedHtml = item.uri;
     }
    }
   });
  }
 }

 /**
  * SHUFFLE tints the button with the primary color and keeps its current drawable; any other mode
  * sets the shuffle icon tinted with the accent color.
  */
 private void updateShuffleIndicator(ShuffleMode shuffle) {
  ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
  if (button!=null) {
   switch (shuffle) {
    case SHUFFLE: {
     button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
     break;
    }
    case SEQUENTIAL: {
     button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
     button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
     break;
    }
    default: {
     button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
     button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
   }
  }
 }

 /**
  * Applies the mode to this screen's playlist and to the player's, persists it under PLAYLIST_MODE
  * so getShuffleMode reads it first, and toasts nextMsg when one is given.
  */
 private void setShuffleMode(ShuffleMode mode, String nextMsg) {
  // update status
  Playlist playing = null;
  if (playlist!=null) {
   playlist.shuffleMode = mode;
   if (mode==ShuffleMode.SHUFFLE) {
    playlist.shuffle();
   }
  }
  if (player!=null) {
   playing = player.getPlaylist();
  }
  if (playing!=null) {
   playing.shuffleMode = mode;
   // The player's playlist is shuffled on its own only when hasSameTracks says it differs from
   // ours, or when we have no playlist.
   if (mode==ShuffleMode.SHUFFLE&&(playlist!=null ? !playing.hasSameTracks(playlist) : true)) {
    playing.shuffle();
   }
  }
  updateShuffleIndicator(mode);
  SharedPreferences sp = getPrefs();
  if (sp!=null) {
   SharedPreferences.Editor e = sp.edit();
   if (e!=null) {
    e.putString("PLAYLIST_MODE", mode.name());
    // commit writes synchronously, so an immediate getShuffleMode sees the new value.
    e.commit();
   }
  }
  if (nextMsg!=null&&nextMsg.length() > 0) {
   showToast(nextMsg);
  }
 }

 /**
  * OFF shows the repeat icon in the accent color, ALL_TRACKS the same icon in the primary color,
  * and ONE_TRACK the repeat-one icon in the primary color.
  */
 private void updateRepeatIndicator(RepeatMode repeat) {
  ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
  if (image!=null) {
   switch (repeat) {
    case OFF: {
     image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
     break;
    }
    case ALL_TRACKS: {
     image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
     image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
     break;
    }
    case ONE_TRACK: {
     image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
     image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
     break;
    }
    default: {
     image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
   }
  }
 }

 /**
  * Applies the mode to the player and the playlist when present, updates the indicator and
  * persists it under REPEAT_MODE so getRepeatMode prefers it.
  */
 private void setRepeatMode(RepeatMode mode, String nextMsg) {
  // update status
  if (player!=null) {
   player.setRepeatMode(mode);
  }
  if (playlist!=null) {
   playlist.repeatMode = mode;
  }
  updateRepeatIndicator(mode);
  SharedPreferences sp = getPrefs();
  if (sp!=null) {
   SharedPreferences.Editor e = sp.edit();
   if (e!=null) {
    e.putString("REPEAT_MODE", mode.name());
    e.commit();
   }
  }
  if (nextMsg!=null&&nextMsg.length() > 0) {
   showToast(nextMsg);
  }
 }

 /**
  * Both buttons share one listener, which tells them apart by the button constant; back-press or
  * outside-tap dismissal goes to cancelListener instead.
  */
 private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
   DialogInterface.OnCancelListener cancelListener) {
  AlertDialog.Builder builder = new AlertDialog.Builder(this)
  .setMessage(message)
  .setPositiveButton(android.R.string.ok, listener)
  .setNegativeButton(android.R.string.cancel, listener)
  .setOnCancelListener(cancelListener);
  AlertDialog dialog = builder.create();
  dialog.show();
 }

 /**
  * The pause button is shown only when show is true and the player holds our playlist, otherwise
  * the play button; when both views exist exactly one is visible. The views are looked up lazily.
  */
 private void updatePlayPauseButtons(boolean show) {
  boolean visible = (show&&isPlayingCurrentPlaylist());
  if (playButton==null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton!=null) {
   playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
  }
  if (pauseButton==null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton!=null) {
   pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
 }

 /**
  * True for a non-null uri that differs from the last one that returned no info; a null uri gives
  * false, so live-stream info is not fetched for it.
  */
 private boolean hasChangedHtml(String newHtml) {
  return (newHtml!=null&&!newHtml.equals(lastFailedHtml));
 }

 /**
  * Stores the pending pair, then on OK opens the system screen that grants this package permission
  * to write settings. Request code 50 brings the result to onActivityResult, which resumes through
  * checkPermissionAndSet.
  */
 private void requestWriteSettingsPermission(int requestType, int requestIndex) {
  // set the pending values
  pendingPermissionRequest = requestType;
  pendingItemIndex = requestIndex;
  // show confirmation dialog
  showConfirmDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
     @Override
     public final void onClick(DialogInterface dialog, int which) {
      switch (which) {
       case DialogInterface.BUTTON_POSITIVE: {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
        startActivityForResult(intent, 50);
        break;
       }
       case DialogInterface.BUTTON_NEGATIVE:
       default: {
        // the user declined, clear the pending request
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
       }
      }
     }
    }, new DialogInterface.OnCancelListener() {
     @Override
     public final void onCancel(DialogInterface dialog) {
      // the user declined, clear the pending request
      pendingPermissionRequest = -1;
      pendingItemIndex = -1;
     }
    });
 }

 /**
  * Hands incoming to the player, carrying over the player's current track index and playback
  * state. When the player already holds a different, non-matching playlist it returns without
  * touching the player; when the player has none, incoming is simply set.
  */
 private void mergeStateAndPlayer(Playlist incoming) {
  if (player!=null&&incoming!=null) {
   Playlist playing = player.getPlaylist();
   if (playing!=null) {
    Playlist.ensureInitialized();
    if (playing!=incoming) {
     if (!playing.matches(incoming)) {
      return;
     }
     // locate the player's current track in the incoming playlist
     int index = playing.getCurrentIndex();
     // The player's own index is trusted only while it still points at the player's current item;
     // otherwise the item is searched in incoming, first by item and then by uri. For example, if
     // index 3 no longer holds the playing track, the lookup finds the track wherever it now sits
     // in incoming.
     if (index==-1||!AudioItem.isSameTrack(playing.getItem(index), player.getCurrentItem())) {
      AudioItem current = player.getCurrentItem();
      if (current!=null) {
       index = incoming.indexOf(current);
       if (index==-1) {
        index = incoming.indexOfUri(current.uri);
       }
      } else {
       index = -1;
      }
     }
     // An index of -1 or one outside incoming leaves incoming's current index as it was.
     if (incoming.isValidIndex(index)) {
      incoming.setCurrentIndex(index);
     }
    }
    // The playback state is copied even when both references are the same object.
    incoming.playbackState = player.getPlaybackState();
   }
   player.setPlaylist(incoming);
   player.trackIndex = 0;
  }
 }

 // DISPLAY A TOAST
 private void showToast(String text) {
  if (text!=null&&text.length() > 0) {
   if (toast==null) {
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }
   if (toast!=null) {
    toast.setText(text);
    toast.show();
   }
  }
 }

 /**
  * Sets primaryColor from the swatch tint, or from the toolbar theme when the tint is -1, then
  * derives accentColor from the theme's secondary color, falling back to primary. Transport
  * buttons, title and times take the primary color, the shuffle and repeat indicators the accent.
  */
 private void applyToolbarColors(int swatchPrimaryColor) {

  // update tint colors
  if (swatchPrimaryColor==-1) {
   int rid = ThemeUtils.resolveThemeRes(this,R.attr.toolbar_theme);
   if (rid!=0) {
    swatchPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, rid));
    primaryColor = swatchPrimaryColor;
   }
  } else {
   primaryColor = swatchPrimaryColor;
  }
  // Accent starts equal to primary so it has a value even when no toolbar theme resolves.
  accentColor = primaryColor;

  int rid = ThemeUtils.resolveThemeRes(this,R.attr.toolbar_theme);
  if (rid!=0) {
   accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, rid), primaryColor);
  }

  // play button
  ImageView image = (ImageView) findViewById(R.id.play);
  if (image!=null) {
   image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // pause button
  image = (ImageView) findViewById(R.id.pause);
  if (image!=null) {
   image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // title
  TextView label = (TextView) findViewById(R.id.track_title);
  if (label!=null) label.setTextColor(primaryColor);

  // current time
  label = (TextView) findViewById(R.id.time_current);
  if (label!=null) {
   label.setTextColor(primaryColor);
  }

  // prev button
  image = (ImageView) findViewById(R.id.prev);
  if (image!=null) {
   image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // next button
  image = (ImageView) findViewById(R.id.next);
  if (image!=null) {
   image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // shuffle button
  image = (ImageView) findViewById(R.id.indicator_shuffle);
  if (image!=null) {
   image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // repeat button
  image = (ImageView) findViewById(R.id.indicator_repeat);
  if (image!=null) {
   image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  // total time
  label = (TextView) findViewById(R.id.time_total);
  if (label!=null) {
   label.setTextColor(primaryColor);
  }

 }

 /**
  * Sends the chosen track to SetRingtoneService as ringtone type 1, 2 or 4, but only when external
  * storage is mounted, the index is valid, the item is not a live stream, and, for type 1, the
  * device has phone service. Each failure shows a long toast instead.
  */
 private void setAsRingtone(int which, int type) {
  if (isExternalStorageMounted()) {
   if (this.playlist!=null) {
    AudioItem item = playlist.isValidIndex(which) ?
      playlist.getItem(which) : null;
    if (item!=null) {
     if (item.source.isLiveStream()) {
      // handle live streaming, can't set here
      Toast.makeText(this,getString(R.string.unable_to_set_live_stream,
        getTypeLabel(type)),1).show();
     } else if (!hasPhoneService()&&type==1) {
      // device does not support phone service but is attempting to set ringtone
      Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,1).show();
     } else {
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", type);
      // The service does the file work; its outcome comes back as a broadcast to
      // SetRingtoneReceiver.
      startService(intent);
     }
    } else {
     Toast.makeText(this,R.string.error_could_not_get_selected_item,1).show();
    }
   } else {
    Toast.makeText(this,R.string.error_no_playlist,1).show();
   }
  } else {
   Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
     getTypeLabel(type)),1).show();
  }
 }

 /**
  * The view is looked up on first use and cached from then on.
  */
 private void setCurrentTime(String text) {
  if (currentTimeView==null) {
   currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView!=null) {
   currentTimeView.setText(text);
  }
 }

 private void setTotalTime(String text) {
  if (totalTimeView==null) {
   totalTimeView = (TextView) findViewById(R.id.time_total);
  }
  if (totalTimeView!=null) {
   totalTimeView.setText(text);
  }
 }

 /**
  * Plays a track: marks it current in the playlist, checks it through the adapter, hands the
  * playlist to the player and sends the play action with TRACK_INDEX. Nothing is sent when the
  * adapter has no item at that index or the player is not bound, though the playlist's current
  * index has already been set.
  */
 private void playTrack(int which) {
  // set the selected track
  if (playlist!=null) playlist.setCurrentIndex(which);
  // confirm the track is valid
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  final AudioItem item = adapter!=null ? adapter.getItem(which) : null;
  if (item!=null&&player!=null) {
   // set data
   player.setPlaylist(playlist);
   player.trackIndex = 0;
   player.setAutoPlay(false);
   // prepare intent
   Intent intent = new Intent(player.getPlayAction(), null,
     Audio305909.this, player.getClass());
   intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", which);
   // start playing
   startService(intent);
   // explicitly cause title view to be retrieved
   titleView = null;
   // bind or update
   if (!serviceBound) {
    bindRequested = true;
    bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
   } else {
    updatePlaybackUi();
   }
  }
 }

 /**
  * Produces "audio_event".
  */
 private static String getEventName() {
  return ("Audio".toLowerCase() + "_event");
 }

 /**
  * Records the text in statusText even when the title view cannot be found, so later no_track
  * comparisons still work.
  */
 private void setTrackTitle(String title) {
  // set the title text
  statusText = title;
  // get the title view
  if (titleView==null) {
   titleView = (TextView) findViewById(R.id.track_title);
  }
  if (titleView!=null) {
   // update title text in title view
   titleView.setText(title);
  }
 }

 /**
  * Label for ringtone types 1, 2 and 4; any other value throws, so callers pass only those three.
  */
 private String getTypeLabel(int type) {
   switch (type) {
    case 4: {
     return getString(R.string.alarm_sound);
    }
    case 2: {
     return getString(R.string.notification_sound);
    }
    case 1: {
     return getString(R.string.ringtone);
    }
   default: throw new IllegalArgumentException("Invalid type: "+type);
  }
 }


 /**
  * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it as
  * the JSON file afterwards; the PLAYLIST_EXPANDED broadcast then delivers it and stops the
  * refresh animation started here.
  */
 private void expandPlaylist() {
  // expand the playlist info...
  Intent expandIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.EXPAND",
    null, getApplicationContext(), Audio305909_PlaylistManager.class);
  // create and supply a playlist configuration
  Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
  config.key = "Audio305909/playlist_0";
  config.expandMode = Playlist.ExpandMode.AUTOMATIC;
  config.shuffleMode = getShuffleMode();
  config.repeatMode = getRepeatMode();
  config.ownerClassName = getClass().getName();
  // store the config for retrieval by the service
  Audio305909_PlaylistManager.setCurrentPlaylist(config.build());
  // also, pass the resources so they are read at expanding time
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
    R.array.Audio305909_track_files);
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
    R.array.Audio305909_track_titles);
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    R.array.Audio305909_track_descriptions);
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Audio305909_track_types);
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME","Audio305909_playlist.json");
  expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
  // start the playlist manager service in expand mode...
  startService(expandIntent);
  // start the refresh animation until playlist has loaded
  startRefreshAnimation();
 }

 // REFRESH LIST
 private void refreshList() {
  // Creates the adapter on first use or swaps the playlist into the existing one, restores the
  // scroll position, then carries out any pending auto-play. Playback starts only when the player
  // is stopped, or paused on another playlist, so a running or paused track of this playlist is
  // not interrupted.
  if (recyclerView==null) return;
  if (recyclerView.getAdapter()==null) {
   recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305909));
  } else {
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (adapter!=null) {
    adapter.setPlaylist(playlist);
   }
  }
  restoreListPosition();
  // start playing now if necessary...
  if (playlist!=null&&player!=null) {
   // which track to start at, prioritize intent
   if (autoPlayTrack>=0) {
    // determine if the player is playing the same playlist
    boolean samePlaylist = playlist.matches(player.getPlaylist());
    // For example, autoPlayTrack 2 with the player paused on this same playlist starts nothing;
    // the request is still consumed.
    if (player.getPlaybackState()==PlaybackState.Stopped||(player.isPaused()&&!samePlaylist)) {
     playTrack(autoPlayTrack);
    }
    autoPlayTrack = -1;
   } else if (!autoPlayPending) {
    // No explicit track and no pending auto-play: nothing to start, and the pending flags stay as
    // they are.
    return;
   } else {
    // determine if the player is playing the same playlist
    boolean samePlaylist = playlist.matches(player.getPlaylist());
    if (player.getPlaybackState()==PlaybackState.Stopped||(player.isPaused()&&!samePlaylist)) {
     playTrack(0);
    }
   }
   autoPlayPending = false;
  }
 }

 /**
  * A fixed preference file name, separate from this activity's default preferences used for the
  * list position.
  */
 private SharedPreferences getPrefs() {
  return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity",MODE_PRIVATE);
 }

 /**
  * The saved preference wins; because the lookup supplies OFF as its default, the fallbacks to the
  * playlist, the player or OFF apply only when getPrefs returns null.
  */
 private RepeatMode getRepeatMode() {
  // check preferences first
  RepeatMode repeat = loadSavedRepeatMode();
  if (repeat==null) {
   if (playlist!=null) {
    repeat = playlist.repeatMode;
   } else if (player!=null) {
    repeat = player.getRepeatMode();
   } else {
    repeat = RepeatMode.OFF;
   }
  }
  return repeat;
 }

 /**
  * Same order as getRepeatMode: preference first, then playlist, player and SEQUENTIAL.
  */
 private ShuffleMode getShuffleMode() {
  ShuffleMode shuffle = loadSavedShuffleMode();
  if (shuffle==null) {
   if (playlist!=null) {
    shuffle = playlist.shuffleMode;
   } else if (player!=null) {
    shuffle = player.getShuffleMode();
   } else {
    shuffle = ShuffleMode.SEQUENTIAL;
   }
  }
  return shuffle;
 }

 /**
  * valueOf throws for a stored name that is not a RepeatMode constant.
  */
 private RepeatMode loadSavedRepeatMode() {
  SharedPreferences sp = getPrefs();
  return (sp!=null) ? RepeatMode.valueOf(sp.getString(
    "REPEAT_MODE", RepeatMode.OFF.name())) : null;
 }

 private ShuffleMode loadSavedShuffleMode() {
  SharedPreferences sp = getPrefs();
  return (sp!=null) ? ShuffleMode.valueOf(sp.getString(
    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
 }

 /**
  * Scrolls to the first row saved by saveListPosition, or to row 0 when none was saved.
  */
 private void restoreListPosition() {
  SharedPreferences p = getPreferences(MODE_PRIVATE);
  if (p!=null) {
   int pos = p.getInt("listIndex", 0);
   if (layoutManager!=null) {
    layoutManager.scrollToPosition(pos);
   }
  }
 }

 /**
  * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
  * playback state and current index, in this activity's private preferences.
  */
 private void saveListPosition() {
  // get the current list position (topmost item) and save it to persistent storage
  if (layoutManager!=null) {
   int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
   if (pos==-1) {
    pos = 0;
   }
   // save list items head position and player state
   SharedPreferences p = getPreferences(MODE_PRIVATE);
   if (p!=null) {
    SharedPreferences.Editor e = p.edit();
    if (e!=null) {
     e.putInt("listIndex", pos);
     // update player state
     if (playlist!=null) {
      e.putString("playerState",playlist.playbackState.name());
      e.putInt("currentTrack", playlist.getCurrentIndex());
     }
     e.commit();
    }
   }
  }
 }

 /**
  * Gate used across the UI: the player is bound, we have a playlist, and the player's playlist
  * matches it.
  */
 private boolean isPlayingCurrentPlaylist() {
  return player!=null&&playlist!=null&&
    playlist.matches(player.getPlaylist());
 }

 private boolean canWriteSettings() {
  // Before Android M, writing system settings needs no runtime grant.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
  return Settings.System.canWrite(this);
 }

 private boolean hasPhoneService() {
  TelephonyManager man = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
  // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE means none.
  return (man==null||man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
 }

 private static boolean isExternalStorageMounted() {
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 }

 /**
  * With the menu item present the action view is expanded now; otherwise the request is remembered
  * in refreshAnimating for onCreateOptionsMenu.
  */
 private void startRefreshAnimation() {
  if (refreshItem!=null) {
   MenuItemCompat.expandActionView(refreshItem);
   refreshAnimating = false;
  } else {
   refreshAnimating = true;
  }
 }

 private void stopRefreshAnimation() {
  if (refreshItem!=null) {
   MenuItemCompat.collapseActionView(refreshItem);
  }
  refreshAnimating = false;
 }

 /**
  * Rebuilds the player controls from the player's state. With our playlist playing, it sets the
  * seek bar range and position, the times and the title and starts the progress loop; otherwise it
  * disables and zeroes everything, shows no_track and stops blinking.
  */
 private void updatePlaybackUi() {
  // Looked up on every call because onStop nulls the field.
  seekBar = (SeekBar) findViewById(R.id.seekbar);
  if (seekBar!=null) {
   if (player!=null&&isPlayingCurrentPlaylist()) {
    seekBar.setEnabled(true);
    // set appearance based on player state
    if (player.hasTrack()) {
     // set max position value
     seekBar.setMax(player.getDuration());
     // set title if necessary
     if (titleView==null||statusText==null
       ||statusText.equals(getString(R.string.no_track))) {
      setTrackTitle(player.getTrackTitle());
     }
     // set current position
     int position = player.getPosition();
     String pos = "0:00";
     if (position!=-1) {
      seekBar.setProgress(position);
      pos = TimeFormatter.format(position);
     } else {
      seekBar.setProgress(0);
     }
     setCurrentTime(pos);
     // set total time
     String dur = "0:00";
     int duration = player.getDuration();
     if (duration!=-1) {
      dur = TimeFormatter.format(duration);
     }
     setTotalTime(dur);
     if (player.isPlaying()) {
      seekBar.postDelayed(progressUpdater, 1000L);
     }
    } else {
     // nothing is set... reset the position
     seekBar.setProgress(0);
    }
    // set listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags act; the player seeks only when it holds our playlist, but the readout
      // follows the thumb either way.
      if (fromUser&&player!=null) {
       if (isPlayingCurrentPlaylist()) {
        player.seekTo(progress);
       }
       // update display text immediately
       String time = TimeFormatter.format(progress);
       setCurrentTime(time);
      }
     }
     @Override public void onStartTrackingTouch(SeekBar seekBar) { }
     @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    // set button states
    updatePlayPauseButtons(player.isPlaying());
   } else {
    // set view appearance with bad values
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    // set button states
    updatePlayPauseButtons(false);
    // other controls
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    // update list info
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter!=null) {
     adapter.notifyDataSetChanged();
    }
   }
  }
 }

 /**
  * The playlist goes through the manager's static slot before the SAVE intent, so the service
  * saves this instance.
  */
 private void savePlaylist() {
  Intent saveIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.action.SAVE", null, this, Audio305909_PlaylistManager.class);
  saveIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME","Audio305909_playlist.json");
  Audio305909_PlaylistManager.setCurrentPlaylist(playlist);
  startService(saveIntent);
 }

 /**
  * Does nothing until currentTimeView has been looked up.
  */
 private void stopBlinking() {
  if (blinker!=null&&currentTimeView!=null) {
   blinker.stop();
   currentTimeView.setVisibility(View.VISIBLE);
  }
 }

 @Override
 public final void onItemClick(int position) {
  // Negative positions are ignored.
  if (position < 0) return;
  // (re)start playback with the selected position
  playTrack(position);
  getEventName();
  getActivityTitleForAnalytics();
 }

 @Override
 public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
  if (playlist!=null&&playlist.isValidIndex(trackIndex)) {
   // the playlist is ready and the item is a valid index, so
   // determine the appropriate menu options to display
   AudioItem item = playlist.getItem(trackIndex);
   if (item!=null) {
    menu.setHeaderTitle(item.title);
    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
   } else {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   // see if this is a phone... if not, disable this option
   if (ringtoneEnabled && hasPhoneService()) {
    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
   }
   if (notificationEnabled) {
    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
   }
   if (alarmEnabled) {
    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareTrackEnabled) {
    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
   }
  }
 }

 @Override
 protected String getActivityTitleForAnalytics() {
  return getString(R.string.Audio305909_activity_title);
 }

 @Override
 protected String getActivityTypeForAnalytics() {
  return "Audio";
 }

 @Override
 protected boolean getHandleCustomWindowColor() {
  return false;
 }

 @Override
 public String[] getParentClassNamesArray() {
  return getResources().getStringArray(R.array.activity_000_classes);
 }

 @Override
 protected boolean isDetailActivity() {
  return false;
 }

 @Override
 protected boolean isParentReachable() {
  // Asks the shared checker with the "material" key.
  return toolbarChecker.isReachable(this, "material");
 }

 @Override
 protected boolean isToolbarEnabled() {
  return true;
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // result of the request to allow WRITE_SETTINGS
  switch (requestCode) {
   // Result of the write-settings screen: without the grant the pending pair is cleared; with it,
   // the stored request resumes through the storage permission check.
   case 50: {
    if (!canWriteSettings()) {
     pendingPermissionRequest = -1;
     pendingItemIndex = -1;
    } else if (pendingPermissionRequest!=-1&&pendingItemIndex!=-1) {
     // setting has been enabled, try operation
     checkPermissionAndSet(pendingPermissionRequest, pendingItemIndex);
    }
    break;
   }
  }
  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed() {
  super.onBackPressed();
 }

 /**
  * Handles the transport bar. Previous and next go to the service when it plays our playlist,
  * otherwise they only move the highlighted row. Shuffle toggles between the two modes, and repeat
  * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
  */
 @Override
 public void onClick(View v) {
  if (v!=null) {
   int id = v.getId();

   if (id==R.id.play) {
    if (player!=null) {
     // now set the playlist
     player.setPlaylist(playlist);
     player.trackIndex = 0;
     Intent startIntent = new Intent(player.getPlayAction(), null, this,player.getClass());
     // Playback resumes at the playlist's current index, or 0 when there is no playlist.
     int index = 0;
     if (playlist!=null) index = playlist.getCurrentIndex();
     startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
     startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
     // report to the service
     startService(startIntent);
     getEventName();
     getActivityTitleForAnalytics();
    }
   } else if (id==R.id.pause) {
    if (player!=null) {
     Intent pauseIntent = new Intent(player.getPauseAction(), null,
      this, player.getClass());
     startService(pauseIntent);
    }
   } else if (id==R.id.stop) {
    if (player!=null) {
     Intent stopIntent = new Intent(player.getStopAction(), null,
       this, player.getClass());
     startService(stopIntent);
    }
   } else if (id==R.id.prev) {
    // move to previous track, if exists
    if (isPlayingCurrentPlaylist()) {
     Intent intent = new Intent(player.getPrevAction(), null,
       this, player.getClass());
     startService(intent);
    } else if (playlist!=null) {
     playlist.previous();
     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter!=null) {
      adapter.notifyDataSetChanged();
     }
    } else {
     Toast.makeText(this,R.string.error_no_playlist,1).show();
    }
   } else if (id==R.id.next) {
    // move to next track, if exists
    if (isPlayingCurrentPlaylist()) {
     Intent intent = new Intent(player.getNextAction(), null,
       this, player.getClass());
     startService(intent);
    } else if (playlist!=null) {
     playlist.advance(AdvanceReason.MANUAL);
     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter!=null) {
      adapter.notifyDataSetChanged();
     }
    } else {
     Toast.makeText(this,R.string.error_no_playlist,1).show();
    }
   } else if (id==R.id.indicator_shuffle) {
    // handle shuffle mode changed click
    if (getShuffleMode()==ShuffleMode.SEQUENTIAL) {
     setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    } else {
     setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
   } else if (id==R.id.indicator_repeat) {
    // handle repeat mode changed click
    RepeatMode repeat = getRepeatMode();
    switch (repeat) {
     case OFF:
      setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
      break;
     case ONE_TRACK:
      setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
      break;
     case ALL_TRACKS:
      setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
      break;
    }
   }
  }
 }

 /**
  * Decodes context-menu choices: the group id selects the action and the item id is the track
  * index. Groups 1 to 3 run the permission flow, 4 shares, 6 opens track info, and 11 to 19 are
  * cache and playback actions. Handled groups return true even when nothing was done.
  */
 @Override
 public boolean onContextItemSelected(MenuItem item) {
  final int pos = item.getItemId();
  if(pos!=-1) {
   final int groupId = item.getGroupId();
   Intent intent = null;
   switch (groupId) {
    case 1: {
     if (ringtoneEnabled) {
      // Without the write-settings grant the user is first sent to the settings screen, and the
      // request resumes in onActivityResult.
      if (canWriteSettings()) {
       checkPermissionAndSet(1, pos);
      } else {
       requestWriteSettingsPermission(1, pos);
      }
     }
     break;
    }
    case 2: {
     if (notificationEnabled) {
      if (canWriteSettings()) {
       checkPermissionAndSet(2, pos);
      } else {
       requestWriteSettingsPermission(2, pos);
      }
     }
     break;
    }
    case 3: {
     if (alarmEnabled) {
      if (canWriteSettings()) {
       checkPermissionAndSet(3, pos);
      } else {
       requestWriteSettingsPermission(3, pos);
      }
     }
     break;
    }
    case 4: if (shareTrackEnabled) {
     String message = null;
     if (playlist!=null) {
      // get item at the specified position
      final AudioItem itemToShare = playlist.getItem(pos);
      if (itemToShare!=null) {
       message = formatNowPlaying(itemToShare);
       // An item that yields no text falls back to "listening to" plus the app name.
       if (message.length()==0) {
        // fall back to the app name
        final String AppName = com.norridor.kumpulanlagureligiramadhan.AppDefaults.getDefaultTitle(this, themeId);
        message = getString(R.string.listening_to,AppName);
       }
       // we have data, send it now
       intent = new Intent(Intent.ACTION_SEND);
       intent.setType("text/plain");
       intent.putExtra(Intent.EXTRA_TEXT,message);
      } else {
       Toast.makeText(this,R.string.error_could_not_get_selected_item,1).show();
      }
     } else {
      Toast.makeText(this,R.string.error_no_playlist,1).show();
     }
     if (intent!=null) {
      startActivity(intent);
     }
     break;
    }
    break;
    // cloud context menu group...
    case 11: if (playlist!=null) {
     AudioItem itemToCache = playlist.getItem(pos);
     if (itemToCache!=null&&itemToCache.isDownloadable()&&!itemToCache.source.isLiveStream()) {
      // download and cache the file in the background, then play it
      int requestId = IdGenerator.next();
      Playlist current = playlist;
      String title = itemToCache.title;
      Intent playAfterCaching = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY",
        null, this, AudioService.class);
      playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", pos);
      playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
      if (current!=null) {
       playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", current.id);
      }
      playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
        Audio305909_PlaylistManager.getPrefix());
      if (title!=null&&!title.isEmpty()) {
       playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
      }
      Intent loadIntent = Audio305909_PlaylistManager.createLoadIntent(this, "Audio305909_playlist.json");
      playAfterCaching.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
      PendingIntent pi = PendingIntent.getService(this, requestId, playAfterCaching, 0);
      if (pi!=null) {
       // A bound cache service is called directly; otherwise the same request is sent as a
       // DOWNLOAD intent carrying the autoplay intent.
       if (cacheService!=null) {
        cacheService.enqueueDownload(itemToCache.uri, false, true, pi);
       } else {
        intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null,
          getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",itemToCache.uri);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY",true);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT",pi);
        startService(intent);
       }
       getEventName();
       getActivityTitleForAnalytics();
      } else {
       // download cannot be started for playing...
       Toast.makeText(Audio305909.this,R.string.error_unable_to_start_audio_service,1).show();
      }
     }
    }
    break;
    // Plain download without autoplay, through the bound service or, when unbound, a DOWNLOAD
    // intent.
    case 12: if (playlist!=null) {
     AudioItem audioItem = playlist.getItem(pos);
     if (audioItem!=null&&audioItem.isDownloadable()&&!audioItem.source.isLiveStream()) {
      if (cacheService==null) {
       // request a download...
       intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null,
         getApplicationContext(), AudioCacheService.class);
       intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
       intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
       startService(intent);
      } else {
       cacheService.download(audioItem.uri);
      }
     }
    }
    break;
    // Cancelling needs the bound service; when unbound the request is dropped.
    case 13: if (playlist!=null&&cacheService!=null) {
     // cancel the download of the item at the specified position
     AudioItem audioItem = playlist.getItem(pos);
     if (audioItem!=null) {
      cacheService.cancelDownload(audioItem.uri);
     }
    }
    break;
    case 14: case 15: {
     playTrack(pos);
     getEventName();
     getActivityTitleForAnalytics();
    }
    break;
    // pause the track and reset playback to the beginning on the next play
    case 16: if (player!=null&&playlist!=null) {
     if (playlist.matches(player.getPlaylist())
       &&playlist.isCurrentIndex(pos)) {
      player.trackIndex = 0;
      player.setAutoPlay(false);
      intent = new Intent(player.getPauseAction(), null,
        Audio305909.this, player.getClass());
      startService(intent);
     }
    }
    break;
    case 17: if (player!=null&&playlist!=null) {
     if (playlist.matches(player.getPlaylist())
       &&playlist.isCurrentIndex(pos)) {
      player.trackIndex = 0;
      player.setAutoPlay(false);
      intent = new Intent(player.getStopAction(), null,
        Audio305909.this, player.getClass());
      startService(intent);
     }
    }
    break;
    // Rewind: for the current row the player seeks to 0 and the row's cached size is set to 0; for
    // another row only the size is reset, and only when the cache service is bound.
    case 18: if (player!=null&&playlist!=null) {
     String url;
     boolean refresh = false;
     if (playlist.matches(player.getPlaylist())
       &&playlist.isCurrentIndex(pos)) {
      player.trackIndex = 0;
      player.setAutoPlay(false);
      player.seekTo(0);
      if (cacheService!=null) {
       url = playlist.getUri(pos);
       cacheService.setSize(url, 0);
      }
      refresh = true;
     } else if (this.cacheService!=null) {
      url = playlist.getUri(pos);
      cacheService.setSize(url, 0);
      refresh = true;
     }
     if (refresh) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter!=null) {
       adapter.notifyDataSetChanged();
      }
     }
    }

    break;
    // Delete the cached file, through the bound service or, when unbound, a DELETE intent.
    case 19: if (playlist!=null) {
     // get item at the specified position and delete it from
     // the cache
     AudioItem audioItem = playlist.getItem(pos);
     if (audioItem!=null) {
      if (cacheService==null) {
       intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE", null,
         getApplicationContext(), AudioCacheService.class);
       intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
       startService(intent);
      } else {
       cacheService.deleteCachedFile(audioItem.uri);
      }
     }
    }
    break;
    // Opens progress dialog 3; onPrepareDialog then starts the metadata load for pendingItem.
    case 6: if (playlist!=null) {
     AudioItem audioItem = playlist.getItem(pos);
     if (audioItem!=null) {
      pendingItem = audioItem;
      showDialog(3);
     }
    }
    break;
    default: {
     return super.onContextItemSelected(item);
    }
   }
   return true;
  }
  return super.onContextItemSelected(item);
 }

 /**
  * Wires the controls and list, restores saved UI state, decides auto-play, then either builds the
  * playlist from resources or asks the playlist manager for it, and finally sets the volume
  * stream, ads and colors.
  */
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  broadcastManager = LocalBroadcastManager.getInstance(this);

  setToolbarTitle(R.string.Audio305909_activity_title);

  // The controls bar is inflated into the stub; a failed inflate hides the stub.
  ViewStub toolbarBelow = (ViewStub) findViewById(R.id.music_controls);
  if (toolbarBelow != null) {
   toolbarBelow.setLayoutResource(R.layout.music_controls);
   toolbarBelow.setInflatedId(-1);
   View inflated = toolbarBelow.inflate();
   if (inflated==null) {
    toolbarBelow.setVisibility(View.GONE);
   }
  }

  // store reference to the play and pause buttons
  // and create click listeners
  if (playButton==null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton!=null) {
   playButton.setOnClickListener(this);
  }

  if (pauseButton==null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton!=null) {
   pauseButton.setOnClickListener(this);
  }

  // create click listeners for other media controls
  ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
  if (imageButton!=null) {
   imageButton.setOnClickListener(this);
  }

  imageButton = (ImageButton) findViewById(R.id.next);
  if (imageButton!=null) {
   imageButton.setOnClickListener(this);
  }

  imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
  if (imageButton!=null) {
   imageButton.setOnClickListener(this);
  }

  imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
  if (imageButton!=null) {
   imageButton.setOnClickListener(this);
  }

  recyclerView = (RecyclerView) findViewById(R.id.recycler);
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);

  // init theme id if necessary
  if (themeId==-1) {
   themeId = AppDefaults.getDefaultTheme(this);
  }

  // get saved instance settings
  boolean hasTrackInfo = false;
  // Restores the track-info dialog content, the status text and the refresh flags saved by
  // onSaveInstanceState.
  if (savedInstanceState!=null) {
   showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
   lastFailedHtml = savedInstanceState.getString("LastBad7Html");
   pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
   hasTrackInfo = (pendingItem!=null);
   // retrieve track info
   infoTitle = savedInstanceState.getString("TrackInfoTitle");
   infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   infoArtist = savedInstanceState.getString("TrackInfoArtist");
   infoYear = savedInstanceState.getString("TrackInfoYear");
   infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   infoDescription = savedInstanceState.getString("TrackInfoDescription");
   infoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
   // retrieve status
   statusText = savedInstanceState.getString("StatusText");
   if (statusText!=null) {
    setTrackTitle(statusText);
   }
   // retrieve and store some other states...
   refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
   refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
   playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }

  // preserve player state if not started for
  // any specific track
  boolean newInstance = savedInstanceState==null;
  Intent intent = getIntent();
  boolean fromNotification = false;
  if (intent!=null) {
   // The intent's track is read only on a fresh creation, so recreating the activity does not
   // replay it.
   autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
   fromNotification = intent.getBooleanExtra("fromNotification",false);
  }
  // Fresh launches auto-play unless they came from the notification.
  autoPlayPending = newInstance&&!fromNotification;

  // determine if the playlist expansion is waiting on a full or partial restart
  if (!Audio305909_PlaylistManager.isLoadingOrExpanding(this)) {
   playlistExpandable = Playlist.isExpandable(this, R.array.Audio305909_track_types,
      R.array.Audio305909_track_files);
   if (playlistExpandable) {
    // start off only restoring the list, wait for the playlist update
    // to restore player state
    refreshNeeded = true;
    // Without the info dialog, a saved playlist up to 24 hours old is accepted; when the info
    // dialog is shown or pending, 0 is passed as the maximum age.
    if (!showingTrackInfo&&!hasTrackInfo) {
     loadPlaylist(86400000L);  // 24 hour update
    } else {
     loadPlaylist(0L);
    }
   } else {
    // construct playlist from the resources...
    Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
    loader.key = "Audio305909/playlist_0";
    Playlist.PlaylistExpander sources = loader.withResources(this, R.array.Audio305909_track_files,
      R.array.Audio305909_track_titles, R.array.Audio305909_track_descriptions,
      R.array.Audio305909_track_types);
    sources.expandMode = Playlist.ExpandMode.AUTOMATIC;
    sources.shuffleMode = getShuffleMode();
    sources.repeatMode = getRepeatMode();
    sources.ownerClassName = getClass().getName();
    playlist = sources.build();
    // update the list to cause it to show
    refreshList();
   }
  } else {
   // the playlist manager is busy, wait for its broadcast
   if (savedInstanceState==null) {
    refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305909_track_types, R.array.Audio305909_track_files);
   }
   if (Audio305909_PlaylistManager.isExpanding(this)) {
    startRefreshAnimation();
   }
  }

  // adjust audio stream volume to suit the type of media being played
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  // init ad manager
  LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
  AdManager.setupContentAd(this, mainLayout);

  Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  if (display!=null) {
   displayRotation = display.getRotation();
  }

  // get the theme preferences colors for controls if set
  applyToolbarColors(-1);
 }

 /**
  * Dialog 2 is the track-info view whose content onPrepareDialog fills; dialog 3 is the
  * indeterminate progress shown while info loads, and cancelling it stops the running task.
  */
 @Override
 protected Dialog onCreateDialog(int id) {
  Dialog dialog;
  AlertDialog.Builder builder;
  switch(id) {
   case 2: {
    LayoutInflater inflater = LayoutInflater.from(this);
    infoView = inflater.inflate(R.layout.audio_track_info, null);
    builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.track_info_dialog_title);
    builder.setView(infoView);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
     @Override
     public final void onClick(DialogInterface dialog, int which) {
      showingTrackInfo = false;
     }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
     @Override
     public final void onCancel(DialogInterface dialog) {
      showingTrackInfo = false;
     }});
    dialog = builder.create();
    break;
   }
   case 3: {
    ProgressDialog progress = new ProgressDialog(this);
    progress.setMessage(getString(R.string.getting_track_info));
    progress.setIndeterminate(true);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
     @Override
     public final void onCancel(DialogInterface dialog) {
      // The task is cancelled only when one is running; otherwise cancelling just dismisses the
      // dialog.
      if (infoTask!=null) {
       infoTask.cancel(true);
       infoTask = null;
       pendingItem = null;
       removeDialog(3);
      }
     }
    });
    dialog = progress;
    break;
   }
   default: {
    dialog = super.onCreateDialog(id);
    break;
   }
  }
  return dialog;
 }

 /**
  * Share is always shown as an action with its icon when enabled. The refresh item is kept only
  * when refreshNeeded, and a refresh animation requested earlier is replayed on it.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);
  // get references to menu items which are handled dynamically
  if (shareMenuEnabled) {
   MenuItem item = menu.findItem(R.id.share);
   if (item!=null) {
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    if (item!=null) {
     item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
     item.setIcon(R.drawable.ic_share_black_24dp);
    }
   }
  } else {
   menu.removeItem(R.id.share);
  }
  // get reference to refresh item if a refresh is needed...
  if (refreshNeeded) {
   refreshItem = menu.findItem(R.id.refresh);
   if (refreshAnimating) {
    startRefreshAnimation();
   }
  } else {
   refreshItem = null;
   menu.removeItem(R.id.refresh);
  }
  return super.onCreateOptionsMenu(inflater, menu, false);
 }

 @Override
 public void onDelayedAdLoad() {
  super.onDelayedAdLoad();
  // init ad manager
  LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
  AdManager.setupContentAd(this, mainLayout);
 }

 @Override
 public void onDestroy() {
  // release task
  if (infoTask!=null) {
   infoTask.cancel(true);
   infoTask = null;
  }
  // release objects
  pendingItem = null;
  player = null;
  super.onDestroy();
 }

 /**
  * Share builds text from the player's track, or from the highlighted row when the player has
  * none, falling back to the app name. The shuffle items return false so the superclass also sees
  * them; the repeat items count as handled only when a playlist exists.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  int id = item.getItemId();
  boolean result;
  final Intent intent;
  if (id==R.id.goto_current_track) {

   Toast.makeText(this, R.string.no_current_track, 1).show();
   result = true;
  } else if (id==R.id.share) {

   String message = "";

   // The player's title is used unless it is empty or no_track; a shareable item's uri is appended
   // after a space.
   if (player!=null&&player.hasTrack()) {
    // share the playing track
    message = player.getTrackTitle();
    if (message!=null
      &&message.length() > 0
      &&!message.equals(getString(R.string.no_track))) {
     message = getString(R.string.listening_to,message);
    } else {
     message = "";
    }
    AudioItem item1 = player.getCurrentItem();
    // does it have a link that can be sent?
    if (item1!=null&&item1.isShareable()) {
     if (message.length() > 0) message += " ";
     message += item1.uri;
    }
   } else if (playlist!=null&&playlist.getCurrentIndex()!=-1) {
    // share the current playlist position (highlighted item)
    message = formatNowPlaying(playlist.getCurrentItem());
   }

   if (message.length()==0) {
    // fall back to the app name
    final String AppName = com.norridor.kumpulanlagureligiramadhan.AppDefaults.getDefaultTitle(this, themeId);
    message = getString(R.string.listening_to,AppName);
   }

   // we have data, send it now
   intent = new Intent(Intent.ACTION_SEND);
   intent.setType("text/plain");
   intent.putExtra(Intent.EXTRA_TEXT,message);
   startActivity(intent);
   result = true;
  } else if (id==R.id.stop) {
   // stop playing
   if (player!=null) {
    intent = new Intent(player.getStopAction(), null,
      Audio305909.this, player.getClass());
    startService(intent);
   }
   result = true;
  } else if (id==R.id.shuffle_mode_off) {
   setShuffleMode(ShuffleMode.SEQUENTIAL, null);
   result = false;
  } else if (id==R.id.shuffle_mode_on) {
   setShuffleMode(ShuffleMode.SHUFFLE, null);
   result = false;
  } else if (id==R.id.repeat_mode_off) {
   if (playlist!=null) {
    setRepeatMode(RepeatMode.OFF, null);
    result = true;
   } else {
    result = false;
   }
  } else if (id==R.id.repeat_mode_single) {
   if (playlist!=null) {
    setRepeatMode(RepeatMode.ONE_TRACK, null);
    result = true;
   } else {
    result = false;
   }
  } else if (id==R.id.repeat_mode_all) {
   if (playlist!=null) {
    setRepeatMode(RepeatMode.ALL_TRACKS, null);
    result = true;
   } else {
    result = false;
   }
  } else if (id==R.id.refresh) {
   // start expanding and saving the playlist content
   saveListPosition();
   expandPlaylist();
   getEventName();
   getActivityTitleForAnalytics();
   result = true;
  } else {
   result = false;
  }
  return result ? true : super.onOptionsItemSelected(item);
 }

 @Override
 public void onPause() {
  super.onPause();
  // save list position and player state
  saveListPosition();
  retainingInstance = false;
 }

 /**
  * Case 2 fills each section of the info dialog, hiding its heading, rule and text when the value
  * is empty. Case 3 starts the loader for pendingItem: live streams use Downloader unless the uri
  * already failed, assets use AssetMetadataTask, and other items use FileTrackInfoTask.
  */
 @Override
 protected void onPrepareDialog(int id, Dialog dialog) {
  super.onPrepareDialog(id, dialog);
  // get references to views and set content if necessary

  switch (id) {
   case 2: {

    if (showingTrackInfo&&infoView!=null) {

     // update title...
     TextView label = (TextView) infoView.findViewById(R.id.title_text);
     if (label!=null) {
      label.setText(infoTitle!=null&&infoTitle.length() > 0 ?
        infoTitle : getString(R.string.track_has_no_title));
     }

     // update artists portion of dialog...
     final View artistHeading = infoView.findViewById(R.id.artist_heading);
     final View artistLine = infoView.findViewById(R.id.artist_line);
     final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
     if (infoArtist!=null&&infoArtist.length() > 0) {
      if (artistHeading!=null) {
       artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine!=null) {
       artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText!=null) {
       artistText.setText(infoArtist);
       artistText.setVisibility(View.VISIBLE);
      }
     } else {
      if (artistHeading!=null) {
       artistHeading.setVisibility(View.GONE);
      }
      if (artistLine!=null) {
       artistLine.setVisibility(View.GONE);
      }
      if (artistText!=null) {
       artistText.setVisibility(View.GONE);
      }
     }

     // update albums portion of dialog...
     final View albumHeading = infoView.findViewById(R.id.album_heading);
     final View albumLine = infoView.findViewById(R.id.album_line);
     final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
     if (infoAlbum!=null&&infoAlbum.length() > 0) {
      if (albumHeading!=null) {
       albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine!=null) {
       albumLine.setVisibility(View.VISIBLE);
      }
      if (albumText!=null) {
       albumText.setText(infoAlbum);
       albumText.setVisibility(View.VISIBLE);
      }
     } else {
      if (albumHeading!=null) {
       albumHeading.setVisibility(View.GONE);
      }
      if (albumLine!=null) {
       albumLine.setVisibility(View.GONE);
      }
      if (albumText!=null) {
       albumText.setVisibility(View.GONE);
      }
     }

     // update year portion of dialog...
     final View yearHeading = infoView.findViewById(R.id.year_heading);
     final View yearLine = infoView.findViewById(R.id.year_line);
     final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
     if (infoYear!=null&&infoYear.length() > 0) {
      if (yearHeading!=null) {
       yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine!=null) {
       yearLine.setVisibility(View.VISIBLE);
      }
      if (yearText!=null) {
       yearText.setText(infoYear);
       yearText.setVisibility(View.VISIBLE);
      }
     } else {
      if (yearHeading!=null) {
       yearHeading.setVisibility(View.GONE);
      }
      if (yearLine!=null) {
       yearLine.setVisibility(View.GONE);
      }
      if (yearText!=null) {
       yearText.setVisibility(View.GONE);
      }
     }

     // update Shoutcast portion of dialog...
     final View shoutHeading = infoView.findViewById(R.id.shoutcast_heading);
     final View shoutLine = infoView.findViewById(R.id.shoutcast_line);
     final TextView shoutText = (TextView) infoView.findViewById(R.id.shoutcast_text);
     if (infoShoutcast!=null&&infoShoutcast.length() > 0) {
      if (shoutHeading!=null) {
       shoutHeading.setVisibility(View.VISIBLE);
      }
      if (shoutLine!=null) {
       shoutLine.setVisibility(View.VISIBLE);
      }
      if (shoutText!=null) {
       shoutText.setText(infoShoutcast);
       shoutText.setVisibility(View.VISIBLE);
      }
     } else {
      if (shoutHeading!=null) {
       shoutHeading.setVisibility(View.GONE);
      }
      if (shoutLine!=null) {
       shoutLine.setVisibility(View.GONE);
      }
      if (shoutText!=null) {
       shoutText.setVisibility(View.GONE);
      }
     }

     // update description portion of dialog...
     final View heading = infoView.findViewById(R.id.description_heading);
     final View line = infoView.findViewById(R.id.description_line);
     final TextView text = (TextView) infoView.findViewById(R.id.description_text);
     if (infoDescription!=null&&infoDescription.length() > 0) {
      if (heading!=null) {
       heading.setVisibility(View.VISIBLE);
      }
      if (line!=null) {
       line.setVisibility(View.VISIBLE);
      }
      if (text!=null) {
       text.setText(infoDescription);
       text.setVisibility(View.VISIBLE);
       final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
       if (scrollView!=null) {
        // Scrolling is posted so it runs after the dialog is laid out; an immediate scroll could
        // be lost on an unmeasured view.
        scrollView.post(new Runnable() {
         @Override
         public final void run() {
          scrollView.scrollTo(0, infoScrollY);
         }
        });
       }
      }
     } else {
      if (heading!=null) {
       heading.setVisibility(View.GONE);
      }
      if (line!=null) {
       line.setVisibility(View.GONE);
      }
      if (text!=null) {
       text.setVisibility(View.GONE);
      }
     }
    }
    break;
   }

   case 3: {
    final AudioItem item = pendingItem;
    if (item!=null) {
     if (item.source.isLiveStream()) {
      // A uri that returned nothing before goes straight to empty info without another request.
      if (hasChangedHtml(item.uri)) {
       pendingItem = item;
       TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public final void onTrackInfoLoaded(TrackInfo2 info) {
         showTrackInfo(item, info);
        }
       };
       Downloader task = new Downloader(listener);
       infoTask = task;
       task.execute(new String[] { item.uri });
      } else {
       showTrackInfo(item, TrackInfo2.empty());
      }
     } else {
      pendingItem = item;
      TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
       @Override
       public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
        infoTask = null;
        pendingItem = null;
        removeDialog(3);
        // An empty extracted title falls back to the item's own title; the description always
        // comes from the item.
        infoTitle = title != null && title.length() > 0 ? title : item.title;
        infoAlbum = album;
        infoArtist = artist;
        infoYear = year;
        infoShoutcast = "";
        infoDescription = item.description;
        infoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
       }
      };
      if (item.isAsset()) {
       AssetMetadataTask task = new AssetMetadataTask(listener);
       infoTask = task;
       try {
        String subPath = item.uri;
        String mainPath = playlist!=null ? playlist.folder : null;
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // leaves the uri as is.
        String filePath = (mainPath!=null&&!"".equals(mainPath)) ?
          mainPath + "/" + subPath : subPath;
        AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
        task.execute(new AssetFileDescriptor[] { fileDescriptor });
       } catch (IOException ie) {
        ie.printStackTrace();
        infoTask = null;
        pendingItem = null;
        if (handler!=null) {
         handler.post(new Runnable() {
          @Override
          public final void run() {
           removeDialog(3);
           showTrackInfo(item, TrackInfo2.empty());
          }
         });
        }
       }
      } else {
       FileTrackInfoTask task = new FileTrackInfoTask(listener);
       infoTask = task;
       task.execute(new String[] { item.uri });
      }
     }
    } else {
     // there is no pending item... hide the progress dialog
     if (handler!=null) {
      handler.post(new Runnable() {
       @Override
       public final void run() {
        removeDialog(3);
       }
      });
     }
    }
    break;
   }

  }
 }

 /**
  * Checks the radio items of the shuffle and repeat submenus to match the current modes; repeat
  * defaults to the off item.
  */
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {

  MenuItem item;

  SubMenu shuffleModeSub;
  MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
  if (shuffleMode!=null &&
    (shuffleModeSub=shuffleMode.getSubMenu())!=null) {
   ShuffleMode shuffle = getShuffleMode();
   int checkId = (shuffle==ShuffleMode.SEQUENTIAL)
     ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
   item = shuffleModeSub.findItem(checkId);
   if (item!=null) {
    item.setChecked(true);
   }
  }

  SubMenu repeatModeSub;
  MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
  if (repeatMode!=null &&
   (repeatModeSub=repeatMode.getSubMenu())!=null) {
   RepeatMode repeat = getRepeatMode();
   int checkId = R.id.repeat_mode_off;
   switch (repeat) {
    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
   }
   item = repeatModeSub.findItem(checkId);
   if (item!=null) {
    item.setChecked(true);
   }
  }
  return super.onPrepareOptionsMenu(menu);
 }

 /**
  * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and act on the stored index when the first
  * result is granted. An empty result array means the request was cancelled.
  */
 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  switch (requestCode) {
   // ringtone
   case 1: {
    // if request is cancelled, the result array will be empty
    if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsRingtone(pendingItemIndex, 1);
    }
    break;
   }
   // notification sound
   case 2: {
    if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsRingtone(pendingItemIndex, 2);
    }
    break;
   }
   // alarm sound
   case 3: {
    if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsRingtone(pendingItemIndex, 4);
    }
    break;
   }
   default: {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    break;
   }
  }
  // reset the pending values here...
  pendingPermissionRequest = -1;
  pendingItemIndex = -1;
 }

 /**
  * On return to an expandable playlist, the last status decides: EXPANDED re-expands it, SAVED
  * reloads it with a 24 hour maximum age, and any other status does nothing.
  */
 @Override
 protected void onRestart() {
  super.onRestart();

  // check the playlist to see if it is expandable
  boolean expandable = playlistExpandable;
  if (expandable) {
   AdManager.resume();
   // determine the last state of the playlist
   PlaylistStatus plstat = Audio305909_PlaylistManager.readStatus(this);
   if (plstat==PlaylistStatus.EXPANDED) {
    expandPlaylist();
   } else if (plstat==PlaylistStatus.SAVED) {
    loadPlaylist(86400000L);  // 24 hour update
   }
  }
 }

 @Override
 protected void onRestoreInstanceState(Bundle state) {
  super.onRestoreInstanceState(state);
 }

 @Override
 public void onResume() {
  super.onResume();
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 /**
  * Saves the info dialog content, its scroll offset when visible, the pending item, the last
  * failed uri, the refresh flags and the status text, all read back in onCreate.
  */
 @Override
 public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  // update state
  if (pendingItem!=null) {
   outState.putParcelable("GettingTrackInfo", pendingItem);
  }
  outState.putString("LastBad7Html", lastFailedHtml);
  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo&&infoView!=null) {
   View sv = infoView.findViewById(R.id.scrollview);
   if (sv!=null) {
    infoScrollY = sv.getScrollY();
    outState.putInt("TrackInfoScrollY", infoScrollY);
   }
  }
  // save track info
  outState.putString("TrackInfoTitle", infoTitle);
  outState.putString("TrackInfoAlbum", infoAlbum);
  outState.putString("TrackInfoArtist", infoArtist);
  outState.putString("TrackInfoYear", infoYear);
  outState.putString("TrackInfoShoutcast", infoShoutcast);
  outState.putString("TrackInfoDescription", infoDescription);
  // save refresh item animating state
  outState.putBoolean("StartProgressWhenActionReady",
    refreshAnimating);
  // save refresh item visibility
  outState.putBoolean("NeedRefreshAction", refreshNeeded);
  // save playlist expandable info
  outState.putBoolean("PlaylistIsExpandable",
    playlistExpandable);
  // save status text
  outState.putString("StatusText", statusText);
 }

 /**
  * Binds the player and cache services once per start, registers the three local receivers, and
  * refreshes the controls from whatever player state is already known.
  */
 @Override
 public void onStart() {
  super.onStart();
  // get player type
  playerType = PodcastPreferences.getPlayerType(this);
  // bind
  if (!serviceBound&&!bindRequested) {
   bindRequested = true;
   // Binding with BIND_AUTO_CREATE creates the service without starting it; only the play paths
   // call startService.
   Intent startIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null,
     this, AudioService.class);
   startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
   bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
   // The cache bind shares the same guard, so both services are bound together.
   bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }
  // create broadcast receivers to handle service notifications
  if (playerReceiver==null) {
   IntentFilter statesFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
   statesFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
   statesFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
   statesFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
   statesFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
   statesFilter.addCategory(Intent.CATEGORY_DEFAULT);
   playerReceiver = new AudioServiceReceiver();
   if (playerReceiver!=null) {
    broadcastManager.registerReceiver(playerReceiver, statesFilter);
   }
  }
  if (ringtoneReceiver==null) {
   IntentFilter ringtoneFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
   ringtoneFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
   ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
   ringtoneReceiver = new SetRingtoneReceiver();
   if (ringtoneReceiver!=null) {
    broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
   }
  }
  if (playlistReceiver==null) {
   IntentFilter playlistFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_LOADED");
   playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_SAVED");
   playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.ERROR");
   playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistReceiver = new PlaylistManagerReceiver();
   if (playlistReceiver!=null) {
    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
   }
  }
  // update playback UI
  updatePlaybackUi();
 }

 /**
  * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
  * cache sync, unbinds both services and unregisters the receivers. Broadcasts sent while stopped
  * are missed; onStart's updatePlaybackUi catches up.
  */
 @Override
 public void onStop() {
  super.onStop();
  // save the playlist except when already saving or expanding
  if (playlistExpandable&&!Audio305909_PlaylistManager.isSavingOrExpanding(this)) {
   savePlaylist();
  }

  // release any active task
  if (cacheTask!=null) {
   cacheTask.cancel(true);
   cacheTask = null;
  }
  // release service connection
  boolean bindPending = bindRequested;
  if (serviceBound || bindRequested) {
   unbindService(playerConnection);
   serviceBound = false;
   bindRequested = false;
  }
  if (cacheBound || bindPending) {
   unbindService(cacheConnection);
   cacheBound = false;
  }

  if (playerReceiver!=null) {
   broadcastManager.unregisterReceiver(playerReceiver);
   playerReceiver = null;
  }
  if (ringtoneReceiver!=null) {
   broadcastManager.unregisterReceiver(ringtoneReceiver);
   ringtoneReceiver = null;
  }
  if (playlistReceiver!=null) {
   broadcastManager.unregisterReceiver(playlistReceiver);
   playlistReceiver = null;
  }
  // reset views to force fetching
  titleView = null;
  seekBar = null;
  // reset animation states
  stopRefreshAnimation();
 }

 /**
  * A dark color of -1 leaves the controls background alone; the tint passes to applyToolbarColors,
  * where -1 selects the theme color.
  */
 @Override
 protected void onToolbarSwatchReady(int primaryDarkColor, int tintColor) {
  // update the swatch color
  if (primaryDarkColor!=-1) {
   swatchColor = primaryDarkColor;
   LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
   if (controls!=null) {
    controls.setBackgroundColor(swatchColor);
   }
  }
  applyToolbarColors(tintColor);
 }

 @Override
 protected void onUserLeaveHint() {
 }

 @Override
 protected void setContentView() {
  setContentView(R.layout.audio_main);
 }

 /**
  * Receives player broadcasts but ignores all of them unless the player holds our playlist. A
  * state change updates the buttons, seek bar, title and blink, then redraws the list and runs a
  * cache sync so row states follow the player.
  */
 public class AudioServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

   final String action = intent.getAction();
   if (!isPlayingCurrentPlaylist()) return;

   if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
    final String stateName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
    intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE",0);
    // valueOf throws when the state extra is missing or names no PlaybackState constant.
    PlaybackState state = PlaybackState.valueOf(stateName);

    switch (state) {
    case Preparing: {
     if (player!=null) {
      setTrackTitle(player.getTrackTitle());
     }
     updatePlayPauseButtons(true);
     stopBlinking();
     // reset seek position immediately
     if (seekBar!=null) {
      seekBar.setProgress(0);
     }
     setCurrentTime("0:00");
     break;
    }
    case Stopped: {
     if (seekBar==null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
     }
     if (seekBar!=null) {
      seekBar.setProgress(0);
     }
     setCurrentTime("0:00");
     updatePlayPauseButtons(false);
     stopBlinking();
     // keep the status unless it is 'no track'
     if (statusText!=null&&!statusText.equals(
       getString(R.string.no_track))) {
      setTrackTitle("");
     }
     break;
    }
    case Playing: {
     updatePlaybackUi();
     updatePlayPauseButtons(true);
     stopBlinking();
     break;
    }
    case Paused: {
     updatePlayPauseButtons(false);
     if (blinker!=null) {
      blinker.start();
     }
     break;
    }
    default:
     break;
    }

    // inform the list of the change...
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter!=null) {
     adapter.notifyDataSetChanged();
    }
    startCacheSync();

  } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".
    equals(action)) {
    if (seekBar!=null) {
     int seekPos = intent.getIntExtra(
       "com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION",0);
     seekBar.setProgress(seekPos);
     setCurrentTime(TimeFormatter.format(seekPos));
     }
  } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".
    equals(action)) {
   // update the now-playing info text...
   String nowPlaying = intent.getStringExtra(
     "com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
   // Empty now-playing text shows no_track; non-empty text is blanked while the player is stopped,
   // unless no_track is already shown.
   if (nowPlaying==null||nowPlaying.length()==0) {
    nowPlaying = getString(R.string.no_track);
   } else {
    // if the player is stopped, clear the now-playing text
    if (player!=null&&player.getPlaybackState()==PlaybackState.Stopped) {
     if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
      nowPlaying = "";
     }
    }
   }

   setTrackTitle(nowPlaying);
  } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(
    action)) {
  } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
   String error = intent.getStringExtra(
     "com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
   if (error!=null) {
    setTrackTitle(error);
   }
  }
 }
 }

 /**
  * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, keep the
  * user's repeat and shuffle modes, merge it with the player and redraw; LOADED also saves it
  * back. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the refresh animation.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();
   if ("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_LOADED".
     equals(action)) {
    // the playlist load was complete... get the playlist and
    // update the view
    boolean playingSame = player!=null ? player.getPlaylist()==null
      ||player.getPlaylist().matches(playlist) : false;
    RepeatMode repeat = getRepeatMode();
    ShuffleMode shuffle = getShuffleMode();
    Playlist incoming = Audio305909_PlaylistManager.getCurrentPlaylist();
    if (incoming!=null) {
     playlist = incoming;
     playlist.repeatMode = repeat;
     playlist.shuffleMode = shuffle;
     // Merging before refreshList lets the list show the player's current row and state.
     mergeStateAndPlayer(playlist);
     refreshList();
     updateShuffleIndicator(getShuffleMode());
     updateRepeatIndicator(getRepeatMode());
     savePlaylist();
     // When the player was on the old copy of this playlist, it is moved to the new instance so
     // both keep sharing one object.
     if (playingSame) {
      player.setPlaylist(playlist);
      player.trackIndex = 0;
     }
     updatePlaybackUi();
     // Restarts the pause blink, since the readout was rebuilt by updatePlaybackUi.
     if (player!=null&&isPlayingCurrentPlaylist()) {
      if (player.getPlaybackState()==PlaybackState.Paused) {
       if (blinker!=null) {
        blinker.start();
       }
      }
     }
    }
   } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
     equals(action)) {
    // start expanding
    expandPlaylist();
   } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
     equals(action)) {
    // the playlist was expanded... get the playlist and
    // update the view
    boolean playingSame = player!=null ? player.getPlaylist()==null
      ||player.getPlaylist().matches(playlist) : false;
    RepeatMode repeat = getRepeatMode();
    ShuffleMode shuffle = getShuffleMode();
    Playlist p = Audio305909_PlaylistManager.getCurrentPlaylist();
    if (p!=null) {
     playlist = p;
     playlist.repeatMode = repeat;
     playlist.shuffleMode = shuffle;
     mergeStateAndPlayer(playlist);
     refreshList();
     updateShuffleIndicator(getShuffleMode());
     updateRepeatIndicator(getRepeatMode());
     if (playingSame) {
      player.setPlaylist(playlist);
      player.trackIndex = 0;
     }
    }
    // stop the refresh animation
    stopRefreshAnimation();
   } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.PLAYLIST_SAVED".
     equals(action)) {
   } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305909.PlaylistManager.broadcast.ERROR".
       equals(action)) {
    String statusName = intent.getStringExtra(
      "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
    if (statusName!=null) {
     // valueOf throws for a status name that is not a PlaylistStatus constant.
     PlaylistStatus status = PlaylistStatus.valueOf(statusName);
     switch (status) {
      case ERROR_EXPANDING: {
       // stop the refresh animation
       stopRefreshAnimation();
       break;
      }
      default:
       break;
     }
    }
   }
  }
 }

 public class SetRingtoneReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   final String action = intent.getAction();
   if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
   } else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
   }
  }
 }

}
