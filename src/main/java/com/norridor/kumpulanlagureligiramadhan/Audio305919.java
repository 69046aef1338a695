/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * by binding to AudioService and sending it action intents. A second binding to AudioCacheService
 * lets CacheUpdateTask compare each track's cache record with the files on disk and with what the
 * service is playing. The playlist is either built straight from resource arrays or obtained from
 * Audio305919_PlaylistManager through load, expand and save intents, whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. Services are bound and receivers registered
 * in onStart and released in onStop, and AudioServiceReceiver only updates the controls while the
 * service holds a playlist that matches this one. Shuffle and repeat modes are kept in shared
 * preferences, and the row context menu starts a chain of write-settings and storage permission
 * steps before a track is handed to SetRingtoneService.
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
 * Implements the three listener interfaces so that the transport buttons, playlist row taps and
 * row context menus all call back into this instance; refreshList passes this activity to
 * PlaylistAdapter for each role.
 */
public class Audio305919 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with the app's default theme, and the
     * share code passes it when it needs the default app title.
     */
    int themeId = -1;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null because it is absent until the binding completes.
     */
    private AudioService audioService;
    /**
     * The activity's own playlist; it may be replaced by the service's matching instance when the
     * service connects, or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track list must be expanded by the playlist manager rather than read directly
     * from resources; it decides whether onRestart reloads and onStop saves, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first code path that
     * handles autoplay clears it so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) carried through the write-settings
     * and storage permission steps; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingRequestCode;
     * both are reset to -1 whenever the request finishes or is refused.
     */
    private int pendingItemIndex = -1;
    /**
     * Filled in cacheConnection once the cache service binds; the context menu actions fall back
     * to sending intents to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one cache reconciliation task runs at a time; startCacheSync replaces it only after
     * it finishes and onStop cancels it.
     */
    private Audio305919.CacheUpdateTask cacheTask;

    /**
     * Starts a cache update task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A task that is still running is left alone, so the many state-change broadcasts that
        // call this do not stack up parallel scans over the same playlist.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new CacheUpdateTask();
            // The task reads the playlist and both services through this reference from its worker
            // thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    /**
     * Read from podcast preferences in every onStart; STREAM is only the value before the first
     * read.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View infoView;
    /**
     * The metadata load currently in flight for the track info dialog; cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    TrackInfoTask loadTask;
    /**
     * The track whose info is being fetched; it is saved as a parcelable so that a recreated
     * activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Holds the last stream address whose statistics request failed, so that isNewStatusHtml can
     * skip asking the same address again; volatile because the failure callback may arrive off the
     * main thread.
     */
    volatile String lastStatusHtml;
    /**
     * Scroll offset of the track info dialog, saved on rotation and reapplied after the dialog is
     * laid out; reset to 0 whenever fresh info is shown.
     */
    int infoScrollY;
    /**
     * The info fields below hold the text of the track info dialog's sections; an empty or null
     * value hides that section in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * One toast is reused so that quick taps on the mode buttons replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors, called at the end of onCreate, replaces them with
     * theme colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStop can unbind a binding that never reported back.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable on each tick to hide and show the elapsed-time label while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the activity object is built on the main thread, so posts made from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launch intent under "AutoPlayTrack"; -1 means none, and it is
     * cleared once it has been played or skipped.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even if the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether to refresh or blank the
     * title.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean configChanging;
    /**
     * Cached control views; seekBar is re-found on every updatePlayerUi call and cleared in
     * onStop, which also ends the progress updater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playback binding: on connect it refreshes the controls, reconciles this playlist with the
     * service's, then applies any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName cls, IBinder binder) {
            // The service is expected to return a ServiceBinder; the reference it holds may yield
            // null, which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff below, so the controls first reflect whatever the
            // service was already doing.
            updatePlayerUi();

            // A service paused on this playlist makes the elapsed time blink, the same as a Paused
            // state broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced by ours, with the
                // service's trackIndex reset to 0 and its autoplay flag turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't yet have this playlist; set it now.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // This is the same playlist as in the service.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over plain autoplay and plays
                // whatever the service is doing; both flags are then cleared so a later reconnect
                // does not play again.
                if (autoPlayTrack >= 0) {
                    // An explicit track was requested. Override the track that's currently playing.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Autoplay the playlist if the service is stopped, or if it's paused on another playlist.
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped || (paused && other
                    // playlist); a service paused on this same playlist is left paused.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !currentPlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Shuffle and repeat icons are redrawn after the connection because the service's
            // modes can now serve as fallbacks in getShuffleMode and getRepeatMode.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected (ComponentName cls) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache binding: once connected it picks the cache data file, merges in this activity's own
     * cache file, then starts the reconciliation scan, which needs cacheService to be non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName cls, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio305919_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName cls) {
            cacheBound = false;
            // The infoTask reference is dropped along with the cache binding.
            infoTask = null;
        }
    };
    /**
     * Each tick hides or shows the elapsed-time label, giving the paused blink; showStatusLabel
     * stops it and leaves the label visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays; it stops rescheduling as soon as
     * the service is not playing, and ends early when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run () {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // The service reports -1 when it has no position, in which case the label reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Run the updater every second.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private CacheController infoTask;

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    /**
     * The analytics title is the activity's title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics () {
        int titleResId = R.string.Audio305919_activity_title;
        return getString(titleResId);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionForRingtone and map to ringtone,
     * notification and alarm; on a grant the stored pendingItemIndex, not anything in the result,
     * picks the track.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not, including codes passed on
        // to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        // The parent activities are listed in a string array resource.
        String[] activityClassNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return activityClassNames;
    }

    /**
     * Dispatches the transport and mode buttons by view id; null views are ignored.
     */
    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Pressing play hands the local playlist to the service, then sends the play
                    // action through startService so the service keeps running beyond the binding.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex;
                    // The track to play is the playlist's current index, or 0 when there is no
                    // playlist.
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Prev and next only reach the service when it holds this playlist; otherwise they
                // just move the local current index and redraw the rows, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle is a two-state toggle; setShuffleMode applies, saves and announces the
                // new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick (int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases "Audio" and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventName () {
        String urlName = "Audio";
        String urlName2 = urlName.toLowerCase();
        return urlName2 + "_event";
    }

    /**
     * Each menu entry's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected decodes; groups 6 (info), 1 (ringtone), 2 (notification), 3 (alarm)
     * and 4 (share) are added here.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // Indexes outside the playlist produce no menu at all.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, so -1 means no track and goes to the superclass; every
     * recognised group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        Intent intent;
        AudioItem item;

        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Sound groups 1 to 3 first need permission to write system settings, then storage
                // permission, before setAsRingtone runs with the type matching the group.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from getTrackDisplayText; when the track yields nothing,
                    // the default app title is wrapped in the listening_to string instead.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                String trackText = getTrackDisplayText(item);
                                if (trackText.length() == 0) {
                                    trackText = AppDefaults.getDefaultTitle(this, themeId);
                                    trackText = getString(R.string.listening_to, trackText);
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                    // Storing the item and showing progress dialog 3 is all this does;
                    // onPrepareDialog starts the actual metadata load for pendingItem.
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the item and play it when it's ready.
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        // Only downloadable, non-live tracks can be fetched; the play intent is
                        // wrapped in a PendingIntent that the cache runs once the download
                        // completes.
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // Android ignores extras when comparing PendingIntents and would
                            // otherwise reuse an earlier one with a different track index.
                            int nextId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio305919_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the receiver reload this activity's
                            // saved playlist file when the download-then-play intent fires.
                            Intent loadIntent = Audio305919_PlaylistManager.createLoadIntent(this,
                                    "Audio305919_playlist.json");
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent carries the same address, the autoplay flag and
                                // the play intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",
                                            item.uri);
                                    queueIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(queueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the item.
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            // Plain download follows the same direct-or-intent pattern, with
                            // autoplay set to false.
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop downloading the item.
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the current track.
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; other rows do nothing.
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop the current track.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the item.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Rewind seeks the service to 0 when the row is playing, and in either
                        // case resets the cached size for the track's address to 0 when the cache
                        // is bound; rows are redrawn only if one of these happened.
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(id), 0);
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
                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            String uri = item.uri;
                            // Deleting goes to the bound cache service, or as a DELETE intent when
                            // it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(uri);
                            } else {
                                Intent deleteIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Applies the shuffle mode to the playlists, saves it and shows the message.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is saved by name under "PLAYLIST_MODE" with a synchronous commit, so
        // loadShuffleMode sees it at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String mode = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", mode);
                prefsEditor.commit();
            }
        }

        // Callers from the options menu pass null, which changes the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, saves it and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String mode = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", mode);
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the controls, restores saved dialog and refresh state, decides autoplay, and either
     * builds the playlist from resources at once or leaves it to the playlist manager.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305919_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View transportControls = stub.inflate();

            if (transportControls == null) {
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppDefaults.getDefaultTheme(this);
        }

        boolean gettingTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState; a restored
        // pendingItem means a track info fetch was in progress and counts as getting track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean openedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The launch track is read only on a fresh creation, so a rotated or recreated
            // activity does not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies to fresh launches only, and not when the user came from the playback
        // notification.
        autoPlayOnStart = savedInstanceState == null && !openedFromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // plain one is built directly from the resource arrays and shown at once.
        if (!Audio305919_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio305919_track_types,
                            R.array.Audio305919_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The saved playlist may be up to 86,400,000 ms (24 hours) old in normal use; with
                // the info dialog showing or loading, 0 is passed instead.
                long maxPlaylistAgeInMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                loadPlaylist(maxPlaylistAgeInMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305919/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio305919_track_files,
                        R.array.Audio305919_track_titles,
                        R.array.Audio305919_track_descriptions,
                        R.array.Audio305919_track_types);
                // The resource-built playlist takes its shuffle and repeat modes from the saved
                // preferences and records this class as its owner.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // Update the view now.
                refreshList();
            }
        } else {
            // If the manager is busy, the playlist will arrive by broadcast; expandability is
            // recomputed only on a fresh launch, since a restored value was already read above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio305919_track_types,
                                R.array.Audio305919_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio305919_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default colors until the toolbar swatch is ready.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the track info dialog's contents and the refresh flags under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // value held is written.
        if (showingTrackInfo && infoView != null) {
            // Save the scroll position.
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services once, registers the three local receivers, then redraws the controls,
     * which show the no-track state until the binding completes.
     */
    @Override
    public void onStart () {
        super.onStart();

        // Get the player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings hang off this one guard, so repeated onStart calls without an onStop do
        // not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means it is not registered; onStop unregisters each and sets it
        // back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            filter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * For expandable playlists, returning to the activity re-runs expansion if the manager reports
     * EXPANDED, or reloads a saved playlist up to 24 hours old if it reports SAVED.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio305919_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and applies any pending autoplay once both the playlist and the service
     * exist.
     */
    private void refreshList () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio305919);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist position.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Unlike onServiceConnected, an explicit track here only plays when the service is stopped
        // or paused on another playlist; for example, with the service paused on this playlist and
        // autoPlayTrack 5, nothing plays and the request is dropped.
        if (autoPlayTrack >= 0) {
            // An explicit track was requested. Override the track that's currently playing.
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

            // && binds tighter than ||, so this reads stopped || (isPaused() &&
            // !currentPlaylist). A stopped service always takes the track; a paused one takes it
            // only if it is paused on another playlist.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !currentPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            // Autoplay the playlist if the service is stopped, or if it's paused on another playlist.

            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !currentPlaylist) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Only act on the service when it has this activity's playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Plays the specified track in the current playlist.
     *
     * @param index the index of the track to play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi's title check true, so the new
            // track's title is read from the service.
            trackTitleView = null;

            // Playing while unbound also binds, which keeps the activity attached to the service
            // it just started.
            if (!serviceBound) {
                bindRequested = true;

                // Bind to the service so it won't be stopped.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences used for the list scroll position.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void restoreListPosition () {
        // The scroll position saved by saveListState under "listIndex"; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState () {
        if (layoutManager != null) {
            // The first fully visible row is saved; with none, such as an empty list, position 0
            // is stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);

                    // The playlist's playback state name and current index are saved alongside the
                    // scroll position.
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        prefsEditor.putString("playerState", state);

                        int currentIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentIndex);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * loadRepeatMode defaults to OFF when nothing is stored, so the playlist and service fallbacks
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = loadRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = loadShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same applies to shuffle: an unknown stored name makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = shuffleModeMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatMenuItem = repeatModeMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed altogether when
        // sharing is turned off.
        if (showShareAction) {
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

        // The refresh item exists only when needRefresh is set; a refresh animation requested
        // earlier starts now that the item can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Don't need refresh item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
                saveListState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share: {
                // Get text describing the current track.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleOnly = audioService.getTrackTitle();
                    if (titleOnly != null && titleOnly.length() > 0
                            && ! titleOnly.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleOnly);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = getTrackDisplayText(item1);
                }

                if (shareText.length() == 0) {
                    // Nothing to describe, so mention the app instead.
                    shareText = AppDefaults.getDefaultTitle(this, themeId);
                    shareText = getString(R.string.listening_to, shareText);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // The shuffle entries leave processed false, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries take effect only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 displays track info and clears showingTrackInfo when dismissed by OK or back;
     * dialog 3 is an indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        // Cancelling the progress cancels the load and removes the dialog, so the
                        // next showDialog(3) builds and prepares it afresh.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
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
     * For dialog 2 each section (artist, album, year, stream status, description) shows its
     * heading, divider and text only when its value is non-empty; dialog 3 starts the load for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && infoView != null) {
            TextView textView;
            View lineView;
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title string instead.
                titleText.setText(infoTitle != null && infoTitle.length() > 0
                        ? infoTitle : getString(R.string.track_has_no_title));
            }

            View artistTitle = infoView.findViewById(R.id.artist_heading);
            lineView = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            artistTitle = infoView.findViewById(R.id.album_heading);
            lineView = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            artistTitle = infoView.findViewById(R.id.year_heading);
            lineView = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            artistTitle = infoView.findViewById(R.id.shoutcast_heading);
            lineView = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            artistTitle = infoView.findViewById(R.id.description_heading);
            lineView = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the view has been laid out.
                    final ScrollView scrollView =
                            (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run () {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Starting the fetch here, rather than where the dialog is requested, means a
            // recreated activity with a restored pendingItem fetches again when the dialog is
            // restored.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.source.isLiveStream()) {
                    String baseUrl = item.uri;
                    // Live streams are queried for statistics unless this address is the one whose
                    // last request failed, in which case basic info is shown straight away.
                    boolean newStatusHtml = isNewStatusHtml(baseUrl);
                    if (newStatusHtml) {
                        pendingItem = item;

                        GetIcyInfoListener listener = new GetIcyInfoListener(item);

                        // Start the task to get the stream statistics.
                        Downloader task = new Downloader(listener);
                        loadTask = task;
                        task.execute(new String[] { baseUrl });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    GetFileMetadataListener listener = new GetFileMetadataListener(item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        loadTask = task;
                        try {
                            String filePath = item.uri;

                            // Prepend the folder name, if there is one.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        // Without metadata, show the basic track info.
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Start the task to get the metadata.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With nothing to load, the progress dialog is removed on a later turn of the main
                // thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onPause () {
        super.onPause();

        // The list position is saved each time the activity is paused.
        saveListState();

        configChanging = false;
    }

    /**
     * Stops the blink, saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache scan, then releases both bindings and all three receivers.
     */
    @Override
    public void onStop () {
        super.onStop();
        showStatusLabel();

        if (playlistExpandable) {
            if (!Audio305919_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The request flag is read before it is cleared, so the cache binding made in the same
        // onStart is released even if neither connection ever reported back.
        boolean bindPending = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the seek bar makes the progress updater return on its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata load still running is cancelled when the activity is destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady (int toolbarColor, int primaryDarkColor) {
        // -1 means no toolbar color was supplied; otherwise the controls bar takes it as its
        // background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout subHeader = (LinearLayout) findViewById(R.id.music_controls);
            if (subHeader != null) {
                subHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        // The dark color is passed on, and -1 makes applyThemeColors fall back to the toolbar
        // theme.
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        // The content ad is set up again once delayed ads are allowed to load.
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Asks the playlist manager to load the saved playlist.
    private void loadPlaylist (long maxPlaylistAgeInMillis) {
        // The manager receives the playlist file name and how old a saved copy may be; its answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.action.LOAD",
                null, this, Audio305919_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305919_playlist.json");
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeInMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Ties a stream-statistics callback to the track that was asked about, so the dialog shows the
     * right title and description.
     */
    final class GetIcyInfoListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        public GetIcyInfoListener (AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded (TrackInfo2 result) {
            showTrackInfo(item, result);
        }

        @Override
        public void onTrackInfoFailed (String url) {
            // Remember the address so that it isn't requested again.
            lastStatusHtml = url;

            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * False for a null address or for the address of the last failed request; for example with
     * lastStatusHtml "u", asking about "u" again returns false.
     */
    private boolean isNewStatusHtml(String baseUrl) {
        return baseUrl != null && !baseUrl.equals(lastStatusHtml);
    }

    /**
     * Receives file or asset tags and moves the dialog from progress to the info view on the main
     * thread.
     */
    final class GetFileMetadataListener implements TrackInfoTask.Callback {
        private final AudioItem item;

        public GetFileMetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded (final String title, final String album, final String artist,
                final String year) {
            // Loading state is cleared before posting, so a later cancel or onDestroy does not act
            // on a finished task.
            loadTask = null;
            pendingItem = null;
            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An empty tag title falls back to the playlist's title; the stream status
                    // section is set empty so it stays hidden for files.
                    infoTitle = title != null && title.length() > 0 ? title : item.title;
                    infoArtist = artist;
                    infoAlbum = album;
                    infoYear = year;
                    infoShoutcast = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

        @Override
        public void onTrackInfoFailed(String reason) {
            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts exist, adds the address for
     * shareable items, and wraps the result in listening_to; for example title "T", artist "A",
     * year "Y" gives "T (A, Y)". A track without a title uses its address, and an empty result
     * stays empty so callers can substitute a default.
     */
    private String getTrackDisplayText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // Add prefix to track text.
        trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return trackText;
    }

    /**
     * Clears the loading state at once, then on the main thread swaps the progress dialog for the
     * info dialog with scrolling reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Statistics are shown only when result is neither null nor the object TrackInfo2.empty()
     * returns; the status lines are joined with the platform line separator, and the file-tag
     * sections are cleared so they stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String statusString;
        if (result != null && result != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                infoTitle = item.title + lineSep + lineSep + result.getDescription();
            } else {
                infoTitle = item.title;
            }

            // A non-zero status reads as online, zero as offline.
            if (result.status != 0) {
                statusString = getString(R.string.metadata_status_online);
            } else {
                statusString = getString(R.string.metadata_status_offline);
            }
            statusString = statusString + lineSep +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = item.title;
            statusString = "";
        }
        infoShoutcast = statusString;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Gives the manager a playlist template with this activity's key, modes and owner class
     * through a static handoff, and sends the resource array ids in the intent; the manager saves
     * after expanding and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305919_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305919/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305919_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305919_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305919_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305919_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305919_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305919_playlist.json");
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh item until the playlist has been expanded.
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view, or defers until onCreateOptionsMenu when the menu
     * has not been built yet.
     */
    private void startRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Waiting for the options menu to be created.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels an animation that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through a static field before the intent is sent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.action.SAVE",
                null, this,
                Audio305919_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305919_playlist.json");
        Audio305919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With -1 the primary color comes from the toolbar theme, and stays at its previous value if
     * no toolbar theme resolves; the accent defaults to the primary color unless the theme
     * supplies a secondary one.
     */
    private void applyThemeColors (int primaryDarkColor) {
        if (primaryDarkColor == -1) {
            // No color was provided, so use the toolbar theme's color.
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryDarkColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                primaryColor = primaryDarkColor;
            }
        } else {
            // A new color was provided.
            primaryColor = primaryDarkColor;
        }

        // By default, use the same color for the accent color.
        accentColor = primaryColor;

        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }

        ImageView iv;
        TextView tv;

        // Play, pause, previous, next and both time labels take the primary color, while the
        // shuffle and repeat icons take the accent color.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for the ringtone type only, that the device has a phone
     * radio; the track, its folder and the type then go to SetRingtoneService.
     */
    private void setAsRingtone (int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int type) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Update all button and text views and the seekbar.
     */
    private void updatePlayerUi () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusLabel();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is reread only when the cached view was dropped, no title was set, or
                // the title is the no_track placeholder, so a title set by a broadcast is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getTrackTitle();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    // Run the updater every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only when the service holds this playlist; the
            // elapsed label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons (boolean isPlaying) {
        // Playing counts only for this activity's playlist, and exactly one of the play and pause
        // buttons is visible at a time.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle (String title) {
        // The text is recorded even when the view cannot be found, so later comparisons and the
        // saved state still see it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText (String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText (String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean canWriteSettings () {
        // WRITE_SETTINGS needs an explicit user grant only from API 23 (M); older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check whether the user allowed this app to write settings.
            boolean systemCanWrite = Settings.System.canWrite(this);
            return systemCanWrite;
        }
        return true;
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button value it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves the pending request, then on OK opens the system screen for this package with request
     * code 50; onActivityResult picks the request up again from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Permission was not granted, so forget the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Permission was not granted, so forget the pending request.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again; if it now holds and a
        // request is pending, the flow moves on to the storage permission step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionForRingtone(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission was not granted, so forget the pending request.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If storage access is already granted the sound is set immediately and the pending state
     * cleared; otherwise the system request uses code 1 to 3, so the answer lands in
     * onRequestPermissionsResult, after an explanation dialog when the platform suggests one.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int itemIndex) {
        // Remember the parameters.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if we already have permission for external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldAsk = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Should we show an explanation?
            if (shouldAsk) {
                // Explain to the user why we need to write to external storage.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305919.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission was not granted, so forget the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission was not granted, so forget the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * True only when the cache is bound and the resolved path for the non-empty file name exists
     * on disk.
     */
    private boolean cacheFileExists (String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the current track if it's the same playlist.
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();

                if (serviceList != newPlaylist) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // It's the same playlist; find the track that is currently playing.
                    int trackIndex = serviceList.getCurrentIndex();

                    // For example, if the service is playing a track that sat at index 4 but now
                    // appears at index 6 in the new list, the search finds 6 and makes it current.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Update the playback state of the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's results to the activity, the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameService is computed against the old local playlist, before it is replaced
                // below.
                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio305919_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The manager's playlist replaces the local one but keeps the saved shuffle
                    // and repeat modes read just above.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Save the playlist.
                    savePlaylist();

                    // If the service had no playlist or matched the old one, it is given the new
                    // one even when syncServicePlaylist returned early.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded and refreshed.
                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio305919_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305919.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only a failed expansion needs
                // handling, which stops the refresh animation.
                String status = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Expanding failed.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, ignoring all of them unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // This broadcast is for a playlist that is different than the current playlist.
                // Ignore it.
                return;
            }

            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                int type = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Stopped resets progress and buttons, stops the blink and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        showStatusLabel();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the new title and the pause button with the progress reset
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        showStatusLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // Playing reruns the full update, which also restarts the once-a-second
                        // progress updater.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        showStatusLabel();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows and rescans the cache, since row status
                // depends on what is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position moves the bar to 0.
                    int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped and the title already
                // holds something other than no_track, the incoming text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private boolean isPhoneCapable() {
        // Without a telephony manager the device is treated as phone-capable; otherwise
        // PHONE_TYPE_NONE marks a device with no phone radio.
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // Wi-Fi-only devices report PHONE_TYPE_NONE.
            int type = tm.getPhoneType();
            isPhone = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    void showStatusLabel() {
        // Stops the blink and leaves the elapsed-time label visible.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode redraws the plain shuffle icon in the accent color, while shuffle only
        // switches the tint to the primary color; the variable holds a color value, not a resource
        // id.
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            int resId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    resId = accentColor;
                    break;
                case SHUFFLE:
                    resId = primaryColor;
                    break;
            }
            shuffleImageButton.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int resId;
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS sets a theme color filter first, but
            // the primary-color filter applied after the switch is the one that remains.
            switch (repeatMode) {
                case OFF:
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resId = accentColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resId = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resId = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(resId);
                    resId = primaryColor;
                    break;
            }

            repeatImageView.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scans the playlist on a worker thread, bringing each track's cache record into line with the
     * files on disk and with the service's current track, and returns whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio305919 activity;

        @Override
        protected final Object doInBackground(Object ... dontCare) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // With the cache setting off, every file counts as missing, so completed records
                // are marked incomplete and DOWNLOADED ones are reset to NONE.
                boolean isDeleteEnabled = CachePolicy.isCacheEnabled();
                boolean isDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                CacheItem cacheItem;
                String uri;

                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // Get the current AudioItem.
                    AudioItem nowPlayingItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            // See if the item is a match for the currently playing item.
                            boolean isMatchingItem = item.isSameTrack(nowPlayingItem);

                            if (activity.cacheService.containsItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A completed record whose file is gone becomes incomplete; a
                                // DOWNLOADED record becomes complete if its file exists, or NONE
                                // if not.
                                if (cacheItem.complete) {
                                    // If the file is already downloaded, make sure it still exists.
                                    boolean exists = isDeleteEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        // The file doesn't exist, so mark the cache item as
                                        // not complete.
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isDeleteEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED tracks are downloaded when auto-download is on; tracks
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track are set to STOPPED.
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isMatchingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current item, update its status.
                            if (samePlaylist && isMatchingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just check for cache file existence.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // If the file is already downloaded, make sure it still exists.
                                    boolean downloaded = isDeleteEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = isDeleteEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (downloaded) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update the list if any items were modified.
            Boolean isChanged = (Boolean) result;

            // Rows are redrawn only when the scan finished without being cancelled and changed at
            // least one record.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
