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
 * Playlist screen with player controls. Playback runs in AudioService, which is bound in onStart,
 * unbound in onStop, and reports back through local broadcasts. Expandable playlists are loaded,
 * expanded and saved by Audio305943_PlaylistManager; fixed ones come from resource arrays.
 */
public class Audio305943 extends
    AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    // constants
    static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Codes 1, 2 and 3 are both runtime-permission request codes and the sound type to set once
     * permission arrives; onRequestPermissionsResult maps them back to RingtoneManager types. The
     * settings code 50 sits outside that range so onActivityResult never mistakes it for one of
     * them.
     */
    static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // theme
    int themeColor = -1;            // theme color

    // track indices
    private int autoPlayTrackIndex = -1;    // index of track to play when started

    // toolbar title
    private int toolbarColor;       // color for toolbar background

    private String statusText;      // status text shown in the title view

    /**
     * -1 in both fields means no sound request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM; // current player type set in user preferences

    private Toast toast = null;                         // toast alertView

    // controls
    private TextView titleView;                     // track title view
    private SeekBar seekBar;                        // seek bar
    private TextView currentTimeView, totalTimeView; // current time and total time view
    private ImageButton playButton;                 // play button
    private ImageButton pauseButton;                // pause button

    // track info dialog
    private View trackInfoView;                     // track info view

    // colors
    private int primaryTint = 0xDFFFFFFF;           // primary tint
    private int secondaryTint = 0xDFFFFFFF;         // secondary tint

    // bound service
    private boolean serviceBound = false;           // is service bound?
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind a
     * second time.
     */
    private boolean bindRequested = false;          // has bind been requested?

    // receivers
    private AudioServiceReceiver audioServiceReceiver;          // audio service receiver
    private SetRingtoneReceiver setRingtoneReceiver;            // set ringtone receiver
    private PlaylistManagerReceiver playlistManagerReceiver;    // playlist manager receiver

    protected RecyclerView recyclerView;                // recycler view that contains the tracks
    protected LinearLayoutManager layoutManager;        // layout manager for recycler view

    // menu options
    private MenuItem refreshMenuItem;                   // refresh menu

    // menu option settings
    private boolean ringtoneMenuEnabled = true;         // ringtone option on by default
    private boolean notificationMenuEnabled = true;     // notification sound option on by default
    private boolean alarmMenuEnabled = true;            // alarm sound option on by default
    private boolean shareMenuEnabled = true;            // share option on by default
    private boolean shareInActionBar = true;            // share button in action bar on by default

    // refresh
    private boolean startProgressWhenReady;             // start progress when the refresh menu item is ready?
    /**
     * needRefreshAction decides whether the menu keeps the refresh item. startProgressWhenReady
     * remembers an animation requested before that item existed.
     */
    private boolean needRefreshAction;                  // set true if refresh action is shown in the menu

    // playlist
    private LocalBroadcastManager localBroadcastManager;            // local broadcast manager for listening to progress updates
    private Playlist playlist;                          // media playlist
    private boolean playlistExpandable;                 // true if playlist is expandable, false if fixed
    private boolean autoPlayOnStart;                    // if true, autoplay first/selected track on start
    private static boolean startupFlag = true;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;                     // true if configuration is changing, false otherwise
    int trackInfoScrollY;                               // vertical scroll position

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioService audioService;        // audio service
    private AudioCacheService cacheService;   // cache service
    private boolean cacheServiceBound;        // true if cache service is bound, false otherwise

    /*
     * Persistence
     */

    /**
     * Saved preferences
     */
    private static final class Prefs {
        /**
         * These keys live in getPreferences, this activity's own file. The shuffle and repeat keys
         * live in getAudioPreferences instead.
         */
        static final String LIST_INDEX = "listIndex";       // list index
        static final String PLAYER_STATE = "playerState";   // player state
        static final String CURRENT_TRACK = "currentTrack"; // current track index
    }

    /**
     * Get current shuffle mode
     *
     * @return current shuffle mode
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Lookup order: saved preference, then local playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * Get current repeat mode
     *
     * @return current repeat mode
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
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

    /**
     * Handle activity result
     *
     * @param request_code request code
     * @param result_code  result code
     * @param intent       intent data
     */
    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {

        // Only the settings-screen result is handled here. result_code is ignored;
        // canWriteSettings is read again instead. A grant resumes the pending sound only if both a
        // code and an index were stored.
        switch (request_code) {

            case SETTINGS_PERMISSION_REQUEST_CODE:

                // check if settings permission now granted
                if (canWriteSettings()) {

                    // yes - try to set the sound if there is a playlist item selected
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {

                    // reset permission variables
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        // pass result codes to parent
        super.onActivityResult(request_code, result_code, intent);
    }

    /**
     * Set the ringtone using a track from the playlist.
     *
     * @param type  Permission request code: 1 ringtone, 2 notification, 3 alarm.
     * @param index Index of track in playlist.
     */
    private void setSoundWithPermission(int type, int index) {

        // store request code and track index
        permissionRequestCode = type;
        // Code and index are stored before any request, so the dialog, permission and settings
        // callbacks can resume the request. Every exit path resets both to -1.
        permissionTrackIndex = index;

        // check if we have file save permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // no - see if we can display a rationale for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // yes - show rationale then get permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as request code, so the result maps back
                                // to the sound type stored above.
                                ActivityCompat.requestPermissions(Audio305943.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }

            // get the file permission
            else {
                // The sound type itself is the request code. onRequestPermissionsResult maps it
                // back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audio305943.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        // we have file save permission
        else {
            // Codes other than 1 to 3 set nothing here but still reset the stored state below.
            switch (type) {

                // ringtone
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                // notification
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // alarm
                case ALARM_PERMISSION_REQUEST_CODE:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset permission variables
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Handle permission request result
     *
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case takes the track from permissionTrackIndex, stored by setSoundWithPermission. A
        // denied or cancelled request, which has empty grantResults, sets nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // reset permission variables
        permissionRequestCode = -1;
        // This reset runs after every result, including codes passed to the superclass.
        permissionTrackIndex = -1;
    }

    /**
     * Get audio preferences
     *
     * @return audio shared preferences
     */
    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE. This file holds the PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", 0);
    }

    /**
     * Get saved shuffle mode
     *
     * @return saved shuffle mode, or null if no preferences are available
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // When preferences exist, a missing key yields SEQUENTIAL, so getCurrentShuffleMode falls
        // back to the playlist or service only when prefs is null. A stored string that is not a
        // ShuffleMode constant name makes valueOf throw IllegalArgumentException, so it must stay
        // in step with mode.name() in setShuffleMode.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Set shuffle mode
     *
     * @param mode    new shuffle mode
     * @param message feedback message (null or empty for none)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // set playlist shuffle mode
        if (playlist != null) {
            // The local playlist is shuffled first. The service copy is handled separately below.
            playlist.shuffleMode = mode;

            // shuffle tracks?
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update shuffle mode in audio service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // shuffle tracks?
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service playlist holds the same tracks as the local one, which
                // was just shuffled above.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update shuffle indicator
        updateShuffleIndicator(mode);

        // save shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadSavedShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }

        // if we have a message, show it
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update shuffle indicator
     *
     * @param mode shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton inicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (inicator != null) {
            switch (mode) {

                // shuffle off
                case SEQUENTIAL:
                    // SHUFFLE below only retints and keeps whatever drawable the view already has.
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    inicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // shuffle on
                case SHUFFLE:
                    inicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // unknown shuffle mode
                default:
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    inicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Get saved repeat mode
     *
     * @return saved repeat mode, or null if no preferences are available
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Same rule as for shuffle. A missing key yields OFF, and the stored string must be a
        // RepeatMode constant name or valueOf throws.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Set repeat mode
     *
     * @param mode    new repeat mode
     * @param message feedback message (null or empty for none)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // update repeat mode if audio service is available
        if (audioService != null) {
            // The service gets the mode through its setter; the local playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }

        // set playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update repeat indicator
        updateRepeatIndicator(mode);

        // save repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // if we have a message, show it
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update repeat indicator
     *
     * @param mode repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView inicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (inicator != null) {
            switch (mode) {

                // repeat off
                case OFF:
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    inicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // repeat single track
                case ONE_TRACK:
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    inicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // repeat all tracks
                case ALL_TRACKS:
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    inicator.setColorFilter(ThemeUtils.resolveColor(Audio305943.this, R.attr.colorPrimary));
                    inicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // unknown repeat mode
                default:
                    inicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    inicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handle click
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {

        // handle click
        if (v != null) {
            switch (v.getId()) {

                /*
                 * Player actions
                 */

                case R.id.play:

                    // play
                    if (audioService != null) {

                        // got audioService - set playlist and reset track index
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        // start play action
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio305943.this, audioService.getClass());
                        // Plays from the playlist's current index, or 0 without a playlist, not
                        // from the top.
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    // pause
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:

                    // stop
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this playlist, it moves the track itself. Otherwise only
                // the local selection moves and the list redraws.
                case R.id.prev:

                    // previous
                    if (isPlayingCurrentPlaylist()) {

                        // audio service is playing this playlist - call service
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {

                        // move to the previous track in the playlist
                        playlist.previous();

                        // refresh recycler view display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio305943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:

                    // next
                    if (isPlayingCurrentPlaylist()) {

                        // audio service is playing this playlist - call service
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {

                        // advance to the next track in the playlist, marking
                        // it as a manual change
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // refresh recycler view display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio305943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Any mode other than SEQUENTIAL counts as on, so this switches to SEQUENTIAL.
                case R.id.indicator_shuffle:

                    // shuffle on/off
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                        // shuffle currently off - turn it on
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {

                        // shuffle currently on - turn it off
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // repeat mode
                    Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                    // Taps cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {

                        // repeat off - set repeat one
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        // repeat one - set repeat all
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        // repeat all - set repeat off
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Get display name for a sound type
     *
     * @param type sound type: {@link android.media.RingtoneManager#TYPE_ALARM},
     *             {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link android.media.RingtoneManager#TYPE_RINGTONE}
     * @return name of the sound type
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are valid. Any other value throws
        // IllegalArgumentException, even on the toast paths of setSoundFromItem.
        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Set the ringtone using a track from the playlist.
     *
     * @param index Index of track in playlist.
     * @param type  Type of ringtone to set. Must be one of
     *              {@link android.media.RingtoneManager#TYPE_ALARM}
     *              {@link android.media.RingtoneManager#TYPE_NOTIFICATION}
     *              {@link android.media.RingtoneManager#TYPE_RINGTONE}
     */
    private void setSoundFromItem(int index, int type) {

        // check if external storage is mounted
        if (isExternalStorageMounted()) {

            // check if playlist is initialized
            if (playlist != null) {

                // get selected item
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                // Checks run in this order: external storage mounted, playlist present, valid
                // index (item is null otherwise), not a live stream, and a cellular phone for
                // ringtones. Each failure shows its own toast and starts nothing.
                if (item != null) {

                    // check if item is live
                    if (item.source.isLiveStream()) {

                        // show error
                        Toast.makeText(Audio305943.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        // check if device has a cellular phone if we are setting a ringtone
                        boolean hasPhone = hasCellularPhone();
                        if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {

                            // ringtones require a cellular phone
                            Toast.makeText(Audio305943.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // start service
                            Intent intent = new Intent(Audio305943.this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type. Its outcome comes back as broadcasts to
                            // SetRingtoneReceiver.
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    // error getting selected item from playlist
                    Toast.makeText(Audio305943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                Toast.makeText(Audio305943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio305943.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle context menu click
     *
     * @param item selected menu item
     * @return true if click was handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // get item id and group id
        int id = item.getItemId();
        // The menu item id is the track position and the group id selects the action. An id of -1
        // is not a track entry and goes to the superclass.
        int group = item.getGroupId();

        // see if a track was selected
        if (id != -1) {

            // get selected item index
            int index = id;

            // handle menu selection
            switch (group) {

                /*
                 * Ringtone/etc.
                 */

                // set ringtone
                case 1: {
                    // Without WRITE_SETTINGS, the user is first sent to the system settings page.
                    // onActivityResult resumes with the stored code and index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                // set notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                // set alarm sound
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                // share track
                case 4: {
                    if (shareMenuEnabled) {

                        // build share intent
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem media_item = playlist.getItem(index);
                            if (media_item != null) {
                                String share_text = buildNowPlayingText(media_item);
                                if (share_text.length() == 0) {
                                    share_text = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                            } else {
                                Toast.makeText(Audio305943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio305943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                /*
                 * Track info.
                 */

                // track info
                case 6: {

                    // make sure we have an item to show information about
                    if (playlist != null) {
                        AudioItem media_item = playlist.getItem(index);
                        if (media_item != null) {

                            // remember the item to get track info for
                            trackInfoItem = media_item;

                            // show getting track info dialog
                            showDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                /*
                 * Playback settings.
                 */

                // play the specified track
                case 14:
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause current track
                case 16: {
                    // Pause and stop act only when the service plays this playlist and index is
                    // its current track. For any other entry they do nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // stop current track
                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio305943.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                /*
                 * Cache settings.
                 */

                // restart download
                case 18: {
                    // Restarting zeroes the cached size. For the track now playing it also seeks
                    // to 0 and always redraws. For other tracks it redraws only when the cache
                    // service is bound.
                    if (audioService != null && playlist != null) {
                        boolean playing_current_playlist = playlist.matches(audioService.getPlaylist());
                        boolean this_is_playing_track = playing_current_playlist && playlist.isCurrentIndex(index);
                        boolean update = false;
                        if (this_is_playing_track) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // download item to cache and play it when done
                case 11: {
                    if (playlist != null) {
                        AudioItem media_item = playlist.getItem(index);
                        // Live and non-downloadable items are ignored by both download entries.
                        if (media_item != null && media_item.isDownloadable() && !media_item.source.isLiveStream()) {

                            // download ID for our item
                            final int downloadId = IdGenerator.next();

                            // build the intent that plays the track once it is downloaded
                            Playlist nextPlaylist = playlist;
                            String nextTitle = media_item.title;
                            // Each download gets a fresh request code from IdGenerator, used when
                            // this intent is wrapped below. PendingIntents whose intents differ
                            // only in extras and that share a request code resolve to the same
                            // PendingIntent, and with flags 0 the first one's extras are kept.
                            // Reusing a code would replay an earlier track index or playlist id.
                            Intent nextIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY", null, this, AudioService.class);
                            nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);
                            nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                            if (nextPlaylist != null) {
                                nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", nextPlaylist.id);
                            }
                            nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio305943_PlaylistManager.getActionPrefix());
                            if (nextTitle != null && !nextTitle.isEmpty()) {
                                nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", nextTitle);
                            }
                            Intent loadIntent = Audio305943_PlaylistManager.createLoadIntent(Audio305943.this, "Audio305943_playlist.json");
                            // The load intent takes its own IdGenerator code for the same reason.
                            // It travels inside the play intent as a PendingIntent extra.
                            nextIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio305943.this, IdGenerator.next(), loadIntent, 0));

                            // wrap in pending intent
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, downloadId, nextIntent, 0);

                            // check if pending intent is available
                            if (autoplayPendingIntent != null) {

                                // check if audio cache service is available
                                if (cacheService != null) {

                                    // audio cache service is bound - call it directly
                                    cacheService.enqueueDownload(media_item.uri, false, true, autoplayPendingIntent);
                                } else {

                                    // audio cache service is not bound - use intent
                                    Intent cacheIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // When the cache service is not bound, the same request goes
                                    // as an intent, carrying the autoplay PendingIntent as an
                                    // extra.
                                    cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", media_item.uri);
                                    cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }

                            // unable to create pending intent
                            else {
                                Toast.makeText(Audio305943.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // download item to cache
                case 12: {
                    if (playlist != null) {
                        AudioItem media_item = playlist.getItem(index);
                        if (media_item != null && media_item.isDownloadable() && !media_item.source.isLiveStream()) {
                            if (cacheService != null) {

                                // audio cache service is bound - call it directly
                                cacheService.download(media_item.uri);
                            } else {

                                // audio cache service is not bound - use intent
                                Intent cacheIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", media_item.uri);
                                cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // delete item from cache
                case 19: {
                    if (playlist != null) {
                        AudioItem media_item = playlist.getItem(index);
                        if (media_item != null) {
                            if (cacheService != null) {

                                // audio cache service is bound - call it directly
                                cacheService.deleteCachedFile(media_item.uri);
                            } else {

                                // audio cache service is not bound - use intent
                                Intent cacheIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", media_item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // cancel download
                case 13: {
                    // Cancel has no intent fallback; it needs the bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem media_item = playlist.getItem(index);
                        if (media_item != null) {

                            // cancel download
                            cacheService.cancelDownload(media_item.uri);
                        }
                    }
                    break;
                }


                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Handle create
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager to listen for progress and status updates
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio305943_activity_title);

        // replace music controls layout resource and inflate it
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // If inflation returns nothing, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        // get controls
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

        // get recycler view and initialize it
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set up before the playlist code below, since refreshPlaylistView and restoreListScroll
        // need recyclerView and layoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get default theme color
        if (themeColor == -1) {
            // -1 is the "not set" value here and in applyToolbarColors. As an ARGB int, -1 is
            // 0xFFFFFFFF, opaque white, so a real white color cannot be told apart from "not set".
            themeColor = AppDefaults.getDefaultTheme(this);
        }

        // restore settings from saved state, if any
        boolean hasTrackInfo = false;
        // playlistExpandable is recomputed below unless the manager is loading. While it is
        // loading, the restored values are kept.
        if (savedInstanceState != null) {

            // get showing track info flag
            showingTrackInfo = savedInstanceState.getBoolean(BundleKeys.SHOWING_TRACK_INFO);

            // get last bad html
            lastBadHtml = savedInstanceState.getString(BundleKeys.LAST_BAD_HTML);

            // get any item for which track info is being fetched
            trackInfoItem = savedInstanceState.getParcelable(BundleKeys.GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }

            // get current track info data
            trackInfoTitle = savedInstanceState.getString(BundleKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BundleKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BundleKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BundleKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BundleKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BundleKeys.TRACK_INFO_DESCRIPTION);

            // get current track info vertical scroll
            trackInfoScrollY = savedInstanceState.getInt(BundleKeys.TRACK_INFO_SCROLLY, 0);

            // get status text
            statusText = savedInstanceState.getString(BundleKeys.STATUS_TEXT);

            // restore the title text if we had one
            if (statusText != null) {
                setTitleText(statusText);
            }

            // get progress
            startProgressWhenReady = savedInstanceState.getBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY);

            // get whether activity needs a refresh action
            needRefreshAction = savedInstanceState.getBoolean(BundleKeys.NEED_REFRESH_ACTION);

            // get whether playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE);
        }

        // check intent for any auto play track; also, check
        // if we are coming back from a notification
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        // An AutoPlayTrack value of -1 means none. Autoplay on start applies only to a fresh
        // instance that was not opened from a notification, so recreated or notification-started
        // instances leave current playback alone.
        if (intent != null) {

            // check for auto play track
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // check if we are starting from a notification
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay on start if activity is starting as a new instance, but was not called from a notification
        autoPlayOnStart = (savedInstanceState == null && !startedFromNotification);

        // set up playlist for viewing/navigating
        if (!Audio305943_PlaylistManager.isLoading(this)) {

            // loading of playlist not in progress - find out if it's expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305943_track_types, R.array.Audio305943_track_files);

            // if playlist is expandable then load it
            if (playlistExpandable) {

                // initialize playlist
                needRefreshAction = true;
                boolean isFirstFetch = !showingTrackInfo && !hasTrackInfo;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. That limit applies only on a
                // plain first start. When track info was showing or being fetched before
                // recreation, 0 is passed instead.
                long max_age = isFirstFetch ? 86400000L : 0L;
                loadPlaylist(max_age);
            }

            // non-expandable playlist -- simply populate it from resources
            else {

                // A fixed playlist is built directly from the resource arrays with the saved
                // modes, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305943/playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio305943_track_files,
                    R.array.Audio305943_track_titles,
                    R.array.Audio305943_track_descriptions,
                    R.array.Audio305943_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentShuffleMode();
                resourceExpander.repeatMode = getCurrentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // set up recycler view
                refreshPlaylistView();
            }
        } else {

            // if we are not being re-created then find out if the playlist is expandable
            if (savedInstanceState == null) {
                // Both flags get the same value, because an expandable playlist needs the refresh
                // action.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305943_track_types, R.array.Audio305943_track_files);
            }

            // check if we are in the middle of expanding playlist
            if (Audio305943_PlaylistManager.isExpanding(this)) {

                // start progress
                startRefreshAnimation();
            }
        }

        // set stream to control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ads
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no display is returned.
            lastRotation = display.getRotation();
        }

        // apply default tints
        applyToolbarColors(-1);
    }

    /**
     * Handle create options menu
     *
     * @param menu options menu
     * @return true to display menu, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // get inflater
        MenuInflater inflater = getMenuInflater();

        // inflate menu resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if configured, put share button in action bar
        if (shareInActionBar) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // remove refresh if not needed
        if (needRefreshAction) {
            // refreshMenuItem is non-null only while the menu keeps a refresh action.
            // startRefreshAnimation sets startProgressWhenReady when it runs before the menu
            // exists, and the animation is started here once the item is found.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start progress again if it was previously going
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh action, the item is removed and the field cleared, so the
            // animation methods only track the flag.
            menu.removeItem(R.id.refresh);
        }

        // call superclass
        boolean ret = super.onCreateOptionsMenu(inflater, menu, false);

        return ret;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle destroy
     */
    @Override
    public void onDestroy() {

        // cancel any tasks
        if (trackInfoTask != null) {
            // Cancelled and dropped with the activity. The pending item is cleared right after.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // clear pending track info
        trackInfoItem = null;

        // clear audio service
        audioService = null;

        // call superclass
        super.onDestroy();
    }

    /**
     * Handle option selection
     *
     * @param item selected menu item
     * @return true if click was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            /*
             * Refresh
             */

            case R.id.refresh: {

                // refresh playlist view
                saveListScroll();
                // List scroll is saved first, so the expanded list returns to it through
                // restoreListScroll.
                launchPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                // we handled the option
                handled = true;
                break;
            }

            /*
             * Playback.
             */

            // go to current track
            case R.id.goto_current_track: {

                // inform user
                Toast.makeText(Audio305943.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // we handled the option
                handled = true;
                break;
            }

            // turn shuffle mode off
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // turn shuffle mode on
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // set repeat mode off
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists. Without one, the
                // superclass also receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // set repeat mode single
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // set repeat mode all
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // stop playback
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305943.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // share track or station
            case R.id.share: {

                // check our player setting
                String share_text;
                // Share text uses the service's title only when it is non-empty and not the "no
                // track" text, then appends the stream uri when the item has stream info. Example:
                // title T and stream uri U give the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    share_text = "";

                    // service has a track
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(Audio305943.this.getString(R.string.no_track))) {
                        share_text = getString(R.string.listening_to, title);
                    }
                    AudioItem audio_item = audioService.getCurrentItem();
                    if (audio_item != null && audio_item.isShareable()) {
                        if (share_text.length() > 0) {
                            share_text += " ";
                        }
                        share_text += audio_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // playlist has a current track but service has none
                    share_text = buildNowPlayingText(playlist.getCurrentItem());
                } else {

                    // no playlist or service
                    share_text = "";
                }

                // if we don't have any share text then use the default title
                if (share_text.length() == 0) {
                    // Any path that produced no text falls back to the listening_to text with the
                    // default app title.
                    share_text = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeColor));
                }

                // get the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_text);

                // start the new activity
                startActivity(intent);

                // we handled the item ourselves
                handled = true;
                break;
            }

        }

        // call superclass if item has not been handled
        boolean ret = handled || super.onOptionsItemSelected(item);
        return ret;
    }

    /**
     * Handle pause
     */
    @Override
    public void onPause() {

        // call superclass
        super.onPause();

        // save list scroll
        saveListScroll();

        // we are now no longer in the middle of a configuration change
        configChanging = false;
    }

    /**
     * Prepare dialog
     *
     * @param id     dialog ID
     * @param dialog dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // call superclass
        super.onPrepareDialog(id, dialog);

        // handle dialog id
        switch (id) {

            // track information
            case DialogId.TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // title
                        TextView title_view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title_view != null) {
                            title_view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // artist
                        View artist_heading_view = trackInfoView.findViewById(R.id.artist_heading);
                        View artist_line_view = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist_text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section (heading, line and text) is shown only when its field is
                        // non-empty, and set GONE otherwise, so empty sections take no space.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artist_heading_view != null) {
                                artist_heading_view.setVisibility(View.VISIBLE);
                            }
                            if (artist_line_view != null) {
                                artist_line_view.setVisibility(View.VISIBLE);
                            }
                            if (artist_text_view != null) {
                                artist_text_view.setText(trackInfoArtist);
                                artist_text_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artist_heading_view != null) {
                                artist_heading_view.setVisibility(View.GONE);
                            }
                            if (artist_line_view != null) {
                                artist_line_view.setVisibility(View.GONE);
                            }
                            if (artist_text_view != null) {
                                artist_text_view.setVisibility(View.GONE);
                            }
                        }

                        // album
                        View album_heading_view = trackInfoView.findViewById(R.id.album_heading);
                        View album_line_view = trackInfoView.findViewById(R.id.album_line);
                        TextView album_text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (album_heading_view != null) {
                                album_heading_view.setVisibility(View.VISIBLE);
                            }
                            if (album_line_view != null) {
                                album_line_view.setVisibility(View.VISIBLE);
                            }
                            if (album_text_view != null) {
                                album_text_view.setText(trackInfoAlbum);
                                album_text_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (album_heading_view != null) {
                                album_heading_view.setVisibility(View.GONE);
                            }
                            if (album_line_view != null) {
                                album_line_view.setVisibility(View.GONE);
                            }
                            if (album_text_view != null) {
                                album_text_view.setVisibility(View.GONE);
                            }
                        }

                        // year
                        View year_heading_view = trackInfoView.findViewById(R.id.year_heading);
                        View year_line_view = trackInfoView.findViewById(R.id.year_line);
                        TextView year_text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (year_heading_view != null) {
                                year_heading_view.setVisibility(View.VISIBLE);
                            }
                            if (year_line_view != null) {
                                year_line_view.setVisibility(View.VISIBLE);
                            }
                            if (year_text_view != null) {
                                year_text_view.setText(trackInfoYear);
                                year_text_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (year_heading_view != null) {
                                year_heading_view.setVisibility(View.GONE);
                            }
                            if (year_line_view != null) {
                                year_line_view.setVisibility(View.GONE);
                            }
                            if (year_text_view != null) {
                                year_text_view.setVisibility(View.GONE);
                            }
                        }

                        // shoutcast
                        View shoutcast_heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcast_line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcast_heading_view != null) {
                                shoutcast_heading_view.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast_line_view != null) {
                                shoutcast_line_view.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast_text_view != null) {
                                shoutcast_text_view.setText(trackInfoShoutcast);
                                shoutcast_text_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcast_heading_view != null) {
                                shoutcast_heading_view.setVisibility(View.GONE);
                            }
                            if (shoutcast_line_view != null) {
                                shoutcast_line_view.setVisibility(View.GONE);
                            }
                            if (shoutcast_text_view != null) {
                                shoutcast_text_view.setVisibility(View.GONE);
                            }
                        }

                        // description
                        View description_heading_view = trackInfoView.findViewById(R.id.description_heading);
                        View description_line_view = trackInfoView.findViewById(R.id.description_line);
                        final TextView bak_description_text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (description_heading_view != null) {
                                description_heading_view.setVisibility(View.VISIBLE);
                            }
                            if (description_line_view != null) {
                                description_line_view.setVisibility(View.VISIBLE);
                            }
                            if (bak_description_text_view != null) {
                                bak_description_text_view.setText(trackInfoDescription);
                                bak_description_text_view.setVisibility(View.VISIBLE);

                                // set scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog's views are laid
                                    // out. The saved offset cannot be reached before the content
                                    // has its height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (description_heading_view != null) {
                                description_heading_view.setVisibility(View.GONE);
                            }
                            if (description_line_view != null) {
                                description_line_view.setVisibility(View.GONE);
                            }
                            if (bak_description_text_view != null) {
                                bak_description_text_view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            /*
             * Getting track info
             */

            case DialogId.GETTING_TRACK_INFO:

                // get track info
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    // live stream
                    if (item.source.isLiveStream()) {

                        // only get track info if this URL is not the last bad one
                        if (isDifferentFromLastHtml(item.uri)) {

                            // get metadata from live stream
                            trackInfoItem = item;
                            // Live streams are fetched only when the uri differs from lastBadHtml.
                            // A null uri also skips the fetch.
                            TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            // fetch track info
                            Downloader streamingTask = new Downloader(trackInfoListener);
                            trackInfoTask = streamingTask;
                            streamingTask.execute(new String[]{item.uri});
                        }

                        // known bad URL - show empty track info
                        else {
                            // Same uri as the last failure, or no uri: empty info is shown at once
                            // without starting a task.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }

                    // non-live track
                    else {
                        trackInfoItem = item;

                        // track info listener: the track's own tags, where it has them
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DialogId.GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DialogId.TRACK_INFO);
                            }
                        };

                        // get track info from asset track
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;

                            // get file descriptor from assets and load the metadata
                            try {
                                String asset_uri = item.uri;
                                String playlist_folder = playlist.folder;
                                // The asset path is folder and uri joined by "/", or the uri alone
                                // when folderPath is null or empty. Example: folder "music" and
                                // uri "a.mp3" give "music/a.mp3".
                                String path = (playlist_folder != null && !"".equals(playlist_folder)) ? playlist_folder + "/" + asset_uri : asset_uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // For an asset that cannot be opened, task and item are cleared
                                // before empty info is shown, as showTrackInfo does on success.
                                e.printStackTrace();

                                // clear any pending track info task
                                trackInfoTask = null;

                                // clear any pending track info
                                trackInfoItem = null;

                                // show empty track info
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }

                        // get track info from file
                        else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }

                // no track to get info for
                else if (handler != null) {
                    // With no item, the progress dialog is removed on a later handler pass rather
                    // than from inside onPrepareDialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Prepare options menu
     *
     * @param menu menu to prepare
     * @return true to display it, false otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check current shuffle setting
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // check current repeat setting
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // call superclass and return result
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    /**
     * Handle restart
     */
    @Override
    protected void onRestart() {

        // call superclass
        super.onRestart();

        // if we have an expandable playlist then see if it was just expanded or saved
        PlaylistStatus status;
        // Only expandable playlists are checked. EXPANDED triggers a new expansion, and SAVED
        // reloads the file with the one-day limit (86,400,000 ms) used on first start.
        if (playlistExpandable) {

            // get latest status from playlist manager
            AdManager.resume();
            status = Audio305943_PlaylistManager.readStatus(this);

            // if playlist expanded then expand it again
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            }

            // playlist saved - load it now
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Handle restoring instance state
     *
     * @param state state settings
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {

        // call superclass
        super.onRestoreInstanceState(state);
    }

    /**
     * Handle resume
     */
    @Override
    public void onResume() {

        // call superclass
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Mark that the configuration is changing.
     *
     * @return result from the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // set configuration-changing flag
        configChanging = true;

        // call superclass
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preserve settings
     *
     * @param outState preserved settings
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // call superclass
        super.onSaveInstanceState(outState);

        // save any item for which track info is being fetched
        if (trackInfoItem != null) {
            // Only a pending fetch is saved. onCreate uses its presence to pass a max age of 0 to
            // loadPlaylist.
            outState.putParcelable(BundleKeys.GETTING_TRACK_INFO, trackInfoItem);
        }

        // set last bad html
        outState.putString(BundleKeys.LAST_BAD_HTML, lastBadHtml);

        // set whether we are currently showing track info
        outState.putBoolean(BundleKeys.SHOWING_TRACK_INFO, showingTrackInfo);

        // if we are showing track info save track info scroll Y position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the dialog shows.
                // Otherwise the key is absent and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BundleKeys.TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // save current track info data
        outState.putString(BundleKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BundleKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BundleKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BundleKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BundleKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BundleKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // save progress, refresh and status settings
        outState.putBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BundleKeys.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BundleKeys.STATUS_TEXT, statusText);

    }

    /**
     * Handle start
     */
    @Override
    public void onStart() {

        // call superclass
        super.onStart();

        // get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to player if we are not already bound
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService and cleared only after unbinding in onStop,
            // so another onStart before onServiceConnected does not bind twice.
            bindRequested = true;

            // let service know it is being bound to
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START", null, Audio305943.this, AudioService.class);
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receivers
        if (audioServiceReceiver == null) {

            // set up filter for receiver to handle player updates
            IntentFilter audioFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register the new receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Each receiver is registered only when its field is null. onStop unregisters and
                // nulls it, keeping registrations paired with onStart.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {

            // set up filter for receiver to handle set ringtone updates
            IntentFilter setRingtoneFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register the new receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {

            // set up filter for receiver to handle playlist updates
            IntentFilter playlistManagerFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register the new receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // update service UI
        refreshPlaybackUi();
    }

    /**
     * Handle stop
     */
    @Override
    public void onStop() {

        // call superclass
        super.onStop();
        stopBlinking();

        // if we have an expandable playlist, save it
        if (playlistExpandable && !Audio305943_PlaylistManager.isSaving(this)) {
            // Saved only for expandable playlists, and not while the manager is already saving, so
            // repeated stops do not queue overlapping saves.
            savePlaylist();
        }

        // stop cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) also makes the sync loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from player
        boolean cacheBindRequested = bindRequested;
        if (serviceBound || bindRequested) {
            // Both flags are cleared with the unbind so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // get rid of receivers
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

        // get rid of UI references
        titleView = null;
        // The nulled views are looked up again on demand by the setters and by refreshPlaybackUi.
        // A null seekBar also ends progressUpdater.
        seekBar = null;

        // make sure progress is stopped
        stopRefreshAnimation();
    }

    /**
     * Ask the user to allow changing system settings
     *
     * @param request_code permission request code
     * @param track_index  index of track in playlist
     */
    private void requestSettingsPermission(int request_code, int track_index) {

        // store request code and track index
        permissionRequestCode = request_code;
        permissionTrackIndex = track_index;

        // show confirm dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            // OK listener
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // get settings permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the write-settings page for this app only.
                            intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                            // The result returns to onActivityResult under code 50.
                            startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            // cancel listener
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Show confirm dialog with specified message.
     *
     * @param message         info message
     * @param ok_listener     callback for OK and cancel button clicks
     * @param cancel_listener callback for cancel action
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok_listener, DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this).
            setMessage(message).             // set dialog text
            setPositiveButton(android.R.string.ok, ok_listener).
            setNegativeButton(android.R.string.cancel, ok_listener).
            setOnCancelListener(cancel_listener).
            create().show();
    }

    /**
     * Handle tap on list item
     *
     * @param position 0-based position in list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0) {

            // start playing the selected track
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Get event name for analytics
     */
    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Build the context menu for a list item
     *
     * @param menu     menu to hold list choices
     * @param position position of the item in the list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // make sure we have a valid playlist
        if (playlist != null) {

            // make sure item position is valid
            if (playlist.isValidIndex(position)) {

                // get selected item
                AudioItem item = playlist.getItem(position);
                // Menu ids carry the track position and groups select the action: 1 ringtone, 2
                // notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes
                // them.
                if (item != null) {

                    // set menu header to track title
                    menu.setHeaderTitle(item.title);

                    // add context menu items
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // add ringtone option if we have a cellular phone
                if (ringtoneMenuEnabled && hasCellularPhone()) {
                    // The ringtone entry needs a cellular phone, the same test setSoundFromItem
                    // applies before setting a ringtone.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // add notification sound option
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // add alarm sound option
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // add send option
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Ask the playlist manager to expand the playlist
     */
    private void launchPlaylistExpand() {

        // get Intent to launch playlist manager and expand playlist
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305943_PlaylistManager.class);
        // Built with the same key and modes as the fixed path in onCreate. It goes through the
        // manager's static field, set before startService so it is in place when EXPAND is
        // handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305943/playlist_13";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();

        // set playlist in manager class for internal transfer
        Audio305943_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305943_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305943_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305943_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305943_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305943_playlist.json");
        // The EXPANDED handler in PlaylistManagerReceiver sends no save of its own; saving is
        // requested here through this extra.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // launch the intent
        startService(intent);

        // start the progress
        startRefreshAnimation();
    }

    /**
     * Start progress throbber and set flag so activity knows we are in progress.
     */
    private void startRefreshAnimation() {

        // start progress, if we have a progress menu item
        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);

            // we are no longer waiting on the menu item
            startProgressWhenReady = false;
        }

        // no progress menu item yet
        else {

            // we now need to start progress when the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop progress throbber and reset flag so activity knows we are done.
     */
    private void stopRefreshAnimation() {

        // stop progress, if we have a progress menu item
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // not starting again when menu is available
        startProgressWhenReady = false;
    }

    /**
     * Show saved list scroll position.
     */
    private void restoreListScroll() {

        // check if we have a position stored
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            // With no stored index, the list starts at the top (0).
            int listIndex = activityPrefs.getInt(Prefs.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns true if the external storage volume is mounted for read/write; false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if the settings permission has been granted.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M). On earlier versions there is no check
        // here and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true if device has a cellular phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, meaning no
        // voice radio, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Save track list scroll position (first completely visible item) and playlist state.
     */
    private void saveListScroll() {

        // get the index of the first visible item in the list
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. 0 is stored instead, so restoreListScroll always gets a
            // valid position.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // store the index in preferences
            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt(Prefs.LIST_INDEX, listIndex);

                    // use playlist information, if available
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists.
                        // Otherwise the earlier values stay.
                        editor.putString(Prefs.PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(Prefs.CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // save changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service has this activity's playlist, false otherwise.
     *
     * @return true if the audio service has this activity's playlist, false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // Needs both objects; matches decides whether the service's playlist is this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check whether a cached file exists.
     *
     * @param fileName name of the cached file
     * @return true if the cache service is bound and the file exists
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the path
        // comes from the cache service and is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Refresh seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshPlaybackUi() {

        // get seek bar and adjust it for the current audio service player
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Does nothing without a seek bar. Controls are live only when the service plays this
        // playlist. Otherwise everything resets to 0:00 and the "no track" title.
        if (seekBar != null) {

            // check if audio service has this playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {

                // audio service is bound - set up seek bar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // current track is available in service - set seek bar duration
                    seekBar.setMax(audioService.getDuration());

                    // update title
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The service title replaces the current one only when nothing better is
                        // shown: no title view yet, no status text, or the "no track" text.
                        // Now-playing text from broadcasts is kept.
                        setTitleText(audioService.getTrackTitle());
                    }

                    // get current position
                    int seekPosition = audioService.getPosition();
                    String progressText;

                    // update progress if position is available
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressText = TimeFormatter.format(seekPosition);
                    }

                    // position is not available
                    else {
                        seekBar.setProgress(0);
                        // A position of -1 means the service has none, so the bar and text show
                        // zero.
                        progressText = "0:00";
                    }

                    // update current position view
                    setCurrentTimeText(progressText);

                    // update time
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // update progress bar
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater one second out; it keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    // no current track - reset seek bar to zero
                    seekBar.setProgress(0);
                }

                // handle changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Handle seek bar changes made by the user.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // seek audio to requested location
                        if (fromUser && audioService != null) {
                            // Only user drags seek the service. The setProgress calls from
                            // progressUpdater and from broadcasts arrive with fromUser false, so
                            // they never loop back into seekTo.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    // Handle seek bar start touch (do nothing).
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Handle seek bar end touch (do nothing).
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // update playback buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // audio service is not available -- reset to defaults
            else {

                // reset progress
                seekBar.setEnabled(false);
                // Disabled, so the user cannot seek while another playlist plays or no service is
                // bound.
                seekBar.setProgress(0);

                // reset buttons
                updatePlayPauseButtons(false);

                // reset time controls
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                // make sure time is not blinking
                stopBlinking();

                // reset views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the playlist into the list view and handle any pending auto play.
     */
    private void refreshPlaylistView() {

        // if we don't have recyler view yet then just bail
        if (recyclerView == null) {
            // Returns when there is no recycler view to fill.
            return;
        }

        // set up adapter
        if (recyclerView.getAdapter() == null) {

            // set up adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305943));
        } else {

            // refresh existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // An existing adapter is given the new playlist instead of being replaced.
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list-scroll position
        restoreListScroll();

        // check if we have a playlist and a service
        if (playlist != null && audioService != null) {

            // check if autoplay was requested
            if (autoPlayTrackIndex >= 0) {

                // autoplay requested
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                // Autoplay only takes over a service that is stopped, or is paused on a
                // different playlist. A service playing, or paused on this playlist, is left
                // alone. The requested index is dropped either way, so it is honoured at most
                // once.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !same_playlist)) {

                    // play the requested track
                    playTrackAt(autoPlayTrackIndex);
                }

                // clear the auto-play track index
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !same_playlist)) {

                    // play first track
                    playTrackAt(0);
                }
            } else {

                // no autoplay -- just return
                return;
            }

            // clear auto play flag
            autoPlayOnStart = false;
        }
    }

    /**
     * Update total time text
     *
     * @param text total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Update current time text
     *
     * @param text current time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Update title view
     *
     * @param text title text
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Update play and pause button states
     *
     * @param playing true if playing or preparing to play, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing this activity's
        // playlist, so playback of another playlist shows play here.
        boolean playing_this_playlist = playing && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing_this_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing_this_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop current time view from blinking.
     */
    private void stopBlinking() {

        // if blinking timer and time view are available, stop and reset time view visibility
        if (blinkTimer != null && currentTimeView != null) {
            // A blink tick may have left the time INVISIBLE, so it is made visible again after
            // stopping.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get activity title for analytics.
     *
     * @return activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305943_activity_title);
    }

    /**
     * Get activity type for analytics.
     *
     * @return "Audio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Check whether parent activity is reachable from this one.
     *
     * @return true if parent activity is reachable, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get class names of parent activities
     *
     * @return array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Check whether this activity is a detail activity
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and other ids
     * go to the superclass.
     */
    private static class DialogId {
        static final int TRACK_INFO = 2;                                             // track description
        static final int GETTING_TRACK_INFO = 3;                                     // getting track description
    }

    /**
     * Keys written in onSaveInstanceState and read back in onCreate; both sides must use these
     * constants.
     */
    private static final class BundleKeys {
        static final String STATUS_TEXT = "StatusText";                                                    // status text
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";                                           // track info title
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";                                           // track info album
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";                                         // track info artist
        static final String TRACK_INFO_YEAR = "TrackInfoYear";                                             // track info year
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";                                   // shoutcast info
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";                               // track info description
        static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";                                       // track info scroll position
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";                                       // track info item
        static final String LAST_BAD_HTML = "LastBad7Html";                                                // last bad HTML recorded
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";                                       // track info flag
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";             // start progress when menu created
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";                                     // flag for menu creation
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";                               // flag for whether playlist is expandable
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles incoming updates from the SetRingtoneService.
         *
         * @param context context
         * @param intent  intent containing the broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get incoming action
            String action = intent.getAction();

            // check what kind of action this is
            if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do when the sound has been set
            } else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown
            }
        }
    }

    /**
     * Handles the manager's results for this activity's playlist file. It is registered in onStart
     * and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles incoming updates from the playlist manager.
         *
         * @param context context
         * @param intent  intent containing broadcast with status and error values, if available
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get incoming action
            String action = intent.getAction();

            // playlist loaded
            if ("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // determine whether we are playing this playlist
                boolean serviceHoldsThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get preferred shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                // The playing check and both modes are read before playlist is replaced. The check
                // compares against the old playlist, and a service with no playlist counts as
                // playing it. The saved modes then override whatever modes the loaded playlist
                // carried.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // get playlist
                Playlist new_playlist = Audio305943_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;

                    // reset preferred shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // make sure current playlist is updated in audio service
                    syncServicePlaylist(playlist);

                    // set up playlist for viewing/navigating
                    refreshPlaylistView();

                    // update shuffle and repeat indicators
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    // save playlist
                    savePlaylist();

                    // if this playlist is playing, then update it with the new one
                    if (serviceHoldsThisPlaylist) {
                        // Runs only when the service was on the old playlist or had none. It then
                        // gets the new one, whatever syncServicePlaylist decided.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // update play, pause and stop button UI
                    refreshPlaybackUi();

                    // if audio service is paused on this playlist, blink the time
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // playlist not loaded - expand it
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built by expanding, which
                // also starts the refresh animation.
                launchPlaylistExpand();
            }

            // playlist expanded
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // determine whether we are playing this playlist
                boolean serviceHoldsThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get preferred shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // get playlist
                Playlist new_playlist = Audio305943_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    // Same steps as for a loaded playlist, except that no save is sent here.
                    // Saving after an expansion is requested by the SAVE_AFTER_EXPANDING extra in
                    // launchPlaylistExpand.
                    playlist = new_playlist;

                    // reset preferred shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // make sure current playlist is updated in audio service
                    syncServicePlaylist(playlist);

                    // set up playlist for viewing/navigating
                    refreshPlaylistView();

                    // update shuffle and repeat indicators
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    // if this playlist is playing, then update it with the new one
                    if (serviceHoldsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // stop refresh animation
                stopRefreshAnimation();
            }

            // playlist saved - nothing to do
            else if ("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.broadcast.ERROR".equals(action)) {

                // get error status, if available
                String status = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // stop progress if expanding failed
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING stops the animation; other statuses leave it running.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            // stop progress
                            stopRefreshAnimation();
                            break;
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

    /**
     * Updates controls from AudioService broadcasts. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles incoming updates from the AudioService.
         *
         * @param context context
         * @param intent  intent containing broadcast with status and error values, if available
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get incoming action
            String action = intent.getAction();

            // make sure we're getting messages about the playlist we are playing
            boolean for_this_playlist = isPlayingCurrentPlaylist();
            // Broadcasts are dropped unless the service plays this activity's playlist. Playback
            // of another playlist never touches these controls.
            if (!for_this_playlist) {
                return;
            }

            // check what kind of action this is
            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {

                // get player state
                String playerState = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");

                // get player type
                intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                // update state
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Stopped:

                        // get seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // reset seekbar and current position if we have one
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // update buttons to stopped state
                        updatePlayPauseButtons(false);

                        // stop time blinking
                        stopBlinking();

                        // clear song title display
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked on stop, but the "no track" text is kept when
                            // it is already shown.
                            setTitleText("");
                        }
                        break;

                    case Preparing:

                        // get title
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        // stop time blinking
                        stopBlinking();

                        // set seek bar to beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // set current position display
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:

                        // update buttons to paused state
                        updatePlayPauseButtons(false);

                        // start blinking current position display
                        if (blinkTimer != null) {
                            // Paused makes the current time blink. The other states call
                            // stopBlinking.
                            blinkTimer.start();
                        }
                        break;

                    case Playing:

                        // update progress bar in preparation for position updates
                        refreshPlaybackUi();

                        // update buttons to playing state
                        updatePlayPauseButtons(true);

                        // stop time blinking
                        stopBlinking();
                        break;
                }

                // refresh views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }

            // check if we are setting position
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {

                // update seek bar and position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // handle changed text
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // get the provided text
                String text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");

                // if no text is provided then use default message
                if (text == null || text.length() == 0) {
                    // Missing or empty text falls back to the "no track" string.
                    text = getString(R.string.no_track);
                }

                // if state is stopped, blank text if default message is not current status text
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, incoming text is replaced by an empty title, unless the
                        // title currently shows the "no track" text.
                        text = "";
                    }
                }

                // show text
                setTitleText(text);
            }

            // check if track has changed
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {

                // all controls follow the state broadcast
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {

                // show error in title
                String error = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /*
     * Audio service listeners.
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Handle service connection.
         * @param name name of service
         * @param service service that was created
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // refresh service UI
            refreshPlaybackUi();

            // if service is paused on this playlist then start blinking
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // make sure activity and service share the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist (size 0) is treated like a missing one and replaced
                // with this activity's playlist below.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // same playlist - use the service's playlist object
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object makes activity, adapter and service share
                        // one Playlist instance. The service's index and state changes then show
                        // in the list directly.
                        playlist = servicePlaylist;

                        // disable reloading from service
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // make sure adapter playlist is synced
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // check if auto play was requested
                if (autoPlayTrackIndex >= 0) {
                    // Unlike refreshPlaylistView, this path plays a requested track without checking
                    // whether the service is busy, and track 0 whenever it is not playing. Both
                    // paths clear the autoplay index and flag, so only the
                    // first to run with a playlist and a service acts on them.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {

                    // play first track
                    if (!audioService.isPlaying()) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // update shuffle and repeat indicators
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        /**
         * Handle service disconnection.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Handle service connection.
         * @param name name of service
         * @param service service that was created
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio305943_cache.dat");
            startCacheSync();
        }

        /**
         * Handle service disconnection.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheInfo = null;
        }
    };

    /*
     * Blink timer
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        /**
         * Blink the current time view
         */
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time; each tick flips it.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // show blinking time display
    private boolean blinkVisible = false;           // true to show time text, false to hide

    /*
     * Progress updaters.
     */

    private final Handler handler = new Handler();  // handler for posting UI updates

    // updates the seek bar and current time while playing
    private Runnable progressUpdater =
        new Runnable() {

            // Handle progress update
            @Override
            public void run() {
                if (audioService != null) {

                    // progress view in control
                    if (seekBar != null) {

                        // update seekbar and current position
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // run again in 1 second if we are playing
                        if (audioService.isPlaying()) {
                            // The runnable reposts itself every 1000 ms only while the service
                            // reports playing. The loop ends once playback stops, the service
                            // reference is gone, or onStop has nulled seekBar.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Build text to represent track that is currently playing.
     * @param mediaItem item containing details about the track that is playing
     * @return playing text string
     */
    private String buildNowPlayingText(AudioItem mediaItem) {
        // A non-empty result goes through the listening_to format; an empty one stays empty.
        String string = "";
        if (mediaItem != null) {
            String title = mediaItem.title;
            if (title != null && title.length() > 0) {

                // get track data
                String artist = mediaItem.artist;
                String album = mediaItem.album;
                String year = mediaItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // if we have data then show it in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title T, artist A, album B and year Y give "T (A, B, Y)"; only
                    // album and year give "T (B, Y)"; only year gives "T (Y)".
                    string = title + " (";

                    // list artist, album, then year
                    if (hasArtist) {
                        string += artist;
                        if (hasAlbum) {
                            string += ", " + album;
                        }
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }

                    // list album then year
                    else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }

                    // list year
                    else if (hasYear) {
                        string += year;
                    }
                    string += ")";
                }

                // use only the title
                else {
                    string = title;
                }

                // for streams, add the uri
                if (mediaItem.isShareable()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    // For streams the uri follows after a space, for example "T (A) U".
                    string += mediaItem.uri;
                }
            } else {
                String uri = mediaItem.uri;
                if (uri != null && uri.length() > 0) {
                    // With no title, the uri alone is used. With neither title nor uri, the format
                    // receives an empty string.
                    string = mediaItem.uri;
                }
            }
        }

        // format string
        string = string.length() > 0 ? getString(R.string.listening_to, string) : "";
        return string;
    }

    private CacheSyncTask cacheSyncTask;    // cache sync. task

    /**
     * Start a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private CacheController pendingCacheInfo;

    /**
     * Track info. item
     */
    AudioItem trackInfoItem;

    /**
     * Last URL for which track info could not be fetched.
     */
    volatile String lastBadHtml;

    /*
     * Track information
     */
    String trackInfoTitle;                          // track info. title
    String trackInfoAlbum;                          // track info. album
    String trackInfoArtist;                         // track info. artist
    String trackInfoYear;                           // track info. year
    String trackInfoShoutcast;                      // track info. shoutcast
    String trackInfoDescription;                    // track info. description

    // screen rotation
    private int lastRotation = -1;                  // last rotation
    boolean showingTrackInfo;                       // showing track info dialog

    TrackInfoTask trackInfoTask;                    // track info task

    /**
     * Cache sync. task
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services from the background thread.
         */
        Audio305943 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // initialize return value
            Playlist currentPlaylist = activity.playlist;
            // Reconciles each playlist item's cache record with the files on disk and, when the
            // service is known, with what it is playing. changed tells onPostExecute whether to
            // redraw the list.
            boolean changed = false;

            // check if we have a playlist and a cache service
            if (currentPlaylist != null && activity.cacheService != null) {

                boolean useCachedFiles = CachePolicy.isCacheEnabled();

                // get flag for whether we should download items queued in the cache service
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                // check if activity can get playing track information
                if (activity.audioService != null) {

                    // see if the audio service has this playlist and get its current item
                    boolean audioServicePlaylistMatches = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, audioServicePlaylistMatches is
                    // false, and it gates every use of audioServiceMatches, so no item counts as
                    // the service's track.
                    AudioItem audioServiceItem = audioServicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // step through the playlist
                    int size = currentPlaylist.size();
                    // isCancelled is checked per item, so the cancel(true) in onStop ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        // get the uri and cache item
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {

                            // get uri and determine whether it is the audio service item
                            String itemUri = item.uri;
                            boolean audioServiceMatches = item.isSameTrack(audioServiceItem);

                            // check if we have a cache item for the playlist item
                            if (activity.cacheService.containsItem(itemUri)) {

                                // get cache item and get whether it is complete or downloaded
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // A complete record stays complete only while cached files are in
                                // use and its file exists. Otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(useCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes complete when cached files are
                                    // in use and its file exists. Otherwise it is reset to NONE.
                                    if (useCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // if queued and enabled, download item
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when CachePolicy allows it,
                                // and never for live or non-downloadable items.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }

                                // stop items marked as active that are not the service's current track
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!audioServicePlaylistMatches || !audioServiceMatches)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track is set to STOPPED, so stale active marks are
                                    // cleared.
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // update the state of the service's current track
                            if (audioServicePlaylistMatches && audioServiceMatches) {
                                // Service's current track: STREAMING or PLAYING while playing,
                                // PAUSED while paused. In any other service state, continue skips
                                // the update and leaves changed untouched.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                // set status in the cache service
                                activity.cacheService.setStatus(itemUri, playState);
                                changed = true;
                            }
                        }
                    }
                }

                // no audio service
                else {

                    // step through the playlist
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        // get uri of current playlist item
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // check if we have a cache item for the playlist item
                            if (activity.cacheService.containsItem(itemUri)) {

                                // get cache item and get whether it is complete or downloaded
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.complete) {
                                    // Without a service, only file reconciliation runs. Complete
                                    // records with an existing file and records in states other
                                    // than DOWNLOADED are skipped.
                                    if (useCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // return to process results
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // get result
            Boolean changed = (Boolean) result;

            // refresh views if not cancelled and something changed
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Redraws only when the run was not cancelled and changed something.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Load playlist from disk
     *
     * @param max_age_millisecs maximum age for loaded playlist
     */
    private void loadPlaylist(long max_age_millisecs) {

        // load the playlist
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.action.LOAD", null, this, Audio305943_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305943_playlist.json");
        // Callers pass 86,400,000 ms (one day) or 0.
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Make the audio service use the given playlist, keeping its current track where possible.
     *
     * @param newPlaylist newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (servicePlaylist != newPlaylist) {

                    // only sync if the service has the same playlist
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service on some other playlist keeps it. Nothing is synced, and
                        // setPlaylist below is not reached.
                        return;
                    }

                    // find the service's current track in the new playlist
                    int current_index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when its item is the same track
                    // the service reports as current. When the check passes, that index is applied
                    // to the new playlist unchanged, which assumes the track sits at the same
                    // position there. Otherwise the current item is searched in the new playlist,
                    // first as an item, then by uri.
                    if (current_index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(current_index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            current_index = newPlaylist.indexOf(current_item);
                            if (current_index == -1) {
                                current_index = newPlaylist.indexOfUri(current_item.uri);
                            }
                        } else {
                            current_index = -1;
                        }
                    }
                    // An index of -1 (no match, or no current item) fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(current_index)) {
                        newPlaylist.setCurrentIndex(current_index);
                    }
                }

                // set current playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all. The new playlist is then
            // handed over without index or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Start playback of track at the specified position in the playlist.
     *
     * @param index track index
     */
    private void playTrackAt(int index) {

        // make sure index is set to the track that is about to play
        if (playlist != null) {
            // The index is set first, so the playlist handed to the service below already points
            // at the chosen track.
            playlist.setCurrentIndex(index);
        }

        // get the item at the index
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter. Without an adapter, item or service nothing
        // plays, though the index above has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // set playlist and reset track index
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // start play action
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio305943.this, audioService.getClass());
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", index);

            // start the service
            startService(intent);

            // clear title view reference
            titleView = null;

            // bind if not bound yet, otherwise refresh UI
            if (!serviceBound) {
                // If the service is not bound, the play intent itself is used to bind, and the UI
                // refresh waits for onServiceConnected.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // service is bound - refresh UI
            refreshPlaybackUi();
        }
    }

    /**
     * Check given URL to see if it's different from the last bad one.
     *
     * @param url     URL to check
     * @return true if URL is not null and different, false otherwise
     */
    private boolean isDifferentFromLastHtml(String url) {
        // A null url counts as not different, so it never starts a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Show toast message, reusing the same toast.
     *
     * @param message toast text
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            // create toast if we don't have one
            if (toast == null) {
                // One Toast is reused, so quick repeated toggles update its text instead of
                // queuing new toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // set toast text and show it
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply tints to the player controls.
     *
     * @param color primary tint, or -1 to use the toolbar theme
     */
    private void applyToolbarColors(int color) {

        // use color from theme if none given
        if (color == -1) {
            // -1 means take the color from the toolbar theme. If that theme attribute does not
            // resolve (0), primaryTint keeps its previous value, which starts as 0xDFFFFFFF. An
            // explicit opaque white also arrives as -1 and takes this path.
            int toolbar_theme_res = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbar_theme_res != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbar_theme_res));
                primaryTint = color;
            }
        }

        // use provided color
        else {
            primaryTint = color;
        }

        // secondary color defaults to the primary one
        secondaryTint = primaryTint;

        // get secondary color from theme, if available
        int toolbar_theme_res = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbar_theme_res != 0) {
            // secondaryTint equals primaryTint unless the toolbar theme supplies its own secondary
            // color. It tints the shuffle and repeat indicators.
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbar_theme_res), primaryTint);
        }

        // play/pause button
        ImageView playPauseMenuItem = (ImageView) findViewById(R.id.play);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        playPauseMenuItem = (ImageView) findViewById(R.id.pause);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // title and time text
        TextView title_view = (TextView) findViewById(R.id.track_title);
        if (title_view != null) {
            title_view.setTextColor(primaryTint);
        }
        TextView time_current_view = (TextView) findViewById(R.id.time_current);
        if (time_current_view != null) {
            time_current_view.setTextColor(primaryTint);
        }

        // previous and next button
        playPauseMenuItem = (ImageView) findViewById(R.id.prev);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        playPauseMenuItem = (ImageView) findViewById(R.id.next);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat indicators
        playPauseMenuItem = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        playPauseMenuItem = (ImageView) findViewById(R.id.indicator_repeat);
        if (playPauseMenuItem != null) {
            playPauseMenuItem.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        // time total view
        TextView time_total_view = (TextView) findViewById(R.id.time_total);
        if (time_total_view != null) {
            time_total_view.setTextColor(primaryTint);
        }
    }

    /**
     * A primary_color of -1 leaves the controls background unchanged. The secondary swatch color
     * becomes the controls' primary tint, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_color, int secondary_color) {

        // store current color
        if (primary_color != -1) {

            // store this color
            toolbarColor = primary_color;

            // update the player color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // apply the colors to the player controls
        applyToolbarColors(secondary_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Track info. dialog
     */

    @Override
    protected Dialog onCreateDialog(int id) {

        // track info dialog
        Dialog dialog = null;
        switch (id) {

            // get track info in progress dialog
            case DialogId.GETTING_TRACK_INFO:

                // create progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // stop the current track info task, if running
                        if (trackInfoTask != null) {
                            // Cancel acts only while a task exists. The dialog is removed rather
                            // than dismissed, so showDialog builds it anew next time.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            // track info dialog
            case DialogId.TRACK_INFO:

                // create track description dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).   // set dialog title
                    setView(trackInfoView).                       // set dialog layout
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated activity restores
                            // showingTrackInfo as false.
                            showingTrackInfo = false;
                        }
                    }).
                    // trap dismissal so showingTrackInfo flag can be reset
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Send message to playlist manager to save the playlist
     */
    private void savePlaylist() {
        // savePlaylist hands the playlist over through the manager's static field before
        // startService, so it is in place when SAVE is handled.
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305943.PlaylistManager.action.SAVE", null, this, Audio305943_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305943_playlist.json");

        // set playlist in manager class for internal transfer
        Audio305943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /*
     * Track info display.
     */

    /**
     * Fill the track info fields from an item and its retrieved info.
     *
     * @param item      represents the track
     * @param trackInfo retrieved track info
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // A null trackInfo, or the object TrackInfo2.empty() returns, gives the plain title and no
        // stream status.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

            // title, followed by the info description if we have one
            String newline = System.getProperty("line.separator");
            // Example: title T with info description D gives T, two line separators, then D. An
            // empty description leaves the title alone.
            trackInfoTitle = trackInfo.getDescription().length() > 0 ? item.title + newline + newline + trackInfo.getDescription() : item.title;

            // stream status
            shoutcast = new StringBuilder().
                append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                append(newline).append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).
                append(newline).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).
                append(newline).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).
                append(newline).append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).
                toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show track info.
     *
     * @param item      represents the current track
     * @param trackInfo retrieved track info
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        // clear track info task and item
        trackInfoTask = null;
        // Cleared at once, so onSaveInstanceState no longer stores the item and the progress
        // dialog's cancel finds no task to stop.
        trackInfoItem = null;
        if (handler != null) {
            // Dialog work runs through handler on the activity's thread, whatever thread calls
            // this. The progress dialog is removed before the info dialog is shown.
            // trackInfoScrollY is reset so a new track opens at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);

                    // reset scroll
                    trackInfoScrollY = 0;

                    // we are showing track info
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    if (item.source.isLiveStream() && isDifferentFromLastHtml(item.uri) && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
