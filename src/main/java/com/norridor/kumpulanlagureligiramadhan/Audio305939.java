/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. An expandable playlist is loaded
 * or expanded in the background by Audio305939_PlaylistManager, which reports back with local
 * broadcasts handled by PlaylistManagerReceiver. Any other playlist is built at once from resource
 * arrays. AudioServiceReceiver turns the playback service's state, position and title broadcasts
 * into seek bar, title, play/pause and blinking-time updates. Shuffle and repeat modes are kept in
 * shared preferences and pushed into both the shown playlist and the service's playlist. Services
 * and receivers are bound and registered in onStart and released in onStop, so every
 * service-dependent path must cope with a null service between those calls.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.Manifest;
import android.app.AlarmManager;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. refreshAdapter builds the adapter with this activity in all three
 * roles, so row taps reach onItemClick and long presses reach onCreateContextMenu.
 */
public class Audio305939 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Actions for intents sent to Audio305939_PlaylistManager. LOAD reads the saved JSON, SAVE
     * writes it and EXPAND rebuilds the list from resources; each carries FILENAME_PLAYLIST_JSON
     * as its file extra.
     */
    private static final String LOAD_INTENT = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.action.LOAD";
    /**
     * Name of the file used for every load, save and expand request, and also for the reload
     * PendingIntent that the download-and-play menu action passes along.
     */
    private static final String FILENAME_PLAYLIST_JSON = "Audio305939_playlist.json";
    private static final String SAVE_INTENT = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.action.SAVE";
    private static final String EXPAND_INTENT = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.action.EXPAND";
    /**
     * Replies broadcast by the playlist manager. onStart registers PlaylistManagerReceiver for all
     * five actions, and onReceive handles each of them.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.norridor.kumpulanlagureligiramadhan.Audio305939.PlaylistManager.broadcast.ERROR";

    private static boolean debugFlag = true;
    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Each receiver field is null exactly while that receiver is unregistered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so repeated start and stop
     * cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private int toolbarColor;

    /**
     * Set by cacheServiceConnection. onStop checks it, together with the pending-bind flag, before
     * it unbinds the cache service.
     */
    private boolean cacheServiceBound;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It can be null at any
     * point before binding completes, so callers check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown by the adapter. PlaylistManagerReceiver replaces it with the manager's
     * loaded or expanded list, and onServiceConnected swaps in the service's copy when both
     * describe the same playlist, so that one object is shared.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * instance state, and callers compare it with the no_track string before they decide whether
     * to overwrite the title.
     */
    private String statusText;

    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;

    private CacheController pendingLoader;

    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once, by
     * onServiceConnected or by refreshAdapter, whichever first has both a playlist and a bound
     * service, and it starts track 0 only if nothing is already playing.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog (id 2) is up. It is saved in instance state so the dialog's
     * content can be rebuilt after recreation, and both the OK button and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;

    // Track metadata fields
    String trackInfoTitle;
    /**
     * Filled by showTrackInfo for streams, or by the local metadata callback, and then read by
     * onPrepareDialog case 2. A null or empty value hides that row together with its heading and
     * separator.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status text built by showTrackInfo from listener counts and bitrate for live
     * streams; set to an empty string for local tracks, which hides the section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * and every completion, cancel or failure path clears it. It is saved as a parcelable so that
     * a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, if any. The progress dialog's cancel and onDestroy both cancel it;
     * the completion callbacks null it.
     */
    TrackInfoTask metadataTask;
    // bad html tracking
    volatile String lastBadHtml;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when the screen has no
     * refresh action. showRefreshIcon then defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the menu existed. onCreateOptionsMenu honours
     * it once the item is available; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the playlist resources need the background manager to expand them. It decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingConfig;

    /**
     * -1 means not yet resolved. onCreate fills it from AppDefaults, and the share actions use it
     * to choose the default title when a track yields no text.
     */
    int themeIndex = -1;

    /**
     * True only when a bound service holds a playlist that matches the shown one. Controls, the
     * seek bar and every service broadcast are gated on this, so a service playing some other
     * playlist leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Request waiting on a permission step, with -1 meaning none. The request codes 1, 2 and 3 are
     * ringtone, notification and alarm; setAsSound receives them as sound types 1, 2 and 4.
     */
    private int pendingPermissionRequest = -1, pendingPermissionItem = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so rapid shuffle or repeat toggles replace the text
     * on screen instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Both are recomputed by applyToolbarColors. accentColor colours the main controls and text;
     * accentColorTinted colours the shuffle and repeat indicators when they are inactive.
     */
    private int accentColor = -536870913, accentColorTinted = -536870913;

    /**
     * serviceBindRequested blocks a second bind while one is in flight, whether from onStart or
     * from playTrack. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // which items the track context menu and the action bar offer
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon;
     * otherwise the item is removed from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there. The metadata
     * callbacks use it to remove the progress dialog and to show dialog 2.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * read only when there is no saved state, so recreation never replays it, and it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * At most one sync runs at a time; onStop cancels it and nulls the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A finished AsyncTask cannot be executed again, so a new instance is created. A pending
        // or running task is left alone, which coalesces bursts of state broadcasts into one sync.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new PlaylistCacheSyncTask();
            // doInBackground reads all of its state through this field, so it must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Builds the "listening to" text for a track: its title, album, artist and year,
     * followed by its url when the track may be shared.
     *
     * @param item - A {@link AudioItem} to be described.
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // make sure we have at least one to include in the track description
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Worked cases. Title "Song" with artist "A" and year "1999" gives "Song (A,
                // 1999)". With album "B" and year "2000" it gives "Song (B, 2000)". With only year
                // "1999" it gives "Song (1999)". With none of the three it gives just "Song".
                if (haveAlbum || haveArtist || haveYear) {
                    trackString = title + " (";
                    if (haveAlbum) {
                        trackString += album;
                        if (haveArtist) {
                            trackString += ", " + artist;
                        }
                        if (haveYear) {
                            trackString += ", " + year;
                        }
                    } else {
                        if (!haveArtist) {
                            if (haveYear) {
                                trackString += year;
                            }
                        } else {
                            trackString += artist;
                            if (haveYear) {
                                trackString += ", " + year;
                            }
                        }
                    }
                    trackString += ")";
                } else {
                    trackString = title;
                }
                // A shareable track's uri follows the text after a single space; for example "Song
                // (A)" becomes "Song (A) " followed by the uri.
                if (item.isShareable()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // A track without a title falls back to its bare uri, and isShareable is not
                // consulted on this path.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
        // An empty trackString stays empty.
        int formatResourceId = R.string.listening_to;
        // A non-empty description is wrapped in the listening_to format. An empty one returns "",
        // which tells callers to substitute the default title.
        String formatString = trackString.length() > 0 ? getString(formatResourceId, trackString) : "";

        return formatString;
    }

    /**
     * The type doubles as the runtime permission request code, so onRequestPermissionsResult can
     * map it back. The pending fields are set first, so that the dialog buttons and the result
     * callback know which item and type to use.
     */
    private void requestSetAsSound(final int type, final int itemIndex) {
        // on Android 6+ the storage permission has to be requested at runtime
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission, the work moves to onRequestPermissionsResult, or ends if
        // the user declines.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // check to see if we're supposed to explain the request or not
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation dialog before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel shares this listener with OK, so any button other than
                                // positive drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permission
                                        ActivityCompat.requestPermissions(Audio305939.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // this is the initial request, go ahead and ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission is granted
            switch (type) {
                // Request types 1, 2 and 3 become sound types 1, 2 and 4, the values
                // getSoundTypeName and the ringtone service expect.
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // Permission was already granted, so the request finished synchronously and nothing
            // stays pending.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Runs when the playback service binds. It records the service, refreshes the seek bar,
     * resumes blinking if paused, reconciles the playlist with the service and then performs any
     * requested autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is this app's ServiceBinder, and serviceRef.get() yields the service
            // instance; the result is checked for null before it is used below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so the
            // isPlayingCurrentPlaylist check here sees the service's existing playlist.
            updateSeekBar();
            if (audioService != null) {
                // Binding to a service paused on this playlist restarts the blinking time, the
                // same as a Paused broadcast would.
                if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is given the shown playlist, without autoplay, so
                // the controls operate on it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // service is not playing anything, use the main playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // service has a playlist, is it the same playlist we had before?
                    if (playlist.matches(servicePlaylist)) {
                        // yes, it's the same playlist, just use the service copy
                        // so playlist objects stay in sync
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes priority over autoPlayPending.
                // Both are cleared so that refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // A fresh launch starts track 0 only if the service is not already playing
                        // something.
                        if (!audioService.isPlaying()) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are refreshed after binding because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, asks the service to
     * merge and delete this screen's own cache file, and then starts a sync so the list shows the
     * current cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio305939_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // pendingLoader is dropped together with the binding.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. Blinking starts on
     * Paused and is ended by stopBlinking, which also forces the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Progress loop: it updates the seek bar and the time text, then reposts itself every 1000 ms
     * while playing. It stops by itself once playback stops or when the service or seek bar is
     * null, which onStop causes by clearing seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // A position of -1 means none is known; the time text then shows "0:00".
            if (pos != -1) {
                seekBar.setProgress(pos);
                String text = TimeFormatter.format(pos);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(pos);
                String text = "0:00";
                setCurrentTimeText(text);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // Ringtone receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the two SetRingtoneService result actions and unregistered in
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Audio Cache receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate "getting track
     * info" progress dialog. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container; the view
                // is kept in trackInfoView so that onPrepareDialog can fill it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a later state save
                                // does not reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // Getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch. removeDialog discards
                        // the cached instance, so the next showDialog(3) builds a fresh dialog and
                        // runs onPrepareDialog again, which restarts a fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Case 2 fills the info dialog from the trackInfo fields. Case 3 starts a metadata fetch every
     * time the progress dialog is prepared, including after recreation when pendingTrackItem was
     * restored.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // show track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // A missing title shows the track_has_no_title string instead of a
                            // blank line.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row, meaning artist, album, year, stream status and
                    // description, shows its heading, separator and text only when its value is
                    // non-empty, and otherwise collapses all three with GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View discoveryHeader = trackInfoView.findViewById(R.id.description_heading);
                    View discoveryLine = trackInfoView.findViewById(R.id.description_line);
                    TextView discoveryTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (discoveryHeader != null) {
                            discoveryHeader.setVisibility(View.VISIBLE);
                        }
                        if (discoveryLine != null) {
                            discoveryLine.setVisibility(View.VISIBLE);
                        }
                        if (discoveryTextView != null) {
                            discoveryTextView.setText(trackInfoDescription);
                            discoveryTextView.setVisibility(View.VISIBLE);
                            // restore scroll view position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (discoveryHeader != null) {
                            discoveryHeader.setVisibility(View.GONE);
                        }
                        if (discoveryLine != null) {
                            discoveryLine.setVisibility(View.GONE);
                        }
                        if (discoveryTextView != null) {
                            discoveryTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // getting track info
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        // live stream
                        String itemUrl = trackItem.uri;
                        // A stream url already known to return no status is not requested again;
                        // empty info is shown at once instead.
                        if (isDifferentHtml(itemUrl)) {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 info) {
                                    // Both null and the shared empty instance, compared by
                                    // reference, count as no data and mark the url as bad.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        // remember the url so its status page is not requested again
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onTrackInfoCancelled() {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    // Dialog removal is posted through the handler, so it runs on
                                    // the main thread after the current callback returns.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            metadataTask = downloader;
                            downloader.execute(new String[]{itemUrl});
                        } else {
                            // same html page we were on before
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        // local track - read metadata
                        pendingTrackItem = trackItem;
                        // Local tracks read their embedded tags. The result replaces dialog 3 with
                        // dialog 2, and the playlist title is used whenever the tags hold no
                        // title.
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            @Override
                            public void onTrackInfoCancelled() {
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder; for example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3". With a null or empty folder
                        // the uri is used as is.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String path = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset local tracks are read by path from the track's uri.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch, for example after a restore without a pending item, so the
                    // progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null url not remembered as bad. A null url returns false, so such a stream
     * shows empty info without a request.
     */
    private boolean isDifferentHtml(String itemUrl) {
        return itemUrl != null && ! itemUrl.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog. Album, artist and year are blanked because stream status replaces them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        // we have some metadata to show
                        String crlf = System.getProperty("line.separator");
                        // A non-empty stream description is appended to the title after a blank
                        // line, using the platform line separator.
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle += crlf + crlf + info.getDescription();
                        }
                        // Status lines, one per line: online or offline from a non-zero status,
                        // then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += crlf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += crlf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += crlf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += crlf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // invalid metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Confirmation dialog whose OK and Cancel buttons share one click listener and are told apart
     * by the button id; back or outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the event name for analytics tracking.
     *
     * @return The event name for analytics
     */
    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now granted, the saved request is retried through requestSetAsSound, which may
     * still ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // return from manual settings write permission request
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                        requestSetAsSound(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the service as intents. Previous and next go to the service
     * only while it plays this playlist; otherwise they just move this playlist's selection and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service and starts at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, and the toast states the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // set to shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // set to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
                // click.
                switch (getRepeatMode()) {
                    case OFF:
                        // switch to single track repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // switch to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // switch to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the playlist index;
     * onCreateContextMenu adds groups 1 to 4 and 6 this way. An item id of -1 is not an index and
     * goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;

        int index = item.getItemId();

        // make sure it's an index and not some other menu item
        if (index != -1) {
            switch (item.getGroupId()) {

                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings access first. Without it,
                        // the settings screen is opened and the flow resumes in onActivityResult
                        // with code 50.
                        if (canWriteSettings()) {
                            requestSetAsSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // the Listening To sharing menu item
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String listeningTo = describeTrack(item2);
                                // If the track yields no text, the share falls back to the default
                                // title in the listening_to format.
                                if (listeningTo.length() == 0) {
                                    // could not find an item
                                    listeningTo = getString(R.string.listening_to,
                                            AppDefaults.getDefaultTitle(this, themeIndex));
                                }
                                // listening-to
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a non-stream track and plays it when done. A PendingIntent for
                // AudioService PLAY is built with the track index, playlist id, manager prefix,
                // title and a nested reload PendingIntent, then given to the cache service to fire
                // after the download.
                case 11:
                    // download the track to the cache and play it when done
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            // Separate request codes from IdGenerator keep these PendingIntents
                            // from matching earlier ones, since PendingIntent reuses an existing
                            // one with the same request code and an equal intent.
                            int actionId = IdGenerator.next();

                            Playlist current = playlist;
                            String title = item2.title;
                            Intent intent2 = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
                            intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", current.id);
                            }
                            intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio305939_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio305939_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST_JSON);
                            PendingIntent serviceIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent2.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT", serviceIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent2, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent that carries the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        // the Download to cache menu item
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Download only, with autoplay off; live streams and tracks that are
                            // not downloadable are skipped.
                            if (item2.isDownloadable() && !item2.source.isLiveStream()) {
                                Intent serviceIntent;
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", item2.uri);
                                    serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.download(item2.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        // the Cancel downloading menu item
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        // Acts only when this row is the current track of the playlist the service
                        // is playing, so pausing another row has no effect.
                        if (inPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        // Stop
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Remove
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean removed = false;
                        // For the current track, playback is also rewound to 0. In both branches
                        // the cache size for the track's uri is reset to 0, and the list is
                        // redrawn only when something was changed.
                        if (inPlaylist && playlist.isCurrentIndex(index)) {
                            // stop playing
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            removed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                                removed = true;
                            }
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete downloaded track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletes the cached file through the bound service, or by starting
                            // the cache service with a DELETE intent.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // it wasn't an item we recognize
                    // let the superclass have a crack at it
                    return super.onContextItemSelected(item);
            }
            // A recognized group consumes the event even when its checks prevented any action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * The order matters: views are wired first, then the state is restored, then the playlist is
     * created or requested, because loadPlaylist and refreshAdapter rely on the restored flags and
     * on the RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305939_activity_title);

        // insert the correct layout
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            musicStub.setInflatedId(ViewStub.NO_ID);
            View stubView = musicStub.inflate();
            if (stubView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is required; it is used without a null check here and in refreshAdapter
        // and playTrack.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppDefaults.getDefaultTheme(this);
        }
        // This local flag is also set when a fetch was pending; it only affects the maximum age
        // passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            // restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // get scroll y position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check to see if we received any intent that tells us which track to play
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra applies only to a fresh start; after recreation it is ignored, so
            // the requested track is not restarted.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // set up the playlist unless the playlist manager is already loading or expanding it
        if (!Audio305939_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305939_track_types, R.array.Audio305939_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load normally accepts a saved playlist up to 24 hours old; 0 is passed when
                // track info was showing or being fetched.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * AlarmManager.INTERVAL_HOUR : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the current shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305939/playlist_12";
                expander = expander.withResources(this, R.array.Audio305939_track_files, R.array.Audio305939_track_titles, R.array.Audio305939_track_descriptions, R.array.Audio305939_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start, the expandability is taken from the resources; after
                // recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305939_track_types, R.array.Audio305939_track_files);
            }
            if (Audio305939_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume controls for AudioManager.STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable the banner ad
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);

    }

    /**
     * Pins or removes the share item, and keeps the refresh item only when the playlist is
     * expandable. A refresh requested before the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Enable the banner ad
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up.
     */
    @Override
    public void onDestroy() {
        // Cancels any metadata fetch so that its callbacks find no pending work after the activity
        // is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true here; all others, including the shuffle choices, are
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so the new adapter contents can
                // scroll back to the same row.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // user selected the share icon in the action bar
                String nowPlaying = "";
                // An active service track takes priority over the playlist's selection. Its title
                // is used unless it is empty or the no_track text, and a shareable item's uri is
                // appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    // there's an active track. use its name, not the playlist's current track.
                    nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    // include the actual active track url if it's shareable
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active track, the playlist's current item is described; when
                    // neither exists, the default title is used below.
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppDefaults.getDefaultTitle(this, themeIndex));
                }
                Intent listoningToIntent = new Intent(Intent.ACTION_SEND);
                listoningToIntent.setType("text/plain");
                listoningToIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(listoningToIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                // not a recognized menu item
        }

        if (handled) {
            return handled;
        } else {
            // not handled, might be a submenu item, pass to super
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * With -1, the accent is the toolbar theme's primary colour, or the initial value when there
     * is no theme; any other value is used as the accent directly. The tinted colour is the
     * theme's secondary colour derived from that accent.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                Context context = ThemeUtils.getThemeStyle(this, themeResourceId);
                accentColor = ThemeUtils.getPrimaryColor(context);
            }
            // else leave accent color at its default
        } else {
            accentColor = swatchColor;
        }
        accentColorTinted = accentColor;
        int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            Context context = ThemeUtils.getThemeStyle(this, themeResourceId);
            accentColorTinted = ThemeUtils.getSecondaryColor(context, accentColor);
        }

        // apply the colors to the music controls
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColorTinted, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColorTinted, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position, player state and current track are written here, so
        // restoreScrollPosition can bring them back on the next load.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4. A denied or empty result does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refreshes an expandable playlist according to the manager's saved status: EXPANDED
        // triggers a new expansion, and SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio305939_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * AlarmManager.INTERVAL_HOUR;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is read from the
     * live dialog view, so it reflects what the user last saw.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save your instance data here
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one guard. onStop relies on this pairing when it
        // decides whether to unbind the cache service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
        // app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls on every start, before any binding completes; onServiceConnected
        // refreshes them again once the service is known.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio305939_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The pending-bind flag is captured first because unbinding the audio service clears it,
        // and the cache service was bound under the same request.
        boolean bindPending = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || bindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear views
        this.titleView = null;
        this.seekBar = null;

        hideRefreshIcon();
    }

    /**
     * A real swatch colours the background of the music controls; the alternate colour then sets
     * the accents, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int alternateColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(alternateColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Load the main layout
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with an empty playlist that carries the key, modes and owner, then asks it
     * to fill that playlist from the resource arrays and save it. The result arrives as
     * PLAYLIST_EXPANDED_ACTION, and the refresh progress stays visible until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_INTENT, null, getApplicationContext(), Audio305939_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305939/playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305939_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305939_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305939_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305939_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305939_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * Asks the manager for the saved JSON if it is no older than maxAgeMillis. It replies with
     * LOADED, or with NOT_LOADED, which the receiver answers by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(LOAD_INTENT, null, this, Audio305939_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll position. It then starts any autoplay, but only once a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio305939);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // a track to play was requested by the starting intent
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist. The request is discarded either way.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns early without clearing autoPlayPending, so onServiceConnected or a later
                // refresh can still perform the pending autoplay.
                if (!autoPlayPending) {
                    return;
                }
                // start playing the selected playlist if the service isn't already playing
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name, separate from the getPreferences
     * file that stores the scroll position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // order of preference:
        // 1. value in shared prefs
        // 2. value in playlist
        // 3. value in service
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // order of preference:
        // 1. value in shared prefs
        // 2. value in playlist
        // 3. value in service
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Defaults to SEQUENTIAL. The key is "PLAYLIST_MODE", which setShuffleMode also
            // writes.
            String modeString = prefs.getString("PLAYLIST_MODE", defaultMode);
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Saves the pending request, then offers to open the system write-settings screen for this
     * package. The answer returns through onActivityResult with code 50; Cancel, back or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission to write settings to the system
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                startActivityForResult(manageIntent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved first row, or to 0 when nothing has been saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 turned into 0, so a partly scrolled
            // list restores to a whole row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                // no item is completely visible
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // also save player state & track number
                    if (playlist != null) {
                        // The playlist's playback state and current index are saved alongside the
                        // row, under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(SAVE_INTENT, null, this, Audio305939_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
        // The playlist object is handed over through the static setter before the intent starts,
        // because the manager saves whichever playlist is current.
        Audio305939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends a valid, non-stream track to SetRingtoneService together with the playlist folder and
     * the sound type. Missing storage, a missing item or a live stream produce a toast instead,
     * and a ringtone also needs telephony.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // a live stream cannot be used as a sound
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == 1)) {
                        // no telephony is active, can't set as ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the permission is granted at install time, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check to see if we have system write settings permissions
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Accepts only sound types 1, 2 and 4, the values setAsSound receives, and throws for anything
     * else.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resourceId);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; if the layout lacks it, the text is dropped
        // silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current, then starts the service on it only when the adapter holds an
     * item at that index and a service is bound. It binds if needed, and otherwise refreshes the
     * seek bar immediately.
     */
    private void playTrack(int index) {
        // update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // start the audio service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Nulling titleView forces the next setTitleText to look the view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // also update the playlist, if possible
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the shown playlist; choosing SEQUENTIAL only changes the
            // mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // the service's playlist follows the same mode
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when it is not the same set of tracks as
            // the shown one, or when there is no shown playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is committed synchronously so that loadShuffleMode returns it on the very next
        // call.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service, the shown playlist, the icon and the preferences are all updated, so each
        // of getRepeatMode's sources agrees.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // also update the playlist, if possible
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set the main button image
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even if the view is missing, so later no_track comparisons and
        // instance-state saves still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    /**
     * Before the menu exists, the request is remembered and honoured by onCreateOptionsMenu;
     * afterwards the refresh item's action view is expanded at once.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem == null) {
            // show it once the menu item exists
            progressWhenReady = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action view if it exists and clears any deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Empty text is ignored. The first call creates the shared Toast, and later calls only change
     * its text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Private methods

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the repeat icon in the tinted colour, ONE_TRACK uses the repeat-one icon in the
        // accent colour, and ALL_TRACKS uses the repeat icon and ends with the accent colour from
        // the final filter.
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColorTinted;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(accentColorTinted, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the tinted colour; SHUFFLE keeps the current drawable
     * and only switches it to the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColorTinted;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(accentColorTinted, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button is shown only when enabled is true and the service is playing this
     * playlist; in every other case the play button is shown instead.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean current = enabled && isPlayingCurrentPlaylist();

        // Show / hide the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show / hide the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up, because the text could not be
     * made visible again without it.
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
     * The cache service turns the stored file name into a full path, which is then checked on
     * disk. It is false when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Item ids carry the playlist index and group ids name the action, matching
     * onContextItemSelected. The ringtone entry appears only on devices with telephony, and
     * invalid indices get no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * current playback, off the main thread. It returns whether anything changed, so onPostExecute
     * can redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio305939 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean someItemsChanged = false;
            // Runs only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // make some policy decisions for cache and download
                boolean cachingAllowed = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                // if there is a service, use the current playlist and track info
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the empty item stands in as the
                    // current track, so that no row here matches it.
                    AudioItem trackItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(trackItem);
                            // is this track in the current download and cache list?
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A complete entry whose file is gone, or for which caching is
                                // off, is marked incomplete so it will not be played from the
                                // cache.
                                if (cacheItem.complete) {
                                    // make sure the downloaded file is still there
                                    if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        someItemsChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // this item needs to be set either complete or NONE
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    someItemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when auto-download is allowed, and
                                // never for live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // items no longer playing are marked stopped
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        someItemsChanged = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // let the cache service know about the current playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    someItemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    someItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; playback states are
                    // left untouched.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // is this track in the current download and cache list?
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    // make sure the downloaded file is still there
                                    if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        someItemsChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // this item needs to be set either complete or NONE
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    someItemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return someItemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when some entry changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // hand a freshly loaded playlist to the audio service, keeping the service's current track and state
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Points the service at the freshly loaded playlist while keeping the service's current
        // track selected in it and copying the service's playback state into it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // This only runs when the service holds something other than the loaded playlist.
                // If that is also not the same playlist as the loaded one, the service keeps its
                // own list and nothing changes.
                if (servicePlaylist != loadedPlaylist) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service copy's current index is kept if it still refers to the service's
                    // current item. Otherwise the item is searched in the loaded list, first by
                    // item and then by uri; for example, a uri at index 3 in the old copy and at
                    // index 5 in the loaded list selects 5.
                    int loadIndex = servicePlaylist.getCurrentIndex();
                    if ((loadIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(loadIndex), audioService.getCurrentItem())) {
                        // locate the current item in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            loadIndex = loadedPlaylist.indexOf(currentItem);
                            if (loadIndex == -1) {
                                loadIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            loadIndex = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(loadIndex)) {
                        loadedPlaylist.setCurrentIndex(loadIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's replies: it adopts loaded or expanded playlists, expands when
     * there was nothing to load, and hides the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Whether the service follows this screen is decided against the old playlist,
                // before it is replaced; a service with no playlist counts as following.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }
                // The modes are read before the swap, so the user's saved shuffle and repeat
                // settings override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio305939_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // keep the current shuffle and repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and the service's
                    // position, is saved back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        // the audio service needs the playlist that is shown
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // Nothing was saved or the saved copy was too old, so the playlist is rebuilt from
                // resources.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio305939_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // keep the current shuffle and repeat settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded case there is no save here, because the expand intent
                    // asked the manager to save after expanding.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // expanding is done
                hideRefreshIcon();

            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // nothing to do after saving

            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING changes the screen, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }

            }
        }

    }

    /**
     * Turns playback service broadcasts into UI updates, but only while the service plays this
     * screen's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // we are not playing this playlist. ignore.
                return;
            }
            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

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
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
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
                // Every state change redraws the rows and starts a cache sync, so the rows' cache
                // and playing markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);

            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }

        }
    }

    /**
     * Looks the seek bar up again on every call. While the service plays this playlist, it sets
     * the maximum, position, title and times, starts the progress loop if playing, and attaches a
     * listener that seeks only on user drags; otherwise it resets the controls and shows no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown when no title view has been looked up yet,
                    // nothing has been recorded, or the title still shows no_track.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTitleText(title);
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00" as the total.
                    String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag even when no seek happens.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button is shown only while the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // we're not currently playing anything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String nowPlayingText = getString(R.string.no_track);
                setTitleText(nowPlayingText);
                stopBlinking();
                // With nothing playing here, the rows are redrawn so that no row keeps a playing
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
