/*
 * Shows one playlist of audio tracks with transport controls and lets the user play, download,
 * share or inspect tracks, or set them as phone sounds. The playlist is built straight from
 * resource arrays, or, when those arrays mark it expandable, obtained from
 * Audio305929_PlaylistManager. That manager is driven by startService intents that load, expand or
 * save a JSON file, and it answers through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds AudioService and AudioCacheService and registers the receivers, and onStop undoes
 * both. Once the audio service connects, the activity merges its local list with the service's
 * list and runs any pending auto-play. From then on, playback commands go out as service intents
 * and state, position and title broadcasts come back to refresh the controls. CacheSyncTask
 * reconciles each track's cache status on a background thread and redraws the list when anything
 * changed.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter callback for row
 * taps and row context menus, so one instance handles every user action on this screen.
 */
public class Audio305929 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate fills it from AppDefaults.getDefaultTheme. It is later passed to
     * AppDefaults.getDefaultTitle to build the fallback share text when a track gives no
     * now-playing text.
     */
    int defaultId = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the last toolbar swatch that was not white, as reported by onToolbarSwatchReady. It is
     * painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It survives
     * recreation through the saved state, and it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready. onCreate
     * sets it only on a fresh launch that did not come from a notification, and it is cleared
     * after the first attempt.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex carry a requested
     * set-as-sound action across the write-settings screen and the storage permission prompt. -1
     * in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once the refresh item is available, and the flag is
     * kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only for expandable
     * playlists and is restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It can be swapped for the service's own instance on connect, or
     * for a list the manager delivers by broadcast, so other code re-reads the field instead of
     * holding on to a copy.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * The sync currently running, if any. onStop cancels it and sets it to null, and
     * startCacheSync replaces it only once it has finished.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // An AsyncTask instance can execute only once, so a finished task is replaced by a fresh
        // one. A task that is still pending or running is left alone, which keeps at most one sync
        // active.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Stays null until cacheConnection delivers the bound service. Callers that find it null fall
     * back to sending intents to AudioCacheService through startService.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Holds the last text passed to setTitle. Several checks compare it with the no_track string
     * to tell the placeholder apart from a real title or error text, and it is kept in the saved
     * state.
     */
    private String statusText;


    /**
     * Created once and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor are overwritten by applyToolbarColor, which onCreate calls.
     * These starting values only matter if an indicator is painted before that call.
     */
    private int activeColor = 0xDF_FFFFFF;
    private int inactiveColor = 0xDF_FFFFFF;
    /**
     * serviceBound turns true when the audio service connects. bindRequested is set as soon as a
     * bind is issued, which stops onStart and playIndex from binding twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are offered and whether a chosen entry is
     * acted on. All of them start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by the blink runnable on each tick, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, which for activities is the
     * main thread. Track-info callbacks post dialog work through it so that work runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * launch. -1 means none. It wins over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whether the permission was granted or not, so a later
        // unrelated result cannot replay it.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The track whose info is being fetched. While it is non-null a fetch is in progress or about
     * to start. It is saved as a parcelable, and onCreate treats a restored value as a pending
     * track-info request.
     */
    AudioItem trackInfoItem;

    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by applyTrackInfo or the metadata callback and read by
     * onPrepareDialog. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The content view inflated when the track-info dialog is created. onPrepareDialog and
     * onSaveInstanceState look up their child views in it.
     */
    View trackInfoView;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose lookup ended with empty info. isChangedHtml
     * compares against it, so asking again for the same stream skips the download. Being volatile
     * makes writes visible across threads.
     */
    volatile String lastHtml;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved so onCreate can know the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * True whenever the bound service holds a playlist that matches the local one, whatever its
     * playback state. It is false before the service connects or when the local list is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns false for a null or empty argument or when the cache service is not bound. Otherwise
     * it maps the value to a path through the cache service and checks that the file exists on
     * disk.
     */
    private boolean hasCachedFile(String uri) {
        boolean result = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getFilePath(uri));
            result = file.exists();
        }
        return result;
    }

    /**
     * A null argument counts as unchanged. For example, with lastHtml equal to "u1", passing "u1"
     * returns false and passing "u2" returns true.
     */
    private boolean isChangedHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Works through the playlist on a background thread and brings each track's cache status in
     * line with the files on disk and with the service's playback state. It returns a Boolean
     * telling whether any status changed, and onPostExecute uses that to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305929 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is read into a local once, so a broadcast that replaces
            // activity.playlist during the loop does not change the list being walked.
            Playlist syncPlaylist = activity.playlist;
            boolean changed = false;
            if (syncPlaylist != null && activity.cacheService != null) {
                CacheItem.CacheState cacheState;
                // When CachePolicy reports the cache as disabled, every exists check below is
                // false. Complete items are then marked incomplete, and downloaded items fall back
                // to NONE.
                boolean deleteFiles = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                boolean currentPlaylist = false;
                AudioItem current = null;
                // When the audio service is known, the sync also moves playback markers. With no
                // service, only the download states are checked, in the branch further down.
                if (activity.audioService != null) {
                    currentPlaylist = syncPlaylist.matches(activity.audioService
                            .getPlaylist());
                    if (currentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds another playlist, currentPlaylist is false, so
                        // neither the stale-marker step nor the playback step below treats any
                        // item here as the playing track.
                        current = AudioItem.empty();
                    }
                    int size = syncPlaylist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // walk at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete entry whose file is missing, or any complete entry
                                // while the cache is disabled, is marked incomplete.
                                if (cacheItem.complete) {
                                    // if the file does not exist, just mark it as no longer complete
                                    boolean exists = deleteFiles && activity.hasCachedFile(
                                            cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // a finished download that is not marked complete is checked
                                    // against the file on disk
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = deleteFiles && activity.hasCachedFile(
                                                cacheItem.fileName);
                                        if (exists) {
                                            activity.cacheService.setComplete(uri, true);
                                            changed = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            changed = true;
                                        }
                                    }
                                }

                                // if the track is queued and auto download is on, download it
                                cacheState = cacheItem.state;
                                // Queued items start downloading here only when auto download is
                                // on and the track is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // only remote tracks that are not live streams can be downloaded
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState
                                        .STREAMING) {
                                    if (!currentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache holds an entry for the track. It
                            // sets the current track's status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing when
                            // stopped.
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // don't know what's playing, just check for completed downloads against the cache
                    int size = syncPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // if the file does not exist, just mark it as no longer complete
                                    boolean exists = deleteFiles && activity.hasCachedFile(
                                            cacheItem.fileName);
                                    if (exists) {
                                        // A complete entry whose file exists needs no change, so
                                        // continue skips the changed flag for it.
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither complete nor DOWNLOADED are
                                        // left as they are.
                                        continue;
                                    }
                                    boolean exists = deleteFiles && activity.hasCachedFile(
                                            cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only by entries that just had their complete flag or
                                // status rewritten.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (syncPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The adapter is redrawn only when something changed, the task
            // was not cancelled and the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Receives the bound AudioService and reconciles the service's playlist with the local one.
     * Then it runs any auto-play that was waiting for the service and repaints the shuffle and
     * repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder, and its serviceRef yields the service.
            // audioService is null-checked afterwards, before it is used for the playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // A service paused on this playlist restarts the blinking of the current time,
            // matching what a Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already holds the same playlist, use the service's instance.
                // If the service has no tracks, give it the local playlist.
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist receives the local list, with auto-play
                // turned off so nothing starts by itself.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList)) {
                    // When the service already holds a matching list, the activity and the adapter
                    // switch to the service's instance. Both then read the same current track and
                    // state.
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // A specific auto-play track is preferred over the generic start at index 0. Both
                // flags are cleared so the play runs only once.
                if (autoPlayTrack >= 0) {
                    playIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playIndex(0);
                    autoPlayPending = false;
                }
            }
            // The modes are re-read, from preferences first, and repainted because the indicators
            // may have been drawn before the service existed.
            applyShuffleMode(getShuffleMode());
            applyRepeatMode(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService. It selects the cache data file, starts the
     * merge-and-delete step with this activity's own file name, and then runs a sync so the list
     * shows cache states as soon as the service is ready.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio305929_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Turns broadcasts from the audio service into UI updates. Broadcasts are dropped unless the
     * service is working on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Another screen's playlist may be playing through the same service. Dropping its
            // broadcasts here keeps this screen's controls from showing that list's state.
            if (!isCurrentPlaylistPlaying()) {
                // ignore updates from other playlists
                return;
            }

            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must carry
                // one of the PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // The title is blanked only when it shows a real track or error text. The
                        // no_track placeholder is left on screen.
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Preparing:
                        // The title switches to the upcoming track, the pause button is shown at
                        // once and the position is reset to zero before playback starts.
                        if (audioService != null) {
                            setTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows and starts a cache sync, so the playing,
                // paused and stopped markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the same units as the seek bar, so one
                // value drives both the bar and the formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text that arrives while the service
                // is stopped and a real title is showing clears the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitle(text);

            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until the next state or now-playing broadcast.
                String s = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTitle(s);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded or expanded lists replace the local playlist,
     * keep the user's shuffle and repeat modes, and are pushed to the service when it is idle or
     * already on this list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist field is replaced, so it compares the
                // service with the old local list. It is true when the service has no list or
                // already plays this one.
                boolean sync = audioService != null && (audioService.getPlaylist()
                        == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static field rather than through the
                // intent. A null result leaves the current list in place.
                Playlist list = Audio305929_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());
                    // A freshly loaded list is written back to the playlist file at once through
                    // the manager's SAVE action.
                    savePlaylistToFile();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is rebuilt from the resource
                // arrays by an expand request.
                expandPlaylist();
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist()
                        == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio305929_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when the expanded list was null, so it cannot stay up
                // after an expand request ends.
                hideRefreshSpinner();
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect, which is to stop the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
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
            String action = intent.getAction();
            if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Each receiver is non-null only while registered, from onStart until onStop, and those null
     * checks keep any receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();
        // A save is skipped while the manager is already saving or expanding, so two writes to the
        // same file do not overlap.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is copied before it is cleared. The cache service was bound in the same
        // onStart step, so a bind that was requested but never connected still gets its cache
        // binding released.
        boolean bindPending = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater loop, because that runnable stops
        // rescheduling itself once it finds seekBar null.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view, and only while the dialog is
        // showing, so a closed dialog does not overwrite the stored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio305929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the maximum age the load request accepts for the saved
                // playlist file.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. readShufflePref returns null only when getPrefs yields null, and
     * only then are the playlist, the service and SEQUENTIAL tried in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * This follows the same order as getShuffleMode: the stored preference first, then the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * A missing key gives SEQUENTIAL, so the result is non-null whenever prefs exists. A stored
     * string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE_SETTING_NAME,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

    /**
     * A missing key gives OFF. An unknown stored name makes valueOf throw, the same as for
     * shuffle.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(REPEAT_MODE_SETTING_NAME, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        return result;
    }

    /**
     * Scrolls back to the row index saved by saveScroll, or to row 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. That case is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences backupPrefs = getPreferences(Context.MODE_PRIVATE);
            if (backupPrefs != null) {
                SharedPreferences.Editor editor = backupPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Along with the scroll row, the playlist's playback state name and current
                    // index are stored when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again when onStop dropped it, then shows position zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the local list to the service. When the service's list matches the local one but is a
     * different instance, the service's current track is carried over to the local list first, so
     * playback does not appear to jump.
     */
    private void syncPlaylistToService(Playlist local) {
        if (audioService != null && local != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // reset the shuffle order
                Playlist.ensureInitialized();
                // Unless the service already holds the new playlist, carry the service's
                // current track over to it; a different playlist is left untouched.
                if (serviceList != local) {
                    if (!serviceList.matches(local)) {
                        return;
                    }
                    // For example, suppose the service list's current index is 2, but the
                    // service's current item is the track the local list holds at index 5. The
                    // lookup then finds 5, by object first and then by uri.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(
                            currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = local.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = local.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the local current
                    // index unchanged.
                    if (local.isValidIndex(currentIndex)) {
                        local.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a list. That
                // includes the case where the service list is already the same instance as the
                // local one.
                local.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(local);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Marks the index as current and, if the adapter has an item there and the service is bound,
     * sends a play intent for that index. When the service is not bound yet, it also binds.
     * Without an item or a service only the current index changes.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            // The same intent starts the service and, if needed, binds to it. Starting the service
            // keeps it alive after the activity unbinds in onStop.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
            startService(startIntent);
            // The cached title view is dropped so the next setTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Attaches the adapter on first use, or hands the current list to the existing adapter, then
     * restores the scroll. Once the service is bound it runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as the item click and
            // context-menu listener, which matches the interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio305929));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on some other list.
                // A service paused on this same list stays paused. autoPlayTrack is cleared either
                // way.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matches)) {
                    playIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matches)) {
                    playIndex(0);
                }
            }
            else {
                // With no auto-play requested, the method ends here, and autoPlayPending is
                // already false.
                return;
            }
            // autoPlayPending is cleared only after a service was available to try the play. Calls
            // made earlier keep the request for the service connection to run.
            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the local list and the service list, repaints the indicator, stores the
     * mode in preferences and shows the optional message. Choosing SHUFFLE reshuffles the local
     * list on every call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service list only if it's different than the list the activity is using
                boolean different = true;
                if (playlist != null) {
                    different = !serviceList.hasSameTracks(playlist);
                }
                if (different) {
                    serviceList.shuffle();
                }
            }
        }
        applyShuffleMode(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING_NAME, shuffleMode.name());
                // commit stores the mode at once, so getShuffleMode, which reads the preference
                // first, sees the new value straight away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only repaints the shuffle button. SEQUENTIAL and any other value reset the icon and use the
     * inactive color. SHUFFLE keeps the current icon and tints it with the active color.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode is pushed to the service through its setter and written straight onto the
     * local list, then stored and shown. Unlike shuffle, the service's list object is not modified
     * directly here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        applyRepeatMode(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to both buttons, so it tells OK from Cancel by the which
     * value. Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface
                                           .OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(
                        android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Picks the repeat icon (the single-track icon for ONE_TRACK) and tints it: active for
     * ONE_TRACK and ALL_TRACKS, inactive for OFF. Other values reset to the plain icon with the
     * inactive tint.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored, and every other message reuses the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A white title color is replaced by the toolbar theme's primary color when a toolbar theme is
     * set. If no theme is set, activeColor keeps its previous value. inactiveColor becomes the
     * theme's secondary color for activeColor, or equals activeColor without a theme.
     */
    private void applyToolbarColor(int color) {
        int newColor = color;
        if (newColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
                newColor = ThemeUtils.getPrimaryColor(themedContext);
                activeColor = newColor;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
            int secondaryColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
            inactiveColor = secondaryColor;
        }

        // Buttons, title and times get the active color, while the shuffle and repeat indicators
        // get the inactive color. applyShuffleMode and applyRepeatMode re-tint the indicators
        // whenever their modes are painted.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Produces "audio_event". The string is built at runtime from the lowercased type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks still see the
     * latest text.
     */
    private void setTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Like setCurrentTime, it finds the view once and reuses it until the field is cleared.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three handled types.
     */
    private String getRingtoneLabel(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist present, a valid index,
     * not a live stream, and a phone radio when the sound is a ringtone. Only when all pass does
     * it ask SetRingtoneService to do the work, passing the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(index)) {
                    item = list.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone. Notification and alarm
                    // sounds are still allowed on them.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item goes in as an extra, and the folder lets the service locate
                    // asset-based tracks.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request as pending and runs it at once if storage write permission is granted.
     * Otherwise it either shows a rationale dialog or asks the system directly, and the result
     * comes back to onRequestPermissionsResult with the type as the request code.
     */
    private void saveToStorage(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission already granted the action runs straight away, and pending is cleared
        // because no callback will follow.
        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // rationale is needed for this permission request
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingType equals the type passed into saveToStorage, so the
                            // request code is again 1, 2 or 3 as onRequestPermissionsResult
                            // expects.
                            ActivityCompat.requestPermissions(Audio305929.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener
                    () {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };
            String requestMessage = getString(R.string.file_save_permission_request);
            showConfirmDialog(requestMessage, listener, cancelListener);
        }
        else {
            // request the permission without showing a dialog
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio305929_activity_title);
        // setInflatedId(NO_ID) lets the inflated music controls keep the id from their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout contains it, so layouts without some buttons
        // still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultId == -1) {
            defaultId = AppDefaults.getDefaultTheme(this);
        }

        // restore saved instance state; track info being shown or fetched skips the cached playlist
        boolean trackInfoPending = false;
        // On recreation the track-info fields, title and refresh flags come back. trackInfoPending
        // becomes true when the info dialog was open or a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away, before any service update arrives.
            if (statusText != null) {
                setTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extras apply only to a fresh launch. A recreated activity must not
            // restart playback. A notification launch also skips the generic auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // detect if playlist is expandable
        boolean isManagerActive = Audio305929_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerActive) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305929_track_types, R.array.Audio305929_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved list up to 24 hours old. With track info showing
                // or pending, a maximum age of 0 is sent instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ?
                        86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // A list that is not expandable is built directly from the resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305929/playlist_7";
                expander = expander.withResources(this, R.array.Audio305929_track_files,
                        R.array.Audio305929_track_titles,
                        R.array.Audio305929_track_descriptions,
                        R.array.Audio305929_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start during a manager job, the expandable flag is worked out again.
                // On recreation it was already restored from the saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305929_track_types, R.array.Audio305929_track_files);
            }
            if (Audio305929_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys now adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing white makes applyToolbarColor use the toolbar theme's colors until a real swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO shows a spinner while metadata is
     * fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Forces the time visible after stopping, because the blink may have stopped on an invisible
     * phase. Nothing happens if the time view was never looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable only toggles the view when currentTimeView is set, so blinking has no effect
     * before that view is looked up.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playIndex(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Counts a device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE. A
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs two grants on newer systems. The write-settings permission
            // comes first, through requestWriteSettings, and storage permission follows in
            // saveToStorage, which passes the same type and index along.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // Shares the row's now-playing text, or a listening-to line with the app's default
            // title when the track gives no text.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String playingText = getNowPlayingText(selectedItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        AppDefaults.getDefaultTitle(this, defaultId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Stores the track and opens the progress dialog. onPrepareDialog then starts the
            // fetch that fills the info dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent, together with a
            // pending playlist-load intent, then queues a download that fires the play intent when
            // it completes. A bound cache service takes the queue request directly. Otherwise a
            // DOWNLOAD intent carries the same data.
            case 11: {
                // download, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.source.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate. Android reuses a
                        // PendingIntent whose request code and intent match an existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String uri = selectedItem.uri;
                        String title = selectedItem.title;
                        Intent startIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", currentPlaylist
                                    .id);
                        }
                        startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio305929_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                        }
                        Intent managerLoadIntent = Audio305929_PlaylistManager.createLoadIntent(this,
                                "Audio305929_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator
                                .next(), managerLoadIntent, 0);
                        startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);
                        // getService returns null only in cases the flags do not rule out. That
                        // outcome is reported as failing to start the audio service.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads the track into the cache without playing it, through the bound service or
            // a DOWNLOAD intent, for downloadable tracks that are not live streams.
            case 12: {
                // download to the cache without playing
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        }
                        else {
                            String uri = selectedItem.uri;
                            Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it the request is dropped.
            case 13: {
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, the same as tapping it.
            case 14:
            case 15: {
                // play the item
                playIndex(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the row is the service's current track on this same playlist. Other
            // rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentPlaylist = playlist.isCurrentIndex(index);
                    }
                    if (currentPlaylist) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // Like pause, stop is sent only for the service's current track on this playlist.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentPlaylist = playlist.isCurrentIndex(index);
                    }
                    if (currentPlaylist) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // Seeks the current track back to 0. For the current track or any other row it also
            // sets the cached size to 0 when the cache service is bound, then redraws the list.
            case 18: {
                // reset the stream to 0 seconds
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentPlaylist = playlist.isCurrentIndex(index);
                    }
                    if (currentPlaylist) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        // just reset the file size
                        cacheService.setSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                // delete file from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", selectedItem
                                    .uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Keys in the getPrefs file, holding the enum names of the repeat and shuffle modes.
     */
    private static final String REPEAT_MODE_SETTING_NAME = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_SETTING_NAME = "PLAYLIST_MODE";

    /**
     * Sends an EXPAND request that carries the track resource ids and file name, with saving after
     * expansion turned on. Just before that it publishes, through setLoadedPlaylist, an
     * expander-built list with the current modes. The result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent playlistManagerExpandIntent = new Intent(
                "com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305929_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305929/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305929_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistManagerExpandIntent.putExtra(
                "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305929_track_files);
        playlistManagerExpandIntent.putExtra(
                "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305929_track_titles);
        playlistManagerExpandIntent.putExtra(
                "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305929_track_descriptions);
        playlistManagerExpandIntent.putExtra(
                "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305929_track_types);
        playlistManagerExpandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305929_playlist.json");
        playlistManagerExpandIntent.putExtra(
                "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerExpandIntent);
        // The spinner stays up until an expanded or error broadcast hides it, or until onStop.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long expirationMillis) {
        Intent playlistManagerLoadIntent = new Intent(
                "com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.action.LOAD", null,
                this, Audio305929_PlaylistManager.class);
        playlistManagerLoadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305929_playlist.json");
        playlistManagerLoadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);
        startService(playlistManagerLoadIntent);
    }

    /**
     * The list to save is handed over through the manager's static field before the SAVE request
     * starts, so the service reads the current list.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.action.SAVE", null,
                this, Audio305929_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305929_playlist.json");
        Audio305929_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean isSavingOrExpanding() {
        boolean result = Audio305929_PlaylistManager.isSavingOrExpanding(this);
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
     * records the request so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {
        boolean hackNeeded = false;
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
        }
        else {
            hackNeeded = true;
        }
        progressWhenReady = hackNeeded;
    }

    /**
     * Clears progressWhenReady as well, so a menu created later does not bring the spinner back.
     */
    private void hideRefreshSpinner() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        progressWhenReady = false;
    }

    /**
     * Below API level 23 the write-settings check does not exist, so the result is true. From API
     * 23 it depends on the user's grant.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows pause and hides play only when animate is true and the service holds this playlist.
     * Every other combination shows play.
     */
    private void updatePlayButtons(boolean animate) {
        boolean playing = false;
        if (animate && isCurrentPlaylistPlaying()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share line from a track title and whatever of artist, album and year is
     * non-empty, in that order. For example, title "Intro", artist "Band", album "Live" gives
     * "Intro (Band, Live)". A track without a title uses its uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() >
                0) {
            result = item.title;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";
                if (hasArtist) {
                    result += item.artist;
                    if (hasAlbum) {
                        result += ", " + item.album;
                        if (hasYear) {
                            result += ", " + item.year;
                        }
                    }
                    else {
                        if (hasYear) {
                            result += ", " + item.year;
                        }
                    }
                }
                else if (hasAlbum) {
                    result += item.album;
                    if (hasYear) {
                        result += ", " + item.year;
                    }
                }
                else if (hasYear) {
                    result += item.year;
                }
                result += ")";
            }
            // Shareable tracks also get their uri, separated by a space.
            if (item.isShareable()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        }
        // The text is wrapped in the listening_to string. An empty result stays empty so callers
        // can substitute their own fallback.
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED, so a read-only mount counts as
        // not mounted.
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry shows the no_current_track message whenever it is chosen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll is saved before the list is rebuilt, so refreshList can return to the
                // same row.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // With a track loaded in the service, the text is the service's title plus the uri
                // of shareable tracks. Otherwise it comes from the local playlist's current item.
                // An empty result falls back to the app's default title.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(playlistItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * May be called from a background task, so the dialog switch is posted to the handler. The
     * task references are cleared first, so a cancel arriving later has nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A lookup with no info stores the stream's uri in lastHtml. The next request
                    // for the same stream then skips the download and shows empty info at once.
                    if (info == null || info == TrackInfo2.empty()) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With info, the title gets the description appended after two line separators, and the
     * shoutcast section gets the status, listener counts and bitrate lines. Without info the plain
     * item title is used and the shoutcast section is emptied. Artist, album and year are emptied
     * either way.
     */
    private void applyTrackInfo(final AudioItem item, final TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // The status line shows online for any non-zero status and offline for 0.
            String shoutcastInfo = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += nl + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners);
            shoutcastInfo += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo += nl + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcastInfo;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A restored dialog with nothing to show, or a view that was never inflated, is
                // left untouched.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Each section follows the same pattern: a non-empty value shows its heading,
                // divider and text, and an empty or null value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted to run after layout, since scrolling before the
                        // text is measured has no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Without a pending item there is nothing to fetch. Removal of the spinner is
                // posted rather than done at once, so it happens after the dialog has been
                // prepared and shown.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams have their metadata downloaded, unless the same uri already
                    // came back empty, as tracked through lastHtml.
                    if (item.source.isLiveStream()) {
                        boolean changed = isChangedHtml(item.uri);
                        if (changed) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask
                                    .Listener() {
                                public void onProgressUpdate(String status) {
                                }

                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            Downloader metadataDownloader = new Downloader(callback);
                            trackInfoTask = metadataDownloader;
                            metadataDownloader.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        // Non-stream tracks read their tags. The callback clears the task state,
                        // swaps the spinner for the info dialog, and falls back to the item title
                        // when no title tag is found.
                        TrackInfoTask.Callback callback = new TrackInfoTask
                                .Callback() {
                            public void onProgressUpdate(String status) {
                            }

                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened through the AssetManager, under the playlist folder
                        // when it is non-empty. For example, folder "a" and uri "b.mp3" open
                        // "a/b.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor descr = getAssets().openFd(uri);
                                assetMetadataTask.execute(descr);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still ends, showing
                                // the item's own title and description with empty info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are not assets have their uri handed to
                            // FileTrackInfoTask for tag reading.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveToStorage(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending action and asks, through a confirm dialog, to open the system
     * write-settings screen for this package. Cancelling or declining clears the pending action.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, listener, cancelListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds without playing anything. The cache service is bound in the same
        // step, and onStop depends on that pairing when it unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter backFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            backFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, backFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter backFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            backFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, backFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter backFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            backFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305929.PlaylistManager.broadcast.ERROR");
            backFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, backFilter);
            }
        }
        // At this point the service is usually not connected yet, so the controls show the idle
        // state until onServiceConnected calls this again.
        updateControls();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305929_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service when it holds this playlist,
     * and schedules the one-second progress loop while playing. Otherwise it disables the bar and
     * shows the idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService !=
                    null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the text only when no real title is showing, so
                    // an error or status text stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString
                            (R.string.no_track))) {
                        setTitle(audioService.getTrackTitle());
                    }
                    // A position or duration of -1 is shown as 0:00.
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationStr = "";
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    else {
                        durationStr = "0:00";
                    }
                    setTotalTime(durationStr);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The first progress tick is scheduled one second ahead, and
                        // progressUpdater keeps rescheduling itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while it holds this
                // playlist. Changes made in code update the bar without sending a seek back.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar1, int progress, boolean
                            fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // The service is given this playlist before the play intent, which starts at the
            // list's current index, or at 0 when there is no list.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // switch to the other shuffle setting
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                            .audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                            .audio_shuffle_is_off));
                }
                break;
            }
            // Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, with a toast naming the new mode.
            case R.id.indicator_repeat: {
                // switch to the next repeat setting
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Alternates the current-time view between visible and invisible on each tick. Nothing happens
     * while the view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position onto the seek bar and time text, then reschedules itself one
     * second later while the service is playing. The loop ends once playback stops, or when onStop
     * has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                    else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    return;
                }
            }
        }
    };

}
