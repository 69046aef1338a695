/*
 * An activity that lists an audio playlist, plays it through AudioService and manages per-track
 * downloads through AudioCacheService. onCreate either builds the playlist straight from resource
 * arrays or asks Audio305916_PlaylistManager to load or expand it, and the result comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist field
 * and the bound audioService reference are the shared state that most methods read, and
 * isPlayingQueue decides whether service events apply to this screen. Ringtone requests carry
 * pendingRequestCode and pendingItemIndex across the asynchronous settings and permission answers,
 * and CacheSyncTask reconciles cache entries with files on disk and with the current playback
 * state.
 */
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
import android.graphics.PorterDuff;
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
import com.norridor.kumpulanlagureligiramadhan.Playlist.ExpandMode;
import com.norridor.kumpulanlagureligiramadhan.Playlist.PlaylistExpander;
import com.norridor.kumpulanlagureligiramadhan.Playlist.RepeatMode;
import com.norridor.kumpulanlagureligiramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for playlist row clicks, for row context menus and for the
 * control buttons wired in onCreate. Every playback action goes to AudioService as a start intent
 * built from the action strings the bound service reports.
 */
public class Audio305916 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar color other than -1 that onToolbarSwatchReady received, which it also
     * applies as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing.
     * refreshPlaybackUi and AudioServiceReceiver compare it with the no_track string, and it
     * survives recreation under "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * resets only serviceBound, so code must null-check this reference rather than rely on the
     * flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Where it is null, the cache actions in
     * onContextItemSelected fall back to start intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time through startCacheSync, and onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A task that is PENDING or RUNNING is left alone, which makes this call a no-op. An
        // AsyncTask can execute only once, so a finished one is replaced by a new instance.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the recycler view through this field,
            // so it has to be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is captured on save, restored in onCreate and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the content of dialog 2. showTrackInfo or the tag callback fills
     * them, an empty or null value hides that row, and all of them are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is non-null while progress dialog 3 is up, is
     * saved as "GettingTrackInfo" so the lookup restarts after recreation, and is cleared once the
     * result is shown.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose lookup came back empty. isNewHtml returns false for it, so a
     * second request for that live stream shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It selects
     * load-or-expand in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshList that can act on it consumes it by setting it back to
     * false.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction holds. Expanding its action view shows
     * the expansion is running.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem request made before the options menu existed, so
     * onCreateOptionsMenu can replay it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance,
     * after which both fields refer to one object.
     */
    private Playlist playlist;
    private CacheController cacheClient;
    /**
     * The seek bar and text views are looked up lazily and cached. onStop clears titleView and
     * seekBar so the next start finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks it as unset, and onCreate fills it from AppDefaults. The share actions use it to
     * pick a default title.
     */
    int defaultTheme = -1;
    /**
     * -1 means no ringtone request is pending. pendingRequestCode holds the kind (1 ringtone, 2
     * notification, 3 alarm) and pendingItemIndex holds the track index. The two are always set
     * and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so a new message replaces the shown text instead of
     * stacking toasts.
     */
    private Toast toast = null;
    /**
     * Starting values for both colors. applyThemeColors replaces them in onCreate and again
     * whenever the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, and serviceBindRequested is set as soon as
     * bindService is called. Together they stop onStart binding twice, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries that get added and the handling of their
     * selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;
    /**
     * Current phase of the elapsed-time blink. Each timer tick flips it and shows or hides the
     * label to match.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so runnables posted by task callbacks run on the thread that
     * created it, the same one that owns the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both playlist and service are ready, or -1 for none. It is read only on
     * a fresh creation from the "AutoPlayTrack" extra and reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is dereferenced. That
            // reference may yield null, which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is redrawn before the playlists are reconciled, so it first reflects the
            // state the service reports.
            refreshPlaybackUi();
            // Reconnecting to a paused session of this queue resumes the blinking elapsed time
            // that onStop stopped.
            if (audioService != null && isPlayingQueue() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. A non-empty service playlist that matches makes the activity
                // adopt the service's instance, so the service keeps its current index. An empty
                // or missing one is replaced by the activity's playlist. A non-empty one that does
                // not match is left playing, untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance, rather than pushing the activity's, keeps
                    // the service's current track and state. The adapter is pointed at the same
                    // object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this playlist with auto play
                    // turned off, and playback starts only through the steps below.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent takes precedence over the generic auto
                // play. Both requests are cleared so refreshList does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    // Generic auto play starts track 0 only when the service is not already
                    // playing something.
                    if (!audioService.isPlaying()) playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // Both icons are redrawn after connecting because getShuffleMode and getRepeatMode
            // fall back to the service when no preference or playlist supplies a mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection. Unlike there, the result is used
            // without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected and the merge of the activity's own cache file started
            // before the sync, because the sync reads cache entries through this service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio305916_cache.dat");
            // The sync runs here because CacheSyncTask returns at once while audioCacheService is
            // null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing cacheClient alongside the flag keeps a stale controller from being used
            // after the connection drops.
            cacheClient = null;
        }
    };
    // Toggles the elapsed time label so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may not be looked up yet; the tick then changes nothing, including
            // timeHidden.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue. Without a service or seek bar it stops and
            // does not reschedule.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when no position is known; the label then reads
                    // "0:00" while the raw value still goes to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself every 1000 ms only while playing, so pausing or
                    // stopping ends the updates; refreshPlaybackUi posts it again when playback
                    // resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio305916.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. The title is followed by a parenthesised list of whichever of artist,
     * album and year are non-empty, in that order. For example, title "T", artist "A" and year "Y"
     * give "T (A, Y)"; album "B" and year "Y" without an artist give "T (B, Y)". A web-url item has
     * its uri appended after a space. Without a title the uri alone is used. A non-empty result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three details present, the title is used bare, with no
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album is present, so only the year can go inside the
                        // parentheses; for example "T" and year "Y" give "T (Y)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // isShareable decides whether the uri is added; for example "T (A)" with uri "u"
                // becomes "T (A) u".
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the uri alone stands in; an item with neither gives an empty
                // result.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty, not wrapped, so callers can detect it and substitute the
        // default title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * kind is the request kind (1 ringtone, 2 notification, 3 alarm) and itemIndex is the track
     * index. Both are stored first because the permission prompt answers later, in
     * onRequestPermissionsResult, which reads them back. If WRITE_EXTERNAL_STORAGE is already
     * granted, the sound is set at once.
     */
    private void handleRingtonePermission(int kind, int itemIndex) {
        pendingRequestCode = kind;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale is shown first. Only the positive button
            // goes on to the system prompt; any other answer, or a cancel, drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind is reused as the request code, so
                                // onRequestPermissionsResult can switch on the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio305916.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown straight away, and the pending fields
            // stay set until the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, kind);
            return;
        }
        // Permission is already held, so the sound is set at once; kind 3 maps to type 4, matching
        // the alarm case in getRingtoneTypeName.
        switch (kind) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
        }
        // Cleared here because no permission answer will arrive to consume them.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is passed to the manager as MAX_AGE_MILLISECS. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The action string is scoped to this activity's manager, and the filename matches the one
        // used by save and expand.
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.LOAD", null, this, Audio305916_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305916_playlist.json");
        // Callers pass 86400000 ms (24 hours) normally and 0 after a recreation that had the info
        // dialog or a lookup active.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Task and pending item are cleared first, so the progress dialog's cancel listener and
        // onSaveInstanceState no longer treat a lookup as running.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the activity's handler instead of running in the
            // caller, which may be a task callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    String separator;
                    // A null or empty result leaves the stream section empty, since separator also
                    // becomes trackInfoShoutcast below and an empty value hides those rows.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        separator = "";
                    } else {
                        separator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle += separator + separator + trackInfo.getDescription();
                        }
                        // The stream text is five lines joined by the line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate. The
                        // description is appended to the title after a blank line.
                        separator = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + (separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)) + (separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)) + (separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)) + (separator + getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    }
                    // separator is reused here to hold the assembled stream text, or "" when there
                    // was no result.
                    trackInfoShoutcast = separator;
                    // Stream info has no tags, so artist, album and year are blanked and their
                    // rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a uri not yet recorded stores that uri, so isNewHtml
                    // then skips refetching it.
                    if (isNewHtml(audioItem.uri) && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolors the current drawable with the primary color, while the other
            // modes reset the drawable and use the secondary color.
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, the service's playlist and preferences. message
     * is shown as a toast when non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the order on every call, even when the mode was already
            // SHUFFLE.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when hasSameTracks reports it
            // differs from the activity's playlist, or when the activity has none.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !loadedPlaylist.hasSameTracks(playlist) : true)) {
                loadedPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one drawable, and OFF and unknown values fall back to
            // the plain drawable in the secondary color.
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service takes repeat through its own setter, and the activity's
        // playlist field is updated as well. A null message keeps it silent, as the options menu
        // does.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so listeners switch on which. Back or an
        // outside tap reaches the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playPressed) {
        // Pause shows only when the caller says playback is active and the service is on this
        // activity's queue. Exactly one of the two buttons is visible after the call.
        boolean showPause = playPressed && isPlayingQueue();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        // A null url gives false, so items without a uri are neither fetched for stream info nor
        // recorded.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void requestWriteSettingsPermission(int kind, int itemIndex) {
        // The pending fields are stored before the dialog so onActivityResult with code 50 can
        // resume the request once the settings screen returns.
        this.pendingRequestCode = kind;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the write-settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                        // Request code 50 is the one onActivityResult checks for.
                        Audio305916.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio305916.this.pendingRequestCode = -1;
                        Audio305916.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305916.this.pendingRequestCode = -1;
                Audio305916.this.pendingItemIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is built once with empty text, and later messages replace its text so
            // rapid messages do not queue separate toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor) {
        int toolbarTheme;
        // -1 means no explicit color: the primary color comes from the toolbar theme when one
        // resolves, otherwise the current value is kept.
        if (themeColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }
        // Secondary defaults to primary and is replaced when the toolbar theme resolves, derived
        // from that theme and the chosen primary.
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the secondary color here; updateShuffleIcon and
        // updateRepeatIcon later pick primary or secondary by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * itemIndex is the track index and ringtoneType the ringtone type (1, 2 or 4). The checks run
     * in order: external storage mounted, playlist present, valid index, not a live stream, and a
     * phone-capable device for type 1. SetRingtoneService does the work, and its broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        AudioItem audioItem = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, which reports the
                // could-not-get-item error.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached; onStop does not clear this view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects track index in the playlist first, even when nothing can start yet. Playback starts
     * only when the adapter has an item at index and a service reference exists. The service then
     * gets this activity's playlist and a play intent with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate; the item comes from the adapter, so an index the
        // adapter lacks starts nothing even after the selection above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            Intent intent;
            // The service receives this activity's playlist first, so TRACK_INDEX refers to a
            // position in that list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // When already bound, the UI is refreshed now; otherwise the connection callback
            // refreshes it after binding.
            if (serviceBound) {
                refreshPlaybackUi();
                return;
            }
            // When unbound, for example after onStop, the service is bound again using the play
            // intent.
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventPrefix() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Only the types 1, 2 and 4 are named; any other value throws
                // IllegalArgumentException, so callers map kinds before calling.
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so restored state and the no_track
        // comparisons still see the latest title.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305916_PlaylistManager.class);
        // This playlist is built from the key and modes only; the track arrays travel in the
        // intent for the manager to expand.
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.key = "Audio305916/playlist_2";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The expander's playlist is handed over through the manager's static slot before the
        // service starts.
        Audio305916_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305916_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305916_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305916_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305916_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305916_playlist.json");
        // SAVE_AFTER_EXPANDING is set so the expanded list is also written to the same json file.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    private void refreshList() {
        // Before onCreate has set the recycler view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes only swap its playlist, keeping the
        // recycler's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305916));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the "listIndex" saved by saveListState on every refresh.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist; a service already playing is left alone. The request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto play pending the method ends here; otherwise, for example a service
                // paused on this same playlist, samePlaylist is true, nothing restarts and the
                // flag is cleared.
                if (!shouldAutoPlay) {
                    return;
                }
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE preferences under a fixed file name.
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", 0);
    }

    private RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF when the key is missing, so the playlist and service
        // fallbacks run only when getPrefs returns null.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        // Same order as getRepeatMode: saved preference, then the activity's playlist, then the
        // service, then SEQUENTIAL.
        return shuffleMode == null ? playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // getPreferences uses this activity's own private file, separate from getPrefs.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            LinearLayoutManager linearLayoutManager = this.layoutManager;
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored instead so restoreListScroll gets a
            // valid position.
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        // The playback state and current index are written with the scroll
                        // position only when a playlist exists.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingQueue() {
        // True only with a service reference, a local playlist and matches reporting they agree.
        // Receivers and controls use this to ignore another activity's session.
        if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older releases grant settings writes at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as phone-capable; only PHONE_TYPE_NONE rules the device out.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        boolean startWhenReady = true;
        // If the menu is not inflated yet, the request is remembered and onCreateOptionsMenu
        // expands the item later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshItem() {
        // Also clears the deferred request, so a later menu creation does not show progress.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up afresh on every call, since onStop clears the cached
        // reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Not on this queue: the controls reset to zero and no_track and the list redraws its
            // rows.
            if (audioService == null || !isPlayingQueue()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // With a track loaded, the bar's max is the duration in the same units getPosition
            // reports.
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                // The service title replaces the label only when it is empty or shows no_track, so
                // newer now-playing text is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 shows "0:00" rather than a formatted negative time.
                position = audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Restarts the one-second progress updater, which stops itself once playback ends.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call; a drag seeks the service only while on this
            // queue, but the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingQueue()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's own playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.action.SAVE", null, this, Audio305916_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305916_playlist.json");
        // The playlist goes through the manager's static slot, set before the SAVE intent is sent.
        Audio305916_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so a blink cannot leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // If the service already holds the loaded playlist instance, its index needs no
                // mapping. Otherwise a service playlist unrelated to the loaded one is left
                // untouched and nothing is attached.
                if (current != loadedPlaylist) {
                    if (!current.matches(loadedPlaylist)) {
                        return;
                    }
                    // If the service's own index no longer points at its current item, the item is
                    // looked up in the loaded list; for example an item at 5 there gives index 5.
                    // indexOfUri is tried when indexOf finds no match.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the loaded playlist's own index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the list can show paused or playing on
                // the new instance.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only for a row that resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone-capable device.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305916_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen. If writing is now allowed and a
            // request is pending, it continues to the storage permission step with the same kind
            // and index.
            case 50:
                if (canWriteSettings()) {
                    if (!(pendingRequestCode == -1 || pendingItemIndex == -1)) {
                        handleRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // super also runs for code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends the whole playlist again and resumes from its current index, or 0
                // without a playlist; nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE is 0, the same value the bind intent in onStart carries.
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // On this queue, previous and next go to the service; otherwise they only move the
                // local selection and redraw, without starting playback.
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;
                    // Moves the local selection back and redraws the rows.
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    RecyclerView.Adapter adapter;
                    playlist.advance(AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // Item id -1 carries no row position, so super handles it.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission, then the storage permission;
            // true is returned even when the entry is disabled.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, menuItemId);
                    } else {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, menuItemId);
                    } else {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, menuItemId);
                    } else {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuItemId);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                // An item that gives no share text falls back to the default
                                // title.
                                shareText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultTheme));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        // Dialog 3's onPrepareDialog reads pendingItem to start the lookup, so it
                        // is set before showDialog.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemId);
                    // Groups 11 and 12 act only on downloadable items that are not live streams.
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream())) {
                        Intent playIntent;
                        // The play intent and the playlist load intent get separate request codes
                        // from IdGenerator, so their PendingIntents are distinct.
                        int requestCode = IdGenerator.next();
                        Playlist queue = this.playlist;
                        String title = audioItem.title;
                        playIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio305916_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio305916_PlaylistManager.buildLoadIntent(this, "Audio305916_playlist.json");
                        // The play intent also carries the playlist id, manager prefix, title and
                        // a PendingIntent for reloading the playlist file.
                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the download queued directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemId);
                    // Same checks as group 11, but the download starts without auto play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (!(playlist == null || audioCacheService == null)) {
                    audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(menuItemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the row is the current track of the service's
                    // queue.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track this seeks to 0 and resets the cached size. Another row
                    // only has its cached size reset, and only with the cache service bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(this.playlist.getUri(menuItemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Rows are redrawn only when something was actually reset.
                        audioCacheService.setSize(this.playlist.getUri(menuItemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        // Without the bound cache service, deletion goes through a DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager is fetched before onStart needs it to register receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio305916_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of overriding it with the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; it stays at -1 until this point.
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppDefaults.getDefaultTheme(this);
        }
        boolean prepareException;
        if (savedInstanceState != null) {
            // prepareException ends up true when dialog 2 was showing or a lookup was pending; the
            // playlist then loads with a max age of 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            prepareException = this.showingTrackInfo;
            // These keys match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                prepareException = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            prepareException = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh creation reads AutoPlayTrack, so rotation does not replay the requested
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A restored activity or a launch from the notification does not auto play.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded (then expanded on
        // PLAYLIST_NOT_LOADED); otherwise it is built directly from the resource arrays.
        if (!Audio305916_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305916_track_types, R.array.Audio305916_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a fresh launch passes 86400000, while a rotation with the info
                // dialog open passes 0.
                loadPlaylist(!this.showingTrackInfo && !prepareException ? 86400000L : 0L);
            } else {
                // A fixed playlist needs no manager and is shown at once through refreshList.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.key = "Audio305916/playlist_2";
                PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio305916_track_files, R.array.Audio305916_track_titles, R.array.Audio305916_track_descriptions, R.array.Audio305916_track_types);
                withResources.expandMode = ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; only the
            // expansion shows progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305916_track_types, R.array.Audio305916_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio305916_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(3);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation is read once here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colors come from the toolbar theme now; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Clearing showingTrackInfo on OK or cancel stops the dialog from being
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is only a spinner; onPrepareDialog starts the actual lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel aborts the running task and removes the dialog, so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its own icon; otherwise it is removed.
        if (shareAsActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when the playlist needs expansion, and a deferred progress
        // request is replayed now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This super overload is given the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it does not report to a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // The service reference is dropped; binding itself was released in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            // The goto-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only with a playlist; otherwise super gets them.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Without a loaded service track, the playlist's current item is shared as
                // buildNowPlayingText formats it.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    // With a service track, the title is wrapped in listening_to and a shareable
                    // uri is appended after it, outside the format; for example "Song" and "u"
                    // give the wrapped "Song" followed by " u".
                    String currentTitle = audioService.getTrackTitle();
                    shareText = (currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track))) ? "" : getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // An empty result falls back to the default title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, this.defaultTheme));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items return false, so super also receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides with the "material" key.
        return parentChecker.isReachable(this, "material");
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListState();
        this.isRetaining = false;
    }

    /**
     * Dialog 2 fills its rows from the trackInfo fields. Each of artist, album, year, stream and
     * description hides its heading, line and text when empty. Dialog 3 starts the lookup
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View heading;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                // Each section below hides its heading, line and text together, so the layout
                // never shows a heading without its text.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem; with none, the dialog is removed.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are fetched by Downloader only when the uri has not come back empty
                // before.
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        Downloader streamTask = new Downloader(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A previously empty stream shows empty info immediately.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                // Other items read tags, from assets or from a file.
                this.pendingItem = audioItem;
                TrackInfoTask.Callback tagListener = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // Tags win when they carry a title. Missing tags hide their rows.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened through the AssetManager by their folder-relative path.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty
                        // or null folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd can fail, for example for a missing asset; empty info is then
                        // shown through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items pass their uri to the file task.
                FileTrackInfoTask fileTask = new FileTrackInfoTask(tagListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, such as after recreation without one, the spinner is removed
            // via the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items matching the current modes each time the
        // menu is prepared.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts as the off item; OFF and unknown modes keep it.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu2.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code is the kind passed to handleRingtonePermission (1, 2 or 3).
            // pendingItemIndex holds the track index that was its second argument. Each kind
            // maps to ringtone type 1, 2 or 4 as it does there. An empty grantResults, as when the
            // prompt is interrupted, counts as denied.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED loads
        // with a 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio305916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set, so onCreate restarts the lookup only if one was
        // running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the dialog is showing; otherwise onCreate's
        // default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The keys here mirror those read in onCreate.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is reread at each start.
        this.sourceType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start, guarded by the two flags.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds under the same guard as the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null; onStop unregisters them and clears the fields.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Redrawn at each start, since the service may have changed while stopped.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio305916_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled because it touches the services being unbound below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The bind-requested flag is captured before it is cleared, so the cache service is
        // unbound even when only the audio bind was pending.
        boolean bindPending = this.serviceBindRequested;
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Both services were bound together in onStart, so either flag means the cache bind
        // exists.
        if (this.cacheServiceBound || bindPending) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlinking();
        // Cleared views are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        // Also clears the deferred progress request.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls' background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text color becomes the primary color; -1 derives it from the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The result is a Boolean telling onPostExecute whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio305916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so a replacement during the run does not affect this
            // pass.
            Playlist syncPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service, nothing is checked and false is returned.
            if (syncPlaylist == null || activity.audioCacheService == null) {
                if (syncPlaylist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return false;
            }
            // Cache and auto-download flags are read once for the whole pass.
            boolean storageReady = CachePolicy.isCacheEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean matches;
                AudioItem currentItem;
                // matches decides whether the service's current item can mark a row as playing.
                if (syncPlaylist.matches(activity.audioService.getPlaylist())) {
                    matches = true;
                } else {
                    matches = false;
                }
                if (matches) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // For another queue the comparison item is AudioItem.empty().
                    currentItem = AudioItem.empty();
                }
                int size = syncPlaylist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = syncPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        // Only uris already in the cache are checked; each loop stops early once
                        // cancelled.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                // A complete entry whose file is missing, or with caching
                                // disabled, is marked incomplete.
                                if (!(storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // DOWNLOADED but not complete becomes complete when the file
                                // exists, otherwise NONE.
                                if (storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items start
                            // downloading.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!matches || !isCurrent)) {
                                // A row left marked PLAYING or STREAMING that is no longer current
                                // becomes STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status follows the service: streaming, playing or
                        // paused.
                        if (matches && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // A current row that is paused is marked PAUSED; a stopped current
                                // row is left as it is.
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only the file consistency checks run.
                int size2 = syncPlaylist.size();
                boolean changedWithoutService = false;
                for (int i = 0; i < size2 && !isCancelled(); i++) {
                    AudioItem item2 = syncPlaylist.getItem(i);
                    if (item2 != null) {
                        String uri2 = item2.uri;
                        if (activity.audioCacheService.containsItem(uri2)) {
                            CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(uri2);
                            if (cacheItem2.complete) {
                                if (!(storageReady && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists())) {
                                    activity.audioCacheService.setComplete(uri2, false);
                                    changedWithoutService = true;
                                }
                            } else if (cacheItem2.state == CacheState.DOWNLOADED) {
                                if (storageReady && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists()) {
                                    activity.audioCacheService.setComplete(uri2, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri2, CacheState.NONE);
                                }
                                changedWithoutService = true;
                            }
                        }
                    }
                }
                changed = changedWithoutService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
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
     * Handles the audio service's local broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's queue.
            if (isPlayingQueue()) {
                if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name; a missing or unknown one
                    // makes valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE"));
                    intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the pause button and resets position and time.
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
                        // Stopped resets position, shows play and blanks the title unless it shows
                        // no_track.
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing redraws the whole UI, which restarts the progress updater.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused starts the blinking elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows redraw and the cache states are synced.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time follow the reported position.
                    if (seekBar != null) {
                        int intExtra = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped with another title showing, the
                    // title is blanked.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // An error message replaces the title.
                    if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            String status;
            String action = intent.getAction();
            if ("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceOnThisPlaylist is decided against the playlist the activity held before
                // this broadcast. The service follows the new instance only if it had no playlist
                // or was playing the old one. Taking this after the assignment below would compare
                // against the new playlist instead.
                boolean serviceOnThisPlaylist;
                if (audioService == null) {
                    serviceOnThisPlaylist = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                    serviceOnThisPlaylist = true;
                } else {
                    serviceOnThisPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot; the saved modes
                // override its own.
                loadedPlaylist = Audio305916_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again after being applied.
                    savePlaylist();
                    // Only a service that had no playlist or played the previous one receives the
                    // new instance.
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session on this queue resumes the blinking time.
                    if (audioService != null && isPlayingQueue() && audioService.getPlaybackState() == PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                expandPlaylist();
                return;
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnThisPlaylist;
                // Same as a load, but the playlist is not saved here and the refresh progress is
                // hidden afterwards.
                if (audioService == null) {
                    serviceOnThisPlaylist = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                    serviceOnThisPlaylist = true;
                } else {
                    serviceOnThisPlaylist = false;
                }
                RepeatMode repeatMode2 = getRepeatMode();
                ShuffleMode shuffleMode2 = getShuffleMode();
                loadedPlaylist = Audio305916_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshItem();
                return;
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                // Only ERROR_EXPANDING hides the refresh progress; the STATUS extra must be a
                // PlaylistStatus name.
                if ("com.norridor.kumpulanlagureligiramadhan.Audio305916.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
