/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and on-disk
 * caching through a bound AudioCacheService. onStart binds both services and registers local
 * broadcast receivers. The connection callbacks then hand the activity's playlist to the player.
 * The receivers react to playback, position and playlist-manager events by refreshing the seek
 * bar, title, buttons and list rows. The playlist is built straight from string-array resources,
 * or, when those resources mark it as expandable, it is loaded, expanded and saved by
 * Audio305937_PlaylistManager through started intents whose results come back as broadcasts.
 * onStop undoes the bindings and registrations, and shuffle and repeat modes persist in
 * SharedPreferences.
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

import com.norridor.kumpulanlagureligiramadhan.CacheItem.CacheState;
import com.norridor.kumpulanlagureligiramadhan.Playlist.RepeatMode;
import com.norridor.kumpulanlagureligiramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every list and control callback lands in
 * methods of this class and shares its fields.
 */
public class Audio305937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog
     * and onPrepareDialog fills it each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the menu ids 1 to 3, which double as runtime-permission request codes, so the two
     * result paths cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum playlist
     * age on a normal start and on restart after a save.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Name of the SharedPreferences file that holds only the shuffle and repeat modes; the list
     * scroll position, player state and current track go to getPreferences, which is a separate
     * per-activity file.
     */
    private static final String PREFS_NAME = "com.norridor.kumpulanlagureligiramadhan.AudioActivity";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a track info
     * dialog, status text and refresh-spinner state survive recreation.
     */
    private static final String EXTRA_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String EXTRA_TRACK_ITEM_KEY = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Preference keys. The first two live in the PREFS_NAME file read by getPrefs; the last three
     * are written by saveListPosition into the activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Context-menu actions. onCreateContextMenu adds each one as the menu group id with the list
     * position as the item id, and onContextItemSelected switches on the group id. The first three
     * values are also used as permission request codes, which onRequestPermissionsResult maps back
     * to a ringtone type.
     */
    private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
    private static final int MENU_ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_TRACK = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_PLAY_TRACK = 11;
    private static final int MENU_ITEM_DOWNLOAD_TRACK = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_TRACK_LSTN = 14;
    private static final int MENU_ITEM_PLAY_TRACK_VIDEO = 15;
    private static final int MENU_ITEM_PAUSE_TRACK = 16;
    private static final int MENU_ITEM_STOP_TRACK = 17;
    private static final int MENU_ITEM_RESUME_FROM_BEGINNING = 18;
    private static final int MENU_ITEM_DELETE_CACHED_FILE = 19;
    /**
     * Extra that tells AudioService which list position to play; every play intent built here
     * carries it.
     */
    private static final String TRACK_INDEX = "com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX";
    /**
     * Interval for progressUpdater, which reposts itself once per second while the service is
     * playing.
     */
    private static final long UPDATE_DELAY_MILLISECONDS = 1000L;
    private static final String PLAYER_TYPE = "com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY";
    /**
     * Actions for started intents to AudioCacheService, used only when the cache service is not
     * bound and its methods cannot be called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE";

    /**
     * The key is given to every PlaylistExpander built here; the file name tells the playlist
     * manager which JSON file to load from and save to.
     */
    private static final String PLAYLIST_KEY = "Audio305937/playlist_11";
    private static final String PLAYLIST_FILENAME = "Audio305937_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcasts sent by AudioService; onStart registers them for AudioServiceReceiver and
     * onStop unregisters it.
     */
    private static final String ACTION_BROADCAST_STATE_CHANGED = "com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED";
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_POSITION_CHANGED = "com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED";
    private static final String ACTION_BROADCAST_TRACK_CHANGED = "com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED";
    private static final String ACTION_BROADCAST_ERROR = "com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR";

    /**
     * Result broadcasts of SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_SET_ERROR = "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR";

    /**
     * Result broadcasts of Audio305937_PlaylistManager, handled by PlaylistManagerReceiver; a
     * NOT_LOADED result starts an expansion and an EXPANDED result hides the refresh spinner.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.broadcast.ERROR";

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The service that will play audio in the background
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not yet connected.
     */
    private boolean bindRequested = false;
    /**
     * The service that will cache media in the background
     */
    private AudioCacheService audioCacheService;
    /**
     * True after the cache connection arrives; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * The receiver for messages sent by the audio service
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A new task starts only when none exists or the last one has FINISHED, so bursts of state
        // broadcasts do not stack several syncs over the same playlist.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            // The reference is set before execute because doInBackground reads the activity's
            // playlist and service fields.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Set in onCreate from AppDefaults.getDefaultTheme when still -1, and later passed to
     * AppDefaults.getDefaultTitle to build fallback share text.
     */
    int trackIndex = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null, showRefreshSpinner
     * can only record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu honours
     * it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * If true, the track info dialog box is active
     */
    boolean showingTrackInfo;
    /**
     * Title text for the track info dialog
     */
    String trackInfoTitle;
    /**
     * Album text for the track info dialog
     */
    String trackInfoAlbum;
    /**
     * Artist text for the track info dialog
     */
    String trackInfoArtist;
    /**
     * Year text for the track info dialog
     */
    String trackInfoYear;
    /**
     * Shoutcast server information for the track info dialog
     */
    String trackInfoShoutcast;
    /**
     * Description text for the track info dialog
     */
    String trackInfoDescription;
    /**
     * Last vertical scrolling position of track info dialog text
     */
    int trackInfoScrollY;
    /**
     * The track to get metadata for
     */
    AudioItem pendingTrackItem;
    /**
     * An asynchronous task that will get track information
     */
    TrackInfoTask metadataTask;
    /**
     * Source for which no metadata could be read
     */
    volatile String lastBadHtml;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * the service connection or refreshPlaylistView runs with a service and playlist first
     * consumes it and resets it to -1.
     */
    private int pendingTrackIndexToSet = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingMetadata;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The menu action and track waiting on a permission dialog, the settings screen or the system
     * permission prompt. Every outcome that finishes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten by applyThemeColors when the toolbar theme resolves and by onToolbarSwatchReady;
     * used to tint the main controls and active mode icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen; shareActionEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing. Code compares
     * it with the no_track string to decide whether a new title may overwrite it, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Visibility phase of the current-time label while paused; each blink tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity object is built, so it posts to the main thread; the dialog code
     * uses it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; it can yield null, which is why the
            // code below checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar, times and buttons are brought up to date before the playlist handoff
            // below, so they show whatever the service is already doing.
            updatePlaybackUi();
            // Start blinking if currently paused
            if ((audioService != null) && Audio305937.this.serviceHoldsThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply takes the activity's
                    // list without starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's object instead, so both share one playlist, its current
                        // index and playback state, and the adapter is pointed at that shared
                        // object.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            RecyclerView recyclerView = Audio305937.this.recyclerView;
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track requested by the launch intent wins over autoPlay. Both are cleared
                    // so that only one start happens per launch.
                    if (Audio305937.this.pendingTrackIndexToSet >= 0) {
                        Audio305937.this.playTrack(Audio305937.this.pendingTrackIndexToSet);
                        Audio305937.this.pendingTrackIndexToSet = -1;
                        Audio305937.this.autoPlay = false;
                    }
                    else if (Audio305937.this.autoPlay) {
                        // autoPlay starts position 0 only when the service is idle, so reopening
                        // the screen during playback does not restart the music.
                        if (!Audio305937.this.audioService.isPlaying()) Audio305937.this.playTrack(0);
                        Audio305937.this.autoPlay = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        //called by the system when the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // These calls need audioCacheService already set, and the sync comes last because
            // doInBackground does nothing while the cache service reference is null.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio305937_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared so nothing keeps using it after the cache service is gone.
            pendingMetadata = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused; it is started on Paused events and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Starting from blinkState false, the first tick hides the label and sets
                        // the flag, and the next tick shows it again.
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Started by updatePlaybackUi; it reposts itself only while the service is playing, so a pause
     * or stop ends the loop on the next tick without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar receives -1, which
                    // ProgressBar clamps to its minimum, and the label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_DELAY_MILLISECONDS);
                    }
                }
            }
        }
    };

    /**
     * True on a fresh launch that did not come from the notification; refreshPlaylistView or the
     * service connection clears it once they have decided whether to start track 0.
     */
    private boolean autoPlay;
    private Toast toast = null;
    /**
     * Set when the activity is about to be recreated with retained state and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds share text from the item's tags, appending the link for shareable items. For title
     * "Song", artist "A", no album and year "2000" it gives "Song (A, 2000)"; a shareable item
     * adds a space and its uri, and the result is placed into the listening_to string. Without a
     * title, the uri alone is used, shareable or not.
     */
    private String buildTrackText(AudioItem trackItem) {
        String trackText = "";
        if (trackItem != null) {
            String trackName = trackItem.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                trackText = trackName;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += (", " + album);
                        }
                        if (hasYear) {
                            trackText += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (trackItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.uri;
                }
            }
            else {
                String uri = trackItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = trackItem.uri;
                }
            }
        }
        // An empty text, including a null item, stays empty.
        trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return trackText;
    }

    /**
     * Reports telephony when the TelephonyManager is unavailable or the phone type is anything
     * other than PHONE_TYPE_NONE; the ringtone entry and the ringtone setter depend on this
     * answer.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        }
        else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }

    /**
     * Second permission step for setting a sound: it records the request, then checks storage
     * write access. It either shows a rationale dialog first, asks the system directly with the
     * menu action as request code, or, when access is already granted, sets the sound at once and
     * clears the pending request.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before letting the OS ask the question
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored menu action is the request code, which lets
                                        // onRequestPermissionsResult tell which sound type to set
                                        // once the user answers.
                                        ActivityCompat.requestPermissions(
                                                Audio305937.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The same listener also serves the negative button, so any
                                    // button other than OK abandons the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, just ask the user for permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already granted. Just do the thing.
            switch (type) {
                // Maps the menu action to the RingtoneManager type that setTrackAsSound and
                // SetRingtoneService expect.
                case MENU_ITEM_SET_AS_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_SET_AS_ALARM_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * False when either the service or the activity's playlist is missing; otherwise
     * Playlist.matches decides whether the service is working on this activity's list.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null) {
            if (playlist != null) {
                playingThis = playlist.matches(audioService.getPlaylist());
            }
        }
        return playingThis;
    }

    /**
     * Called after binding, on start and on Playing events. It finds the seek bar again each time,
     * because onStop clears the field. When the service holds this playlist the controls mirror
     * its track, position and duration; otherwise everything is reset to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is known, or
                    // the status shows no_track, so an error or now-playing text set from a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop is started only while playing; a paused track keeps the
                    // position shown above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_DELAY_MILLISECONDS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Seeking happens only for user drags and only while the service holds this
                // playlist; the time label still follows the drag whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or with the service working on another list, the controls are
                // disabled and reset, and the adapter is told to rebind so rows drop any playing
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The timer is stopped only once the label view is known, and the label is left visible so a
     * pause followed by play does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lower-cases the prefix, so the key is "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The label view is looked up once and cached; the field is cleared nowhere else, unlike
     * seekBar and trackTitleView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is set up again here after the base class reports a delayed ad load, using the
        // same container as onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.setupContentAd(this, adLayout);
    }

    /**
     * Attaches a PlaylistAdapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, and then decides whether a pending launch track or
     * autoPlay should start playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305937));
            }
            else {
                RecyclerView recyclerView = Audio305937.this.recyclerView;
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                // A pending track index is used up even when playback is not started. Playback
                // starts only if the service is stopped, or if it is paused on a different list. A
                // service paused on this same list is not taken over.
                if (pendingTrackIndexToSet >= 0) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    // For example, a service Paused on another list or Stopped starts the
                    // requested track, while a Playing service is left alone.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                        playTrack(pendingTrackIndexToSet);
                    }
                    pendingTrackIndexToSet = -1;
                }
                else {
                    if (!autoPlay) {
                        return;
                    }
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Marks the position current, then hands the whole playlist to the service and starts it with
     * the position in TRACK_INDEX. Nothing plays while the adapter or the service is missing,
     * which is why launch requests wait in pendingTrackIndexToSet until a connection exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView recyclerView = Audio305937.this.recyclerView;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (playlistAdapter != null ? playlistAdapter.getItem(index) : null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX, index);
                startService(playIntent);
                // Clearing the cached view makes updatePlaybackUi's title condition true, so the
                // new track's title replaces the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            playIntent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE
                    );
                }
                else {
                    // Clear old track info and update with new
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist;
        // playing another list still shows the play button.
        boolean playingThis = (isPlaying && serviceHoldsThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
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
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The status is recorded before the view lookup, so the text is remembered and saved even
        // when the layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Last step of setting a sound. It checks, in order, mounted storage, a playlist, a valid
     * index, a non-live source and telephony for ringtones. It then starts SetRingtoneService with
     * the item, the playlist folder and the type; every failed check shows a toast instead.
     */
    private void setTrackAsSound(int contextItemIndex, int which) {
        // In case they disabled external storage when this process was in the background
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextItemIndex)) {
                    audioItem = playlist.getItem(contextItemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(
                                Audio305937.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (which == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                Audio305937.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio305937.this, SetRingtoneService.class);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio305937.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio305937.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Audio305937.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean canWriteSettings() {
        boolean hasAccess = true;
        // Before Android 6.0 the permission is granted at install time, so only newer systems are
        // asked through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        }
        return hasAccess;
    }

    /**
     * First permission step for setting a sound: it records the request and, after the user
     * agrees, opens the system screen for this package. onActivityResult then checks the
     * permission again and continues.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the settings screen is not used; only whether the app can now write
        // settings decides between continuing with the storage check and dropping the request.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons, so it must tell them apart by BUTTON_POSITIVE;
        // dismissing the dialog in other ways reaches the cancel listener.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast object is reused, so rapid mode toggles replace the shown text rather than queue
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305937_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which is how
     * onContextItemSelected recovers both. The track info entry appears only for a real item, and
     * the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; ids equal to NO_POSITION and
        // unknown groups go to the base class.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Showing the progress dialog is what starts the metadata lookup:
                            // onPrepareDialog reads pendingTrackItem and launches the matching
                            // task.
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case MENU_ITEM_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first and storage access second, so
                        // setting a sound may need two separate user approvals.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_SET_AS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(MENU_ITEM_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettings(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_ITEM_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_SET_AS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettings(MENU_ITEM_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_ITEM_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = buildTrackText(audioItem);
                                // An item with neither title nor uri yields empty text, so the
                                // default title is shared instead.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, trackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_ITEM_PLAY_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code; with flags 0, a reused
                            // code with an equal intent would return the existing PendingIntent
                            // and its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX, position);
                            playIntent.putExtra(PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio305937_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                            }
                            // The audio service also receives a PendingIntent that asks the
                            // playlist manager to load this activity's playlist file.
                            Intent loadIntent = Audio305937_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download request, with its autoplay intent, goes through a
                                // started intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_ITEM_PLAY_TRACK_LSTN:
                case MENU_ITEM_PLAY_TRACK_VIDEO:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_PAUSE_TRACK:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case MENU_ITEM_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case MENU_ITEM_RESUME_FROM_BEGINNING:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // For the current track the service seeks to the start and the cached size
                        // is reset to 0; for other rows only the cached size is reset, and the
                        // list is redrawn whenever something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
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
                case MENU_ITEM_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305937_activity_title);

        // The music controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All player buttons send clicks to this activity's onClick, which dispatches on the view
        // id.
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
        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (trackIndex == -1) {
            trackIndex = AppDefaults.getDefaultTheme(this);
        }

        // Becomes true when a track info request was in progress at recreation; together with
        // showingTrackInfo it selects a maximum playlist age of 0.
        boolean showingTrackInfoSaved = false;
        if (savedInstanceState != null) {
            boolean showTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_TRACK_ITEM_KEY);
            if (pendingTrackItem != null) {
                showingTrackInfoSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // The autoplay track extra is honoured only on a fresh creation, so a rotation does
            // not restart a track.
            pendingTrackIndexToSet = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = ((savedInstanceState == null) && !isFromNotification);

        // When the manager is already loading, no new load is started; the flags are set only on a
        // fresh creation and the spinner follows an expansion in progress.
        if (!Audio305937_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305937_track_types, R.array.Audio305937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track info dialog is shown or pending, and one day
                // otherwise.
                long maxAgeMillis = ((showingTrackInfo || showingTrackInfoSaved) ?
                        0L :
                        MILLISECS_PER_DAY);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the saved shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio305937_track_files,
                        R.array.Audio305937_track_titles,
                        R.array.Audio305937_track_descriptions,
                        R.array.Audio305937_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305937_track_types, R.array.Audio305937_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305937_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.setupContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no display is available.
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The saved preference wins. Because getString falls back to SEQUENTIAL's name, the playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     * ShuffleMode.valueOf throws for a stored name it does not know.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the icon,
     * persists the mode and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its tracks differ from the activity's
                // list, which was already shuffled above, so a list shared by both is not shuffled
                // twice.
                boolean samePlaylist = (playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and unknown modes reset the drawable and tint it with the secondary
                // colour; SHUFFLE only changes the tint to the primary colour.
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as getShuffleMode: the saved preference, then the playlist, then the service,
     * then OFF; with preferences present the stored or default OFF value is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to service and playlist, updates the icon, persists the mode and shows the
     * optional message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one drawable; ALL_TRACKS uses the
                // plain repeat drawable tinted with the primary colour.
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name makes SEQUENTIAL the result when nothing is stored.
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name makes OFF the result when nothing is stored.
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to load the playlist file, limited by the given age; the outcome
     * arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.LOAD", null, this, Audio305937_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager and saves it
     * afterwards. The spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305937_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist is placed in the manager's static slot before the service starts,
        // since the manager reads it from there.
        Audio305937_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305937_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305937_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305937_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305937_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305937.PlaylistManager.action.SAVE", null, this, Audio305937_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The playlist goes into the manager's static slot first; the intent carries only the file
        // name.
        Audio305937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current track position where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (oldPlaylist != newPlaylist) {
                    // A loaded list that is not equivalent to the service's current list is not
                    // handed over, so an unrelated playback continues untouched.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old current index is kept only if it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list
                    // by item and then by uri; for example, an item at position 3 that moved to 5
                    // yields 5.
                    if ((newTrackIndex == -1) || !AudioItem.isSameTrack(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current position.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows and controls keep
                // showing it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reads the per-activity preferences written by saveListPosition; with nothing saved it
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state and current index.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshing is possible; a spinner request made before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio entry matching the current mode; any repeat mode other than
                // ONE_TRACK and ALL_TRACKS checks the off entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without the menu item, the request is only remembered, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when the item is missing, so a later menu creation does
     * not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only when a playlist exists; otherwise the item is passed
                // on to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to the same row.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's current title plus the uri of a shareable item,
                // then the playlist's current item through buildTrackText, then the default title.
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable())) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildTrackText(audioItem);
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, trackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is started only for expandable playlists and only when none is already
            // running.
            if (!Audio305937_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the task and makes isCancelled true, which ends its loops;
            // clearing the field lets the next start create a new task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still waiting for its connection, which is what
        // bindRequested tracks.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again by the next updatePlaybackUi and setTrackTitle calls.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound together with the audio service under the same condition, so
        // both follow the audio binding flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
            localIntentFilter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            localIntentFilter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
            localIntentFilter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            localIntentFilter.addAction(ACTION_BROADCAST_ERROR);
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            localIntentFilter.addAction(ACTION_RINGTONE_SET_ERROR);
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            localIntentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntentFilter.addAction(ACTION_PLAYLIST_SAVED);
            localIntentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            localIntentFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }
        // audioService still holds the previous connection's reference after a stop, so the
        // controls reflect it before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so they are current
        // whenever the activity goes to the background.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A metadata task still running is cancelled so its callback does not reach a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        AlertDialog.Builder builder;

        switch (id) {
            // The track info dialog keeps its inflated view in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads for the scroll position; closing
            // it clears showingTrackInfo.
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, drops the pending item
                        // and removes the dialog so it is rebuilt next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, separator and text show only when its text is non-empty;
                // the title falls back to track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; before that, the scroll view would not yet have content to
                                // scroll.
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
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    // Live streams fetch station information with a Downloader unless the uri is
                    // the last one that gave none; other sources read tags from an asset or a
                    // file.
                    if (audioItem.source.isLiveStream()) {
                        // For example, with lastBadHtml equal to this uri, no download starts and
                        // the dialog shows empty information at once.
                        boolean newHtml = isNewHtml(audioItem.uri);
                        if (newHtml) {
                            pendingTrackItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                            }
                                        });
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            Downloader task = new Downloader(listener);
                            metadataTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(PROGRESS_DIALOG);
                                // An empty or missing tag title falls back to the playlist title,
                                // while the description always comes from the playlist item.
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String fullName = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets are opened relative to the playlist folder; folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    fullName = folder + "/" + fullName;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(fullName);
                                task.execute(assetFd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // No pending item, for example after the state was lost, means there is
                    // nothing to look up, so the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String filename) {
        // False for a null name and for the last source that returned no information, which stops
        // repeated downloads of the same failing stream.
        return ((filename != null) && !filename.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once and does the rest on the main thread through the handler.
     * Real information fills the title with the description and a block of server lines; the empty
     * marker, checked by identity, records the uri in lastBadHtml so the next request skips the
     * download.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getDescription();

                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline first, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line using the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                        crlf +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        crlf +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        crlf +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        crlf +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        lastBadHtml = item.uri;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The whole playlist is handed over again and playback starts at its current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra(PLAYER_TYPE, 0);
                startService(playIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this list, previous and next are sent to it; otherwise only
            // the local current position moves and the rows are redrawn.
            if (serviceHoldsThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
                    Toast.makeText(Audio305937.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (serviceHoldsThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
                    Toast.makeText(Audio305937.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a message for each
            // step.
            switch (repeatMode) {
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

    private void applyThemeColors(int parentColor) {
        // -1 means the colours come from the toolbar theme; any other value is used as the primary
        // colour directly.
        if (parentColor == -1) {
            int resolvedTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resolvedTheme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            primaryColor = parentColor;
        }
        // The secondary colour starts equal to the primary and is refined from the theme when one
        // resolves; it tints the shuffle and repeat indicators, while the primary tints the other
        // controls and texts.
        secondaryColor = primaryColor;
        int resolvedTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resolvedTheme), primaryColor);
        }
        ImageView ctrl = (ImageView) findViewById(R.id.play);
        if (ctrl != null) {
            ctrl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ctrl = (ImageView) findViewById(R.id.pause);
        if (ctrl != null) {
            ctrl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ctrl = (ImageView) findViewById(R.id.prev);
        if (ctrl != null) {
            ctrl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ctrl = (ImageView) findViewById(R.id.next);
        if (ctrl != null) {
            ctrl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ctrl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ctrl != null) {
            ctrl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ctrl = (ImageView) findViewById(R.id.indicator_repeat);
        if (ctrl != null) {
            ctrl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu action passed to requestPermissions; a granted first result
        // sets the sound for the remembered track.
        switch (requestCode) {
            case MENU_ITEM_SET_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, so a later result cannot reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int titleColor) {
        // -1 means no toolbar background colour was found; the title colour is applied either way.
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an expansion that finished while
        // away is expanded again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio305937_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(EXTRA_TRACK_ITEM_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(EXTRA_LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(EXTRA_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is working on another activity's list.
            if (!serviceHoldsThisPlaylist()) {
                return;
            }
            if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // PlaybackState.valueOf throws if the state extra is missing or names no known
                // state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title to empty, unless it already shows
                        // no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change starts a cache sync, so the cache states shown in the rows
                // follow the player.
                startCacheSync();
            }
            else if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; new text that arrives while stopped and while a
                // title other than no_track is shown is replaced with empty text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (ACTION_BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (ACTION_BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            }
            else if (ACTION_RINGTONE_SET_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Runs in the background to reconcile the cache records for every playlist item with the files
     * on disk and, when the player is known, with its current track. It returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305937 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching off, every complete entry is marked incomplete and every DOWNLOADED
                // entry is reset to NONE, since the existence checks below are skipped.
                boolean keepCached = CachePolicy.isCacheEnabled();

                boolean auto = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a list the service is not playing, the comparison item is
                    // AudioItem.empty(), so playingTrack is judged against an empty item.
                    AudioItem playingTrackItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    Playlist syncPlaylist = activity.playlist;
                    int size = syncPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            boolean playingTrack = item.isSameTrack(playingTrackItem);
                            boolean actualCacheContainsFile = false;

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A complete entry stays complete only when caching is on and its
                                // file still exists under the cache path.
                                if (cacheItem.complete) {
                                    actualCacheContainsFile = false;
                                    if (keepCached) {
                                        File cacheFile = null;
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String cacheFilepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                cacheFile = new File(cacheFilepath);
                                                if (cacheFile.exists()) {
                                                    actualCacheContainsFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!actualCacheContainsFile) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An entry marked DOWNLOADED but not complete becomes complete
                                    // when its file exists and otherwise goes back to NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        actualCacheContainsFile = false;
                                        if (keepCached) {
                                            File cacheFile = null;
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String cacheFilepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                    cacheFile = new File(cacheFilepath);
                                                    if (cacheFile.exists()) {
                                                        actualCacheContainsFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (actualCacheContainsFile) {
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(
                                                    itemUri,
                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started.
                                if (auto && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else {
                                    // PLAYING or STREAMING left on a track that is not the one
                                    // being played becomes STOPPED.
                                    if ((cacheState == CacheState.PLAYING) ||
                                            (cacheState == CacheState.STREAMING)) {
                                        if (!playingThisPlaylist || !playingTrack) {
                                            activity.audioCacheService.setStatus(
                                                    itemUri,
                                                    CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && playingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            itemUri,
                                            CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else {

                    // Without an audio service, only the file checks run, since no track can be
                    // judged as playing.
                    Playlist syncPlaylist = activity.playlist;
                    int size = syncPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean actualCacheContainsFile = false;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.complete) {
                                    actualCacheContainsFile = false;
                                    if (keepCached) {
                                        File cacheFile = null;
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String cacheFilepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                cacheFile = new File(cacheFilepath);
                                                if (cacheFile.exists()) {
                                                    actualCacheContainsFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!actualCacheContainsFile) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        actualCacheContainsFile = false;
                                        if (keepCached) {
                                            File cacheFile = null;
                                            if (activity.audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String cacheFilepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                    cacheFile = new File(cacheFilepath);
                                                    if (cacheFile.exists()) {
                                                        actualCacheContainsFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (actualCacheContainsFile) {
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(
                                                    itemUri,
                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg) {
            // The Boolean is unboxed in the condition below; the update is skipped if the task was
            // cancelled.
            final Boolean changed = (Boolean) arg;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one; a service with no list counts as the same list.
                boolean sameList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes are applied to the loaded list, so preferences win over the
                    // modes stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again right away, after the modes were applied.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && serviceHoldsThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A file that could not be loaded makes the manager rebuild the list from
                // resources.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean sameList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio305937_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden after an expansion even when no playlist came back.
                hideRefreshSpinner();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
