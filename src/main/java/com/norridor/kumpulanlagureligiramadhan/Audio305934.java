/*
 * Runs a screen that lists one playlist's audio tracks above play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by sending intents to a bound AudioService. onCreate
 * either builds the playlist at once from resource arrays or asks Audio305934_PlaylistManager to
 * load or expand it. The manager answers through a local broadcast, and the result is read back
 * from its static getCurrentPlaylist. When the AudioService connection arrives, this playlist and
 * the service's are reconciled, and any pending auto play runs. From then on, broadcasts from the
 * service keep the seek bar, title and play/pause buttons in step, and an AudioCacheSyncTask
 * matches cache records against files on disk. Shuffle and repeat modes are stored in shared
 * preferences and read back before any playlist value, and onStop saves the playlist, unbinds both
 * services and unregisters every receiver that onStart registered.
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

import java.io.File;
import java.io.IOException;

/**
 * Is its own click listener for the control buttons and receives row clicks and long-press menu
 * building from PlaylistAdapter. Both of those callbacks pass a row position that is used directly
 * as a playlist index.
 */
public class Audio305934 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onContextItemSelected picks the action from the group id and reads
     * the track index from the item id. onCreateContextMenu here adds only the ringtone,
     * notification, alarm, share and track-info groups, while the click and cache groups are still
     * dispatched when a menu item carries them.
     */
    private final static int MENU_GROUP_ID_RINGTONE = 1;
    private final static int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ID_ALARM_SOUND = 3;
    private final static int MENU_GROUP_ID_SHARE = 4;
    private final static int MENU_GROUP_ID_TRACK_INFO = 6;
    private final static int MENU_GROUP_ID_CLICK = 14;
    private final static int MENU_GROUP_ID_CLICK_KEY = 15;
    private final static int MENU_GROUP_ID_CACHE_PLAY = 16;
    private final static int MENU_GROUP_ID_CACHE_STOP = 17;
    private final static int MENU_GROUP_ID_CACHE_DELETE = 18;
    /**
     * The cache group ids are not in numeric order with the others. Any new group id must differ
     * from every value in this set, or two actions would share a case.
     */
    private final static int MENU_GROUP_ID_CACHE_DOWNLOAD = 11;
    private final static int MENU_GROUP_ID_CACHE_PLAY_OFFLINE = 12;
    private final static int MENU_GROUP_ID_CACHE_DELETE_DOWNLOAD = 13;
    private final static int MENU_GROUP_ID_CACHE_REFRESH = 19;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one, and onPrepareDialog fills or
     * starts it every time showDialog is called.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each request code is used both for the runtime storage permission request and as the value
     * of pendingPermissionRequest. onRequestPermissionsResult and the already-granted path map it
     * to a RingtoneManager type.
     */
    private final static int REQUEST_CODE_RINGTONE_PERMISSIONS = 1;
    private final static int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private final static int REQUEST_CODE_ALARM_SOUND_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this result from others.
     */
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private static boolean isFirstLoad = true;
    /**
     * Shared by every instance of this activity, and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * -1 means not chosen yet. onCreate replaces it with the app's default theme value, which is
     * later passed to AppDefaults when a share falls back to the app title.
     */
    int accentColor = -1;
    /**
     * Holds a REQUEST_CODE_* value while a permission dialog, system prompt or settings screen is
     * pending, and -1 otherwise. It is always set and cleared together with pendingTrackId, so a
     * later result knows which track and sound type to apply.
     */
    private int pendingPermissionRequest = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set to true only by onServiceConnected, and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind a second time while the first bind is
     * still connecting. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Created with the activity, so it posts to the main thread. The track-info callbacks use it
     * to touch dialogs from code that may not run on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh creation and consumed once, by whichever of onServiceConnected or
     * refreshPlaylistView first sees both the playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. Most methods
     * test it for null, because playback controls can be used before the connection arrives.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Track-info dialog state. These fields are written to the instance-state bundle and read back
     * in onCreate, so an open dialog is rebuilt with the same text after a configuration change.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch failed, or null. It is volatile because the
     * failure callback writes it, and isNewBadHtml compares against it to skip fetching that
     * stream again.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description. It is saved only while the dialog is
     * showing and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistExpandable;
    /**
     * True on a fresh start that did not come from a notification. It asks for the first track to
     * be played once both the playlist and the service are ready, unless autoPlayTrackIndex names
     * a track first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean activityRetained;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and the code below allows for that
            // reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so on the first connection
            // the seek bar shows the service's state even if the playlists do not match.
            refreshPlaybackUi();
            if (audioService != null) {
                // If the service is already paused on this playlist, the current-time label starts
                // blinking, as it does after a Paused broadcast.
                if (serviceHoldsThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            // Three cases follow. If the service has no tracks, it takes this playlist. If it
            // holds a matching playlist, this activity adopts the service's instance so both share
            // one current index and state. If it holds another playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as empty, so it is replaced just like a null
                // one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index wins over autoPlayPending, and both flags are cleared so
                // the play happens only once. In this path the named track is played even if
                // something else is playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (!audioService.isPlaying()) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from the saved modes, which take priority over the
            // playlist's or service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private boolean isCacheServiceBound;
    /**
     * The running cache sync task, if any. onStop cancels it and sets this to null.
     */
    private AudioCacheSyncTask cacheTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A new task is made only when none exists or the last one has finished, so a burst of
        // state-change broadcasts runs at most one sync at a time. An AsyncTask instance cannot be
        // executed twice, which is why a fresh one is created.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new AudioCacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service comes from the same binder type as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            isCacheServiceBound = true;
            // The service is first pointed at its data file, then told to fold in this activity's
            // own cache file. Only after both calls does the sync start, so the sync sees the
            // merged records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio305934_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            isCacheServiceBound = false;
            // cacheHelper is cleared here; cacheService itself keeps its reference.
            cacheHelper = null;
        }
    };

    protected RecyclerView recyclerView;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking stops the timer and forces the label visible, so the
     * label cannot be left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private Playlist playlist;
    private CacheController cacheHelper;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 - 0x20000000 is 0xDFFFFFFF, white with alpha 0xDF. applyThemeColors replaces both colours
     * once a theme or swatch colour is known.
     */
    private int activeColor = -1 - 0x20000000;
    private int inactiveColor = -1 - 0x20000000;

    /**
     * Phase of the blink. The next tick shows the label when this is true and hides it when false.
     */
    private boolean progressBlinkOn = false;

    /**
     * Updates the seek bar and time label from the service position every 1000 ms. It reposts
     * itself only while the service reports playing, so it stops by itself on pause or stop, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The repost is tied to the seek bar, so nothing is posted once the bar has been
                // cleared.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title is followed by album, artist and year in
     * brackets, joined by commas and skipping empty parts. For example, title "Song" with artist
     * "A" and year "2001" and no album gives "Song (A, 2001)". A shareable item then has " " and
     * its uri appended. An item without a title falls back to its uri alone.
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                // Only the parts that are present are written. With only an album, the bracket
                // holds just the album and no trailing comma.
                if (albumExists || artistExists || yearExists) {
                    title += " (";
                    if (albumExists) {
                        title += album;
                        if (artistExists) {
                            title += ", " + artist;
                        }
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (artistExists) {
                        title += artist;
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (yearExists) {
                        title += year;
                    }
                    title += ")";
                }
                // The title cannot be empty at this point, so the space before the uri is always
                // added.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string. If no text was found, an empty
        // string is returned, and the callers treat that as a signal to share the app title
        // instead.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Second link of the set-as-sound chain. It records the request, then either explains why the
     * permission is needed, asks for it directly, or acts at once if WRITE_EXTERNAL_STORAGE is
     * already granted. The granted path is the only one that finishes within this call; the others
     * resume in onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackId = trackIndex;
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says the user declined before. Cancel,
            // negative button or back-press clears the pending request so a later result cannot
            // act on a stale track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals requestCode here, because
                                // the dialog listeners are the only code that resets it in this
                                // path.
                                ActivityCompat.requestPermissions(Audio305934.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackId = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads pendingTrackId to
                // know the track.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the REQUEST_CODE_* value maps straight to a
            // RingtoneManager type. An unknown code does nothing, and the pending state is cleared
            // either way.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_PERMISSIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND_PERMISSIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing the state here keeps an unrelated later permission result from reusing this
            // track index.
            pendingPermissionRequest = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist for this screen. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles. Callers pass 86400000 ms (24 hours) as the usual age limit,
     * or 0 when the track-info dialog is involved.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.action.LOAD", null, Audio305934.this, Audio305934_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305934_playlist.json");
        // The age limit is passed through for the manager to apply.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Track index waiting on a permission or settings result, or -1. It is always set and reset
     * alongside pendingPermissionRequest.
     */
    private int pendingTrackId = -1;

    /**
     * Shows the info dialog for a live stream. It clears the task and pending item at once, then
     * does all dialog work in a posted runnable, because the stream listener's callbacks are not
     * assumed to run on the main thread.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // mainHandler is a final field created with the activity, so this test always passes.
        if (mainHandler != null) {
            final TrackInfo2 trackInfo2 = trackInfo;
            final AudioItem item2 = item;
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result is detected by identity with TrackInfo2.empty(), so any
                    // other instance, even one with zero fields, is treated as real data.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        final String ingText;
                        String separator = System.getProperty("line.separator");
                        if (trackInfo2.getDescription().length() > 0) {
                            ingText = item2.title + separator + separator + trackInfo2.getDescription();
                        } else {
                            ingText = item2.title;
                        }
                        // A non-zero status is shown as online. The listener, peak, max and
                        // bitrate lines are then joined with the platform line separator into the
                        // live-stream section.
                        String onlineText = (trackInfo2.status != 0) ?
                                getString(R.string.metadata_status_online) + separator :
                                getString(R.string.metadata_status_offline) + separator;
                        String listenerText = getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + separator;
                        String peakText = getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + separator;
                        String maxText = getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + separator;
                        String bitrateText = getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                        trackInfoTitle = ingText;
                        trackInfoShoutcast = onlineText + listenerText + peakText + maxText + bitrateText;
                    } else {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left from an earlier file-track
                    // lookup do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. Because
     * getPlaylistMode reads the stored value first, the preference is what later code sees, not
     * the playlist field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no local playlist or its
                // tracks differ from the local one. When both hold the same tracks, the local
                // shuffle above is not repeated.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so a getPlaylistMode call straight after this sees the new
        // value.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the shuffle state by tint. SEQUENTIAL, and any other mode, resets the drawable and
     * uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                // SHUFFLE only changes the tint and keeps whatever drawable is set.
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each repeat mode picks an icon and a tint: repeat-one for ONE_TRACK, the plain repeat icon
     * otherwise, with the active colour for ONE_TRACK and ALL_TRACKS and the inactive colour for
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The icon is what tells ONE_TRACK apart from ALL_TRACKS, since both use the
                // active tint.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // setColorFilter replaces any earlier filter, so the active-colour SRC_IN tint
                    // set here is the one that shows.
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mirror of setPlaylistMode for repeat. The mode goes to the service and the local
     * playlist, is redrawn and stored under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back-press or
     * an outside touch goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Exactly one of play or pause is visible. Pause is shown only when the caller says playback
     * is on and the service holds this playlist, so a different playlist playing elsewhere still
     * shows play here. Button views are looked up lazily, once, and cached.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying && serviceHoldsThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from the last stream whose info fetch failed.
     * While lastBadHtml is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First link of the set-as-sound chain on API 23 and later, used when the app may not write
     * system settings. On OK it opens the system screen for this package. onActivityResult then
     * checks again and, if allowed, continues with the storage permission step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackId = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI opens the settings page for this app only, rather than
                        // the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackId = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the visible
     * text instead of queueing separate toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast starts with empty text; setText below fills it on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive control colours and paints the controls. A swatch text
     * colour other than -1 wins; otherwise the toolbar theme's primary colour is used, when the
     * theme attribute resolves. The inactive colour starts as the active one and becomes the
     * theme's secondary colour when the toolbar theme resolves.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor != -1) {
            activeColor = swatchTextColor;
        } else {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        // If the toolbar theme cannot be resolved, the inactive and active colours stay equal, so
        // the shuffle and repeat indicators look the same on and off.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }
        // Play, pause, prev, next and both time labels get the active colour. Shuffle and repeat
        // start inactive until their update methods tint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // This inactive tint holds only until the next updateShuffleIndicator or
        // updateRepeatIndicator call, which applies the colour that matches the mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Final link of the chain. The checks run in this order: external storage mounted, playlist
     * present, index valid, not a live stream, and for ringtones a phone radio present. Only when
     * every check passes does it hand the item, asset folder and type to SetRingtoneService. Each
     * failure shows its own long toast.
     */
    private void setAsSound(final int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused for every sound type. getRingtoneTypeName supplies
                    // the type's name for the message.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the actual work. Its RINGTONE_SET and ERROR broadcasts
                        // are delivered to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds and caches the total-time label; a missing view is skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects the track locally, then, if the adapter has that row and the service is known, hands
     * the whole playlist to the service and sends its play action with the index. If the service
     * reference is null, the local selection is all that changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives the playlist, so both
            // start from the same current track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // The adapter item is only used as an existence check for the row index; the service
        // receives the index, not the item.
        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next refreshPlaybackUi take the service's
            // title, because it rewrites the title whenever this view is null.
            trackTitleView = null;
            // If the binding was dropped, it is requested again with the same intent, and
            // onServiceConnected refreshes the UI when it arrives; otherwise the UI is refreshed
            // right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event", formed by lower-casing the literal and adding the suffix.
     */
    private static String getAudioEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the user-facing word for messages. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; setAsSound is only called
     * with those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * statusText remembers the shown title, because refreshPlaybackUi, the receiver and the saved
     * instance state compare it against the no_track string.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An initial playlist
     * carrying the current shuffle and repeat modes is placed in the manager's static slot before
     * the service starts. The manager replies with PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.action.EXPAND",
                null,
                Audio305934.this.getApplicationContext(),
                Audio305934_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305934/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // We save the initial playlist state to the PlaylistManager service instance
        Playlist initialPlaylist = expander.build();
        Audio305934_PlaylistManager.setCurrentPlaylist(initialPlaylist);

        // The four resource arrays are passed by id and are expected to be index-aligned: file,
        // title, description and type for each track.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305934_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305934_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305934_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305934_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305934_playlist.json");
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets a flag, and onCreateOptionsMenu
        // starts the spinner later.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and then performs any pending auto play. It does
     * nothing at all before the RecyclerView is set up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305934));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after each refresh, so a reload does not jump the
        // list back to the top.
        restoreListPosition();
        // Auto play here happens only when the service is stopped, or paused on another playlist.
        // Unlike onServiceConnected, it never interrupts a track already playing or paused on this
        // playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean audioServicePlaylistSame = playlist.matches(audioService.getPlaylist());
                // Play only if the service is stopped, or paused on another playlist
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !audioServicePlaylistSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The request is cleared even when the play was skipped, so it is never retried
                // later.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Play the first track, under the same condition
                boolean audioServicePlaylistSame = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !audioServicePlaylistSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in a named preferences file. The list position, by contrast, uses this activity's
     * own getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode, with the stored preference first. Because loadSavedRepeatMode
     * returns a mode whenever the preferences object exists (OFF when nothing is stored), the
     * playlist, service and OFF fallbacks only apply if getAppPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value is written by setRepeatMode with mode.name(), so valueOf gets back one
        // of the constant names.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf would throw for a stored string that is
     * not a constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // getAppPrefs calls getSharedPreferences, so prefs is normally non-null and this
            // branch is the usual one.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences playlistState = getPreferences(Context.MODE_PRIVATE);
        if (playlistState != null) {
            int listIndex = playlistState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can return to it. Alongside it go
     * the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when a single row is taller than the
            // list; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences playlistState = getPreferences(Context.MODE_PRIVATE);
            if (playlistState != null) {
                SharedPreferences.Editor editor = playlistState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service without losing the track that is already playing. It
     * returns early, leaving the service untouched, only when the service's playlist is neither
     * newPlaylist itself nor the same playlist as newPlaylist. When the service
     * holds another copy of this playlist, its current track is carried over. The service's own
     * index is used only while it still points at the service's current item; otherwise the item
     * is looked up in newPlaylist by identity, then by uri. With no service playlist, newPlaylist
     * is handed over with no carry-over.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this very instance, there is nothing to carry
                // over; only the playback state and hand-off below apply.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current track. Otherwise the current track is searched in
                    // newPlaylist. For example, after the list is reordered, the service index 3
                    // may point at another track; the item is then found in newPlaylist by
                    // identity, or by uri if that fails.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows can show
                // playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // After the checks, the service always receives newPlaylist, and its trackIndex field
            // is reset to 0 as at every hand-off in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether playing, paused or
     * stopped. It is false while the service is unbound or either playlist is
     * null. Callers that need real playback also check isPlaying() or the playback state.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.matches(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Before API 23 (Marshmallow) no special permission is needed to change system sounds, so this
     * is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ringtone options depend on a phone radio. A device reporting PHONE_TYPE_NONE, such as a
     * Wi-Fi-only tablet, gets none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        // If no TelephonyManager is available, a radio is assumed and the ringtone option stays.
        return true;
    }

    /**
     * Static because it only reads the global external storage state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh spinner if the refresh menu item exists; otherwise it leaves
     * startProgressWhenReady set, and the flag is saved across recreation too.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner stopped before the menu exists never starts
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It is
     * called on start, on connection, after playTrack and on Playing broadcasts. Both branches run
     * only when the seek bar exists, so a layout without one shows no playback state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view was reset, nothing is
                    // shown, or no_track is shown. A title set from a NOW_PLAYING broadcast is
                    // therefore not overwritten on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // The same -1 rule applies as in progressUpdater: no position is shown as
                    // 0:00.
                    int currentProgressPosition = audioService.getPosition();
                    if (currentProgressPosition != -1) {
                        seekBar.setProgress(currentProgressPosition);
                        setCurrentTimeText(TimeFormatter.format(currentProgressPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalProgressTime = audioService.getDuration();
                    if (totalProgressTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalProgressTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop. While playback goes on, the loop keeps
                    // reposting itself, and it ends on its own when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, and it seeks only for user drags
                // while the service holds this playlist. Progress values are passed as-is to
                // seekTo and TimeFormatter, in the same units as getDuration.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the updater and receivers arrive
                        // with fromUser false and are ignored here, so they do not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause reflects the live state; updatePlayPauseVisibility applies the same
                // playlist check again.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // No service, or the service holds another playlist: controls are reset to an idle
                // look with the no_track title. The list is also redrawn so no row stays marked as
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is used without a null check here, so this path assumes onCreate
                // found the list view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist through the manager. The playlist is placed in the manager's
     * static slot before the service starts, because the SAVE intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.action.SAVE", null, Audio305934.this, Audio305934_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305934_playlist.json");
        // We save the updated state to the PlaylistManager service instance before saving it.
        Audio305934_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the label visible. If the time label was never found, the
     * timer is left as it is.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on a row plays that row's track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The return values of these two calls are not used here.
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry gets the row position as its item id,
     * which onContextItemSelected reads back as the track index. An invalid position leaves the
     * menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem popupFileInfo = playlist.getItem(position);
            if (popupFileInfo != null) {
                menu.setHeaderTitle(popupFileInfo.title);
                // Track info is offered only when the item exists; a null item gets a generic
                // header and no info entry.
                menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its enable flag and a phone radio; notification, alarm
            // and share need only their flags.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background reconcile of cache records against files on disk and, when the audio service is
     * bound, against what is playing. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only then. It reads the activity's fields from a worker
     * thread and checks isCancelled on every row, so onStop can stop it mid-way.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field access in the task goes through this
         * reference.
         */
        Audio305934 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist syncPlaylist = activity.playlist;
            boolean itemsChanged = false;
            // With no playlist or no cache service, nothing is checked and false is returned.
            if (syncPlaylist != null && activity.cacheService != null) {
                boolean enableMediaCache = CachePolicy.isCacheEnabled();
                boolean enableMediaAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback state is only written for this activity's playlist; for any other
                    // playlist, currentItem is the empty placeholder.
                    boolean isPlayingPlaylist = syncPlaylist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as the no-current-item value, so isSameTrack below
                    // does not have to handle a null.
                    AudioItem currentItem = (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = syncPlaylist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Only URLs that already have a cache record are checked; other items
                            // are left untouched.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked complete is downgraded when its file cannot be
                                // confirmed. When the media cache is disabled, fileExists stays
                                // false, so every complete record is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (enableMediaCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(fileName);
                                        fileExists = mediaFile.exists();
                                    }
                                    // Downgrading counts as a change, so the list redraws to drop
                                    // any downloaded marker.
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enableMediaCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(fileName);
                                        fileExists = mediaFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                // The state is read from the record fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (enableMediaAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The current item's record then mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Neither case applies
                            // when the service is stopped.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence rules run, and no
                    // playback state or downloads are touched.
                    int itemCount = syncPlaylist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (enableMediaCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(fileName);
                                        fileExists = mediaFile.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enableMediaCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(fileName);
                                        fileExists = mediaFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread when the sync changed any record. A task cancelled
         * by onStop skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // Checking isCancelled here skips the redraw if the task was cancelled after
            // doInBackground returned.
            if (!isCancelled()) {
                if (itemChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs the action for a long-press menu entry. The group id chooses the action, and the item
     * id is the track index set in onCreateContextMenu. Handled groups return true; unknown groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int trackIndex = item.getItemId();
        // -1 is treated as "not one of this screen's entries" and passed up unchanged.
        if (trackIndex != -1) {
            switch (groupId) {
                // The sound entries start the permission chain: settings first when writing
                // settings is not allowed, then the storage permission, then setAsSound. The
                // enable flag is checked again here as well as when building the menu.
                case MENU_GROUP_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_RINGTONE_PERMISSIONS, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_RINGTONE_PERMISSIONS, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ID_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_ALARM_SOUND_PERMISSIONS, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_ALARM_SOUND_PERMISSIONS, trackIndex);
                        }
                    }
                    break;
                // Shares the chosen item as plain text through the system chooser, falling back to
                // the app title when the item yields no text.
                case MENU_GROUP_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = buildListeningText(shareItem);
                                // buildListeningText() gives an empty string when the item has no
                                // text, and the app title is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. The actual fetch starts in
                // onPrepareDialog, which reads pendingTrackInfoItem.
                case MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem popupItem = playlist.getItem(trackIndex);
                        if (popupItem != null) {
                            pendingTrackInfoItem = popupItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download that starts playback when it finishes. Live streams and items
                // that cannot be downloaded are skipped without any message.
                case MENU_GROUP_ID_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // intents for different tracks are not merged into one PendingIntent
                            // by the system.
                            int requestCode = IdGenerator.next();
                            String title = cacheItem.title;
                            Intent playbackIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", trackIndex);
                            playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                            playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", playlist.id);
                            playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio305934_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                            }
                            // A PendingIntent for reloading the saved playlist is attached, so the
                            // play intent can be carried out without this activity.
                            Intent loadIntent = Audio305934_PlaylistManager.buildLoadIntent(this, "Audio305934_playlist.json");
                            playbackIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent would be reused; the fresh request codes avoid that.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested by starting the service with the same uri and play
                                // intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(cacheItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", cacheItem.uri);
                                    serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads for offline play without starting playback, by direct call or by
                // starting the service with AUTOPLAY false.
                case MENU_GROUP_ID_CACHE_PLAY_OFFLINE:
                    if (playlist != null) {
                        AudioItem cacheItem2 = playlist.getItem(trackIndex);
                        if (cacheItem2 != null && cacheItem2.isDownloadable() && !cacheItem2.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem2.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", cacheItem2.uri);
                                serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancels a download only when the cache service is bound; there is no intent
                // fallback here.
                case MENU_GROUP_ID_CACHE_DELETE_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem3 = playlist.getItem(trackIndex);
                        if (cacheItem3 != null) {
                            cacheService.cancelDownload(cacheItem3.uri);
                        }
                    }
                    break;
                // Deletes the cached file so it will be fetched again, with the same
                // bound-or-intent choice as the download entries.
                case MENU_GROUP_ID_CACHE_REFRESH:
                    if (playlist != null) {
                        AudioItem cacheItem4 = playlist.getItem(trackIndex);
                        if (cacheItem4 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem4.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", cacheItem4.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Both click groups play the row's track, the same as a tap on the row.
                case MENU_GROUP_ID_CLICK:
                case MENU_GROUP_ID_CLICK_KEY:
                    playTrack(trackIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Sends the pause action only when this row is the current track of the playlist
                // the service holds; otherwise nothing is sent.
                case MENU_GROUP_ID_CACHE_PLAY:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Same rule as the pause entry, but it sends the stop action.
                case MENU_GROUP_ID_CACHE_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets the cached size of a track to 0. When it is the current track of the
                // service's playlist, playback is also rewound to 0 first.
                case MENU_GROUP_ID_CACHE_DELETE:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // The current track is rewound even when the cache service is unbound, so
                        // the list is redrawn in that case too.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups that no case handles are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, even when its checks stopped it from
        // acting.
        return true;
    }

    /**
     * Sets up the views, restores saved state, works out any auto play, then obtains the playlist.
     * An expandable playlist is loaded asynchronously through the manager; otherwise it is built
     * at once from resource arrays. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio305934_activity_title);

        // The music controls are inflated into the stub here; a layout without the stub simply has
        // no control bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated root keeps the id declared in the
            // music_controls layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only set once. The theme value is used when a share falls back to the app title.
        if (accentColor == -1) {
            accentColor = AppDefaults.getDefaultTheme(this);
        }

        // The local copy also becomes true when a track-info fetch was in flight, while the field
        // keeps the saved value. The age test below checks both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These bundle keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play on start, if any; no auto play when opened from a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto play is read only on a fresh creation, so a rotation does not start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification must not restart playback, and neither must a recreation.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Audio305934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305934_track_types, R.array.Audio305934_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't load a stale playlist if the "Track Info" dialog is active
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built here from the resource arrays with
                // the stored modes, then shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305934/playlist_9";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio305934_track_files, R.array.Audio305934_track_titles, R.array.Audio305934_track_descriptions, R.array.Audio305934_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation, the restored playlistExpandable and needRefreshAction values are
            // kept; they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305934_track_types, R.array.Audio305934_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A restarted activity picks up a running expansion by showing the spinner.
            if (Audio305934_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours are set from the theme now; onToolbarSwatchReady repaints them if a swatch
        // colour arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. The framework caches each one until removeDialog is called, so
     * contents are filled in onPrepareDialog instead of here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is inflated once and kept in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads the scroll offset from.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alert;
                break;
            // The progress dialog is removed, not just dismissed, each time, so every lookup
            // starts with a new dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and clears the pending item, so no info
                        // dialog appears afterwards. If no task exists yet, the cancel only closes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, showing share as a toolbar action or removing it. The refresh
     * item is kept only when the playlist can be expanded, and a spinner deferred by
     * startRefreshSpinner is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Whether share shows in the toolbar depends on the shareActionVisible field.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while a refresh action exists; startRefreshSpinner and
        // stopRefreshSpinner depend on it being null otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup and drops the pending item and the service reference, so late
     * callbacks find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. wasHandled starts true, cases that should also reach the
     * superclass set it to false, and the result is true if either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle items change the mode but report unhandled, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            // Repeat items act only when a playlist exists; otherwise they pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shares what the service is playing, when it has a track; otherwise the local current
            // item; and, when neither yields text, the app title.
            case R.id.share:
                String sharingText = "";
                // The service's title is used unless it is empty or the no_track text. A shareable
                // current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentInfo = audioService.getCurrentItem();
                    if (currentInfo != null && currentInfo.isShareable()) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += currentInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track on the service, the local current item is used, through the
                    // same builder as the context menu.
                    sharingText = buildListeningText(playlist.getCurrentItem());
                }
                // An empty result falls back to the app title, so the share never sends empty
                // text.
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                break;
            default:
                wasHandled = false;
                break;
        }
        // The superclass is asked only when this method did not handle the item.
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control buttons. Shuffle toggles, repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, and play, pause and stop send intents to the service. Prev and next go through
     * the service only while it holds this playlist; otherwise they just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle:
                    // The current mode comes from the stored preference, so the toggle flips what
                    // is shown on screen.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The cycle starts from the stored mode; each step stores the next mode and
                    // announces it with a toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                // Play hands the local playlist to the service, with the playlist's current index,
                // or 0 if there is no playlist. It does nothing until the service is connected.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // A current index of -1 would be passed unchanged to the service.
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The service steps only when it holds this playlist; otherwise the selection
                // moves without starting audio.
                case R.id.prev:
                    if (serviceHoldsThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Only the highlighted row changes, and the list is redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (serviceHoldsThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Continues the set-as-sound chain after the system settings screen returns. The result code
     * is ignored; the permission is checked again instead. If writing is now allowed and a request
     * is pending, the storage permission step runs next. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go only to the superclass.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackId != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackId);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes the storage permission step. A grant runs setAsSound for the remembered track and
     * type; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, including ones passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackId = -1;
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * Fills the managed dialogs every time they are shown. The info dialog gets its text from the
     * trackInfo fields, and any section whose value is null or empty has its heading, line and
     * text hidden. The progress dialog starts the right lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Content is set only while showingTrackInfo is true and the inflated view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, live-stream and description sections below all
                    // follow the same show-or-hide pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View livestreamHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View livestreamLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView livestreamView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (livestreamHeadingView != null) {
                            livestreamHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (livestreamLineView != null) {
                            livestreamLineView.setVisibility(View.VISIBLE);
                        }
                        if (livestreamView != null) {
                            livestreamView.setText(trackInfoShoutcast);
                            livestreamView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (livestreamHeadingView != null) {
                            livestreamHeadingView.setVisibility(View.GONE);
                        }
                        if (livestreamLineView != null) {
                            livestreamLineView.setVisibility(View.GONE);
                        }
                        if (livestreamView != null) {
                            livestreamView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three lookup paths: a live stream fetches its status through Downloader, a packaged
            // asset reads embedded metadata, and any other uri uses FileTrackInfoTask. Each path
            // ends by showing the info dialog, even on failure.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose last fetch failed is not fetched again; it goes straight to
                // an empty result that shows only its title and description.
                if (item.source.isLiveStream()) {
                    // pendingTrackInfoItem is already this item; assigning it again keeps it set
                    // while the task runs.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onTrackInfoFailed(String reason) {
                                // Remember the failing stream so its status page is not requested again
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        Downloader downloader = new Downloader(streamInfoListener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // The file and asset callbacks update the dialog fields directly. The failure
                    // path posts through mainHandler and appends the reason to the description.
                    TrackInfoTask.Callback trackInfoListener = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // The metadata title wins when it is non-empty; otherwise the playlist
                            // title is kept. Album, artist and year are taken as given, and
                            // onPrepareDialog hides any that are empty.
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

                        @Override
                        public final void onTrackInfoFailed(final String reason) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        trackInfoTitle = item.title;
                                        trackInfoDescription = item.description + "\n\n" + reason;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager, and the descriptor is what the
                    // task reads from.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = item.uri;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder
                            // the uri is used alone.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description + "\n\n" + "No Metadata";
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-stream items go to the file task with their uri.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no pending item, for example after a lookup was cancelled, the progress
                // dialog is just removed.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Before the menu shows, the radio sub-items are checked to match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuGroup = item.getSubMenu();
            if (menuGroup != null) {
                int subItemId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = menuGroup.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuGroup = item.getSubMenu();
            if (menuGroup != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = menuGroup.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED builds it again, and SAVED loads the saved copy with the
     * 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Both the ad resume and the refresh happen only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.resume();
            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio305934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is keeping a retained instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate needs to rebuild the track-info dialog, refresh flags and title.
     * The scroll offset is read live from the dialog only while it is showing; otherwise the
     * stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-flight lookup item is saved so the recreated activity knows a lookup was running
        // and asks for a fresh playlist.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is taken from the dialog's scroll view so the description reopens at the same
        // place.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text is restored in onCreate()
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the local receivers, then refreshes the
     * playback UI. Binding happens once per start, guarded by the two audio flags, and onStop
     * reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound under the same guard as the audio service, and onStop relies
        // on that pairing when it unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds with a plain intent to its class, with no action.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is not already registered. onStop
        // unregisters it and sets it to null, so registration is balanced.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // This refresh runs before the binding completes, so it usually shows the idle look until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist if the manager is idle, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so two writes to the same
        // file are not started.
        if (playlistExpandable) {
            if (!Audio305934_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled and the reference dropped, so startCacheSync can create a
        // new task next time.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bind-request flag is captured before it is reset. The cache connection was bound
        // together with the audio connection, so it is unbound whenever that request was made,
        // even if it had not connected yet.
        boolean bindPending = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbinding a connection that was never bound would throw, which is why both flags are
        // checked.
        if (isCacheServiceBound || bindPending) {
            unbindService(cacheConnection);
            isCacheServiceBound = false;
        }

        // The receivers are unregistered so no broadcasts arrive while the activity is stopped.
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
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Paints the control bar background with the toolbar swatch colour when one exists, then
     * passes the swatch text colour to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTextColor) {
        if (swatchRgbColor != -1) {
            toolbarColor = swatchRgbColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305934_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker with the "material" key whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist, so events for other playlists are ignored. STATE_CHANGED sets buttons, blinking
     * and title for each state, then redraws the list and starts a cache sync. POSITION_CHANGED
     * moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every action below is gated by this check, including errors.
            if (serviceHoldsThisPlaylist()) {
                if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                    intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // Stopped resets the seek bar and time and shows play. It also blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // A title that already reads no_track is kept rather than replaced
                            // with an empty string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows pause at once and zeroes the position, so the controls
                        // react before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking; Playing and the other states call
                        // stopBlinking to end it.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }
                    // Each state change redraws the rows, so row markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The cache sync then writes the new state into the cache records.
                    startCacheSync();
                } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. While the service is stopped and
                    // something other than no_track is shown, the title is blanked instead.
                    String title = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, a cleared title stays cleared
                        title = "";
                    }
                    // TRACK_CHANGED passes every test above, so it changes nothing here.
                    setTrackTitle(title);
                } else if (!"com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                    // An error message with no text is ignored and the current title stays.
                    String errorMessage = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's replies. Loaded or expanded playlists are read from the
     * manager's static slot and take the stored modes. They are then reconciled with the service
     * and shown. A missing saved file starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is also saved again right away, and the paused blink is restored
            // if the service is paused on it.
            if ("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take over the loaded playlist
                boolean forServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Apply the current repeat and shuffle modes to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // forServicePlaylist was computed against the previous playlist before it is
                // replaced. The service therefore takes the loaded playlist only if it had none or
                // held this screen's earlier copy.
                Playlist loadedPlaylist = Audio305934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService carries over the current track first; the conditional
                    // hand-off below then applies the rule worked out above.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service already holds the same instance, this hand-off repeats what
                    // syncWithService did, and its trackIndex is reset to 0 again.
                    if (forServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (serviceHoldsThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist loader didn't find the playlist file, so create a new playlist
                expandPlaylist();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should take over the expanded playlist
                boolean forServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Retrieve playlist, apply the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The expanded playlist follows the same steps as a loaded one, except that it is
                // not saved here and the spinner is stopped afterwards.
                Playlist loadedPlaylist = Audio305934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshSpinner();
            } else if (!"com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridor.kumpulanlagureligiramadhan.Audio305934.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through every branch, so only ERROR reaches here. A STATUS
                // extra that is not a PlaylistStatus constant name makes valueOf throw, and
                // statuses other than ERROR_EXPANDING are ignored.
                String statusString = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
