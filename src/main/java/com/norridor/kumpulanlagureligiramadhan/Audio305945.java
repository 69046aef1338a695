/*
 * Shows one playlist of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a separately running playback service and a cache service through
 * bindings and started-service intents. onCreate either builds the playlist from resource arrays
 * at once or asks the playlist manager service to load or expand it; the result comes back as a
 * local broadcast to PlaylistManagerReceiver, which stores it in the playlist field and hands it
 * to the adapter and the player. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, cancels the cache sync, unbinds and unregisters. Playback state flows
 * back through AudioServiceReceiver and a one-second polling runnable, which update the seek bar,
 * time texts, title and play/pause buttons. Shuffle and repeat modes persist in a shared
 * preferences file, and the track-info dialog state survives recreation through the saved instance
 * bundle.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as item-click and context-menu listener
 * for the playlist adapter, which refreshAdapter constructs with this activity in those roles.
 */
public class Audio305945 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate fills it from AppDefaults.getDefaultTheme; the value is passed to
     * AppDefaults.getDefaultTitle whenever a share message needs a fallback title.
     */
    int accentColor = -1;

    /**
     * Together with pendingItemIndex, remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) and which list position are waiting for a permission, so the action can continue
     * after the system settings screen or the permission dialog returns; -1 in either field means
     * nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the track title by setTrackTitle; it is saved in the bundle so the title
     * reappears after recreation, and it is compared with the no_track string to tell whether a
     * real title is showing.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for the main controls; applyThemeColors overwrites the initial value, and
     * secondaryColor is derived from it for the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Status bar colour from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true when playerConnection connects; serviceBinding is set as soon as a
     * bind is requested and is cleared only in onStop, so onStart skips binding while either is
     * set and no second connection is made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Used to register the three receivers in onStart and unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time; startCacheSync replaces it only after it has finished, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync()
    {
        // An AsyncTask instance can execute only once, so a new one is made when none exists or
        // the previous one has finished; while a task is still pending or running, the request is
        // simply dropped.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and service fields from its background thread
            // through this reference.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    /**
     * The first four switch context-menu entries and are checked both when the menu is built and
     * again when an entry is chosen; shareActionEnabled decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    private static boolean firstLaunch = true;
    /**
     * Visibility to apply on the next blink tick; the blinker's runnable shows or hides the
     * current-time text with it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread's looper; the
     * track-info code uses it to switch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * whichever of playerConnection or refreshAdapter first sees both a playlist and the service
     * acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * State of the two track-info dialogs: dialog 3 shows progress while trackInfoTask fetches
     * data for trackInfoItem, and dialog 2 displays the collected title, album, artist, year,
     * stream status and description inside trackInfoView. Everything except the view and the task
     * is written to the bundle so the dialog contents can be rebuilt after recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info download failed; it is written from the task
     * listener, kept in the bundle, and checked by isDifferentFromLastHtml so a failed download is
     * not repeated for the same uri.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and in onCreate it also turns the playlist load age to 0.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist is obtained through the playlist manager service (load, expand, save)
     * rather than built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be started once on a fresh launch that did not come from a notification;
     * playerConnection and refreshAdapter each check the service state before acting and clear it.
     */
    private boolean autoExpandPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown by the adapter; after the service connects or a manager broadcast arrives
     * it may be the very object the service holds, in which case changes to its current index or
     * modes reach the service as well.
     */
    private Playlist playlist;
    private CacheController cacheInfo;
    /**
     * References taken from the binders; null until the connections report in. audioService is
     * cleared again only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item of the options menu, kept so the refresh animation can expand and collapse its
     * action view; null before the menu is built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu starts it later, and the flag survives recreation in the bundle.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * manager-based.
     */
    private boolean needRefreshAction;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Blinks the current-time text while playback is paused; a Paused state starts it and
     * resetTitleBlink stops it, leaving the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Applies the current flag and then inverts it, so successive ticks alternate
                // between visible and invisible.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Connection to the playback service. On connect it brings the controls in line with the
     * service, decides whose playlist is used, and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // The binder carries a reference to the service object, read with get(); the null
            // checks below guard the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times, title and play/pause buttons for whatever the service
            // is doing right now.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                // The receiver starts the blink only when a Paused broadcast arrives, so a track
                // of this playlist that is already paused at connect time starts it here.
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // if the service is already playing a different playlist, don't
            // override it
            if (playlist != null && audioService != null)
            {
                // Three outcomes: a service without tracks gets this activity's playlist without
                // auto-play; a service already holding a matching playlist is adopted, so the
                // adapter shows the service's own object with its current index; any other
                // playlist is left playing untouched.
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Every place in this class that hands the service a playlist also resets
                    // trackIndex to 0.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p))
                {
                    // make sure the tracks are set to the current playlist
                    playlist = p;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the adopted object so its rows reflect the
                    // service's current track and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // An explicit AutoPlayTrack wins over the generic auto-play, and both flags are
                // consumed here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                } else if (autoExpandPending)
                {
                    // Track 0 is started only when nothing is playing, so a track already running
                    // is not interrupted by reopening the screen.
                    if (!audioService.isPlaying())
                        playTrack(0);
                    autoExpandPending = false;
                }
            }

            // The indicators read the saved preferences first, so they show the persisted modes
            // even when the service holds another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it points the service at its data files and
     * starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The service field is assigned before startCacheSync so the background task finds it;
            // the two file calls run first, with the shared cache file name and this screen's own
            // file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio305945_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            // cacheInfo is dropped together with the binding; audioCacheService itself stays
            // assigned.
            cacheInfo = null;
        }
    };

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and current-time text and reposts itself only if playback continues, so the chain ends
     * by itself on pause or stop. onStop nulls seekBar, which also ends it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet; the bar is still given -1, which
                    // the progress bar clamps to its minimum, and the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // View.postDelayed runs the runnable on the main thread after 1000 ms, so
                        // it may touch the views directly.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onRestart()
    {
        // Returning from the stopped state, a manager-based playlist is refreshed according to the
        // status the manager stored: EXPANDED asks for a new expansion, SAVED reloads the saved
        // file with a one-day age (DAY_IN_MILLIS, 86,400,000 ms), and any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus pl_status = Audio305945_PlaylistManager.getStoredStatus(this);

            if (pl_status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (pl_status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Builds the screen in this order: controls and list first, then the restored dialog and menu
     * state, then the playlist, then theme colours; the playlist step depends on the flags
     * restored before it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Becomes true when a track-info dialog was showing or loading at save time; it later
        // changes the age passed to the playlist manager.
        boolean restore = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305945_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // The stub is replaced by the controls layout; setInflatedId(-1), the value of
            // View.NO_ID, lets the inflated root keep its own id, and a null result hides the
            // stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Button fields may already be set, so each is looked up only while still null, and a
        // missing button is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat buttons are not kept in fields; they only get this
        // activity as their click listener.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler; unlike the buttons it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppDefaults.getDefaultTheme(this);

        if (savedInstanceState != null)
        {
            // restore starts from ShowingTrackInfo and also turns true when a fetch for
            // GettingTrackInfo was in progress; the keys read here must match the ones written in
            // onSaveInstanceState.
            restore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restore;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                restore = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored title is put back into the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);

            // Menu and playlist flags are restored so the refresh item and its animation reappear;
            // playlistExpandable may be recomputed further down.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // After recreation the same launching intent comes back, so reading AutoPlayTrack
            // again would request the track a second time; it is honoured only on a fresh start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play the first track unless restoring saved state or
        // launched from a notification.
        autoExpandPending = (savedInstanceState == null && !fromNotification);

        // When the manager is neither loading nor expanding, this screen starts the work itself;
        // otherwise an operation is already under way and only the flags and animation are set up,
        // with the receiver registered in onStart handling the manager's broadcasts.
        if (!Audio305945_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305945_track_types,
                    R.array.Audio305945_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 replaces the one-day age whenever a track-info dialog was showing or loading
                // at save time.
                long maxAgeMillisecs = !showingTrackInfo && !restore ? DateUtils.DAY_IN_MILLIS : 0; // refresh if older than 1 day

                loadPlaylist(maxAgeMillisecs);
            } else
            {
                // A playlist that is not expandable is built right here from the four resource
                // arrays, with modes from the preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305945/playlist_14";
                expander = expander.withResources(this,
                        R.array.Audio305945_track_files,
                        R.array.Audio305945_track_titles,
                        R.array.Audio305945_track_descriptions,
                        R.array.Audio305945_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist's owner.
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {
            // A fresh start during a running manager operation has no bundle, so the expandable
            // and refresh flags are recomputed from the resources; after recreation the bundle
            // values above are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305945_track_types,
                        R.array.Audio305945_track_files);

            // An expansion in progress shows the refresh animation, or defers it until the menu
            // exists.
            if (Audio305945_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is set up in its layout slot here and again in onDelayedAdLoad.
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Writes the dialog, title and menu state read back in onCreate; the keys and value types must
     * stay in step with the reads there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is written only while a fetch is in progress; its mere presence makes
        // onCreate treat a dialog as being restored.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown, so the reopened
        // dialog can scroll back to it in onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        // Stores the list scroll position and current track each time the screen loses focus, and
        // ends the retained-instance marker.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the menu opens, the submenu entries are checked to match the current modes, which
     * come from the preferences first. Example: a saved repeat mode of ONE_TRACK checks the
     * repeat_mode_single entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu sub_menu = shuffleModeMenuItem.getSubMenu();

            if (sub_menu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int item_id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem mode_item = sub_menu.findItem(item_id);

                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu sub_menu = repeatModeMenuItem.getSubMenu();

            if (sub_menu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int item_id;

                switch (mode)
                {
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;

                    // OFF and any unexpected value check the off entry.
                    case OFF:
                    default:
                        item_id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem mode_item = sub_menu.findItem(item_id);

                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Turns control button clicks into intents for the playback service; previous and next act on
     * the local playlist instead when the service holds a different one.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // make sure the current main adapter's playlist is loaded into the service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        // The play action and class come from the service, the track index is the
                        // playlist's current one (0 without a playlist), and PLAYER_TYPE is 0, as
                        // in every intent this screen sends.
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);

                        playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                // Pause and stop are sent whether or not the service plays this playlist.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }

                    break;

                case R.id.prev:
                    // Previous and next first ask whether the service plays this playlist: if so
                    // the service moves; otherwise only the local current index moves and the rows
                    // redraw, and without a playlist a toast reports it.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(prevIntent);
                    } else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(nextIntent);
                    } else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes and announces the new state
                    // in a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves the repeat mode one step around the cycle OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode)
                    {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries carry the action in the group id and the list position in the item id, which
     * onContextItemSelected reads back; a missing playlist or an out-of-range position leaves the
     * menu without entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // A row with an item gets its title as header and the track-info entry in group 6;
                // the generic header is used otherwise.
                menu.setHeaderTitle(item.title);

                // group 6: track info
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a phone-capable device as reported by hasTelephony, besides
            // its switch.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the action and the item id is the list position; an item id of -1 and
     * unknown groups go to the base class, while every known group returns true even when its
     * checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int pos = item.getItemId();

        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            // Storing the item and opening dialog 3 makes onPrepareDialog start
                            // the fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1: // ringtone
                    // On API 23 and later the system write-settings grant comes first:
                    // requestWriteSettingsPermission detours through the settings screen and
                    // onActivityResult resumes with requestRingtonePermission, which carries the
                    // same code 1 to 3 on to setAsRingtone.
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            requestRingtonePermission(1, pos);
                        else
                            requestWriteSettingsPermission(1, pos);

                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            requestRingtonePermission(2, pos);
                        else
                            requestWriteSettingsPermission(2, pos);

                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            requestRingtonePermission(3, pos);
                        else
                            requestWriteSettingsPermission(3, pos);

                    break;

                case 4: // share
                    // The share text comes from getNowPlayingText and falls back to the app's
                    // default title when the item has neither title nor uri.
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else
                        {
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null)
                            {
                                String shareString = getNowPlayingText(audioItem);

                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));

                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 11: // download and play
                    // Wraps a play request for this position in a PendingIntent and passes it with
                    // a download request to the cache service; live streams and items that are not
                    // downloadable are skipped.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, because PendingIntent matching ignores extras and with flags 0
                            // would hand back an existing one carrying the old track index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The intent names the AudioService class and a fixed play action
                            // rather than asking audioService, so it can be built while the player
                            // is not bound.
                            Intent playIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID",
                                        currentPlaylist.id);

                            // The manager's action prefix travels along with the playlist id and
                            // the optional title.
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio305945_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);

                            // A second PendingIntent, with its own request code, starts a load of
                            // the saved playlist file and rides inside the play intent.
                            Intent loadIntent = Audio305945_PlaylistManager.createLoadIntent(this,
                                    "Audio305945_playlist.json");
                            playIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service,
                                // with AUTOPLAY set and the PendingIntent attached.
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    // Plain download without playback, again called directly when bound and sent
                    // by intent otherwise; live streams and non-downloadable items are ignored.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            Intent downloadIntent = null;

                            if (audioCacheService == null)
                            {
                                downloadIntent = new Intent(
                                        "com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                            } else
                                audioCacheService.download(audioItem.uri);

                            if (downloadIntent != null)
                                startService(downloadIntent);
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                case 15: // play
                    // Groups 14 and 15 both start the track at this position.
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause from the menu applies only when the service plays this playlist and
                    // the chosen row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop
                    // Stop has the same condition as pause: the service must play this playlist
                    // and the row must be its current track.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                case 18: // release cached file
                    // Resets the cached size of this track to 0; when it is the current track of
                    // the playing list the service is also sought back to 0, and the rows redraw
                    // whenever a reset happened. Without a bound cache service only that seek
                    // takes place, and only for the current track.
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;

                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(pos), 0);

                            reset = true;
                        } else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(pos), 0);

                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete cached file
                    // Deletion calls the bound service directly, or sends a DELETE intent carrying
                    // the uri when unbound.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            Intent deleteIntent = null;

                            if (audioCacheService == null)
                            {
                                deleteIntent = new Intent(
                                        "com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", audioItem.uri);
                            } else
                                audioCacheService.deleteCachedFile(audioItem.uri);

                            if (deleteIntent != null)
                                startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else
            return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        // Layout holding the list, the controls stub and the ad slot.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305945_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBar, int navigationBar)
    {
        // A statusBar of -1 leaves the controls background unchanged; navigationBar is passed on,
        // where -1 again means resolving the colour from the theme.
        if (statusBar != -1)
        {
            toolbarColor = statusBar;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(navigationBar);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The blink is stopped first so the time text is left visible.
        resetTitleBlink();

        // Skipped while the manager saves or expands, since the expand request in this class also
        // asks it to save afterwards.
        if (playlistExpandable && !Audio305945_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            // cancel(true) also interrupts the background thread; onPostExecute then does not run,
            // and onCancelled does nothing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onStart binds both services together under one serviceBinding flag, so a player bind
        // still pending means the cache bind was requested too and must be undone as well; the
        // value is captured before the flags are cleared.
        boolean bindPending = serviceBinding;
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the views makes progressUpdater stop reposting and forces later calls to look
        // up the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Sets the content ad up again once the base class reports a delayed ad load.
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running track-info fetch is cancelled before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        // Binds both services, registers the three receivers and redraws the controls; each step
        // is guarded so repeated calls neither bind nor register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running yet; the binding intent
            // carries the START action and PLAYER_TYPE 0.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The filter lists the player's broadcast actions, and AudioServiceReceiver branches
            // on the action of each one received.
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // The playlist manager's result actions, all carrying this screen's name in their
            // prefix.
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the controls up to date at once; while the player is not connected they show the
        // idle state until playerConnection redraws them.
        updatePlaybackUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
            if (canWriteSettings())
            {
                // With the grant present, the stored action continues to the storage permission
                // step; without it the pending action is dropped.
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
            } else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs each time dialog 2 or 3 is shown: for 2 it fills the text fields from the trackInfo
     * fields, for 3 it starts fetching data for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text_view = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title is replaced by the track_has_no_title text.
                if (text_view != null)
                    text_view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when the value is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text_view != null)
                    {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text_view != null)
                    {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text_view != null)
                    {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text_view != null)
                    {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text_view != null)
                    {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, so the scroll view has measured its content
                        // before scrolling.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null)
                            scroller.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {
            // A final local copy is taken so the listeners below keep the item even after the
            // field is cleared.
            final AudioItem trackInfoItem = this.trackInfoItem;

            if (trackInfoItem != null)
            {
                // Live streams get their info from a download of the stream's uri; other items are
                // read from the asset or the file.
                if (trackInfoItem.source.isLiveStream())
                {
                    // A uri whose last download failed is not fetched again; the dialog opens with
                    // empty info instead.
                    boolean differentFromLast = isDifferentFromLastHtml(trackInfoItem.uri);

                    if (differentFromLast)
                    {
                        this.trackInfoItem = trackInfoItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfoLoaded(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(trackInfoItem, trackInfo);
                            }

                            @Override
                            public final void onTrackInfoFailed(String url)
                            {
                                // The failing uri is remembered so the next request for it skips
                                // the download.
                                lastBadHtml = trackInfoItem.uri;
                                showTrackInfo(trackInfoItem, TrackInfo2.empty());
                            }
                        };

                        Downloader task = new Downloader(listener);
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can cancel it.
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    } else
                    {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else
                {
                    this.trackInfoItem = trackInfoItem;

                    TrackInfoTask.Callback listener =
                            new TrackInfoTask.Callback()
                            {
                                @Override
                                public final void onTrackInfoLoaded(String title, String album, String artist, String year)
                                {
                                    // Clears the fetch state, then swaps the progress dialog for
                                    // the info dialog at the top; a blank title falls back to the
                                    // item's own title, and the stream-status section is emptied.
                                    trackInfoTask = null;
                                    Audio305945.this.trackInfoItem = null;
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackInfoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };

                    // Asset paths are relative to the playlist folder when it has one; for example
                    // folder music and uri a.mp3 give music/a.mp3.
                    if (trackInfoItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String trackPath = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                trackPath = folder + "/" + trackPath;

                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            // If the asset cannot be opened, the empty info dialog is shown
                            // through a posted runnable, after this preparation has returned,
                            // rather than from inside it.
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                                    }
                                });
                        }
                    } else
                    {
                        // Other items are read by their uri in the background.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else
            {
                // Nothing to fetch: dialog 3 is removed in a posted runnable once this preparation
                // has returned.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Creates dialog 2 (track info, inflating a new trackInfoView each time) and dialog 3
     * (indeterminate progress); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Closing the info dialog either way clears
                                        // showingTrackInfo, so its scroll offset is no longer
                                        // saved and onCreate no longer treats it as showing.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // discards the dialog so the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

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
     * Inflates the menu and trims it: share is pinned to the action bar with its icon or removed,
     * and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem share_menu_item = menu.findItem(R.id.share);

            if (share_menu_item != null)
            {
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share_menu_item != null)
                {
                    share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A start request made before the menu existed is replayed now that the item is
            // available.
            if (refreshAnimating)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A result of false passes the item on to the base class as well; the shuffle entries always
     * do so after applying the mode, and the repeat entries only when there is no playlist to
     * apply it to.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.share:
                String msg = "";

                // With a track in the service, the share text is its title (unless it is the
                // no_track text) plus the uri when shareable; otherwise the local current item's
                // text is used, and an empty result falls back to the app title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isShareable())
                    {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));

                Intent share_intent = new Intent(
                        android.content.Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share_intent);
                break;

            case R.id.refresh:
                // Refresh stores the scroll position and starts a fresh expansion through the
                // manager.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                break;

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestRingtonePermission, and pendingItemIndex holds the
        // track position. A denied or empty result does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared for every request code, including those passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the uri is non-null and differs from the last failed one; while lastBadHtml is
     * null any non-null uri counts as different.
     */
    boolean isDifferentFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the player's state, in the background, and returns whether any record changed so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio305945 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // The playlist is read once; the loop keeps using this reference even if the activity
            // swaps its playlist meanwhile.
            Playlist syncPlaylist = activity.playlist;
            boolean updated = false;

            if (syncPlaylist != null && activity.audioCacheService != null)
            {
                // With caching off, file_exists is false for every item, so complete records are
                // marked incomplete and downloaded ones fall back to NONE.
                boolean keep_cached = CachePolicy.isCacheEnabled();
                boolean download_enabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem playing_item = null;
                    // When the service plays another playlist, items are compared against an empty
                    // item, so no row of this list counts as the current track.
                    boolean is_playing_list = syncPlaylist.matches(activity.audioService.getPlaylist());

                    if (is_playing_list)
                        playing_item = activity.audioService.getCurrentItem();
                    else
                        playing_item = AudioItem.empty();

                    int count = syncPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio_item = syncPlaylist.getItem(i);

                        if (audio_item != null)
                        {
                            String uri = audio_item.uri;
                            boolean is_current_item = audio_item.isSameTrack(playing_item);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);

                                // A record marked complete whose file is gone is marked
                                // incomplete.
                                if (cache_item.complete)
                                {
                                    boolean file_exists = (keep_cached && activity.audioCacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cache_item.fileName)).exists());

                                    if (!file_exists)
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean file_exists = (keep_cached && activity.audioCacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cache_item.fileName)).exists());

                                    if (file_exists)
                                        activity.audioCacheService.setComplete(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState cache_state = cache_item.state;

                                // With auto-download on, a queued item is downloaded now unless it
                                // is a live stream or not downloadable.
                                if (download_enabled && cache_state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audio_item.isDownloadable() && !audio_item.source.isLiveStream())
                                        activity.audioCacheService.download(audio_item.uri);
                                } else if (cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!is_playing_list || !is_current_item)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state it is
                            // left alone and does not count as a change.
                            if (is_playing_list && is_current_item)
                            {
                                if (activity.audioService.isPlaying())
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                updated = true;
                            }
                        }
                    }
                } else
                {
                    // Without a connected player only the file checks run; an existing complete
                    // file, or any state other than complete or DOWNLOADED, means no change.
                    int count = syncPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audio_item = syncPlaylist.getItem(i);

                        if (audio_item != null)
                        {
                            String uri = audio_item.uri;

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);

                                if (cache_item.complete)
                                {
                                    boolean file_exists = (keep_cached && activity.audioCacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cache_item.fileName)).exists());

                                    if (file_exists)
                                        continue;

                                    activity.audioCacheService.setComplete(uri, false);
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean file_exists = (keep_cached && activity.audioCacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cache_item.fileName)).exists());

                                    if (file_exists)
                                        activity.audioCacheService.setComplete(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;

                                updated = true;
                            }
                        }
                    }
                }
            } else if (syncPlaylist != null)
            {
                AudioCacheService acs = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // The list redraws only when the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends a fetch: clears the task and item right away, then on the handler's thread closes the
     * progress dialog, fills the fields from the result and opens the info dialog scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * With real info, the title gains the stream description after a blank line and the status
     * text lists online state, listeners, peak, maximum and bitrate on separate lines; with no
     * info both fall back to the plain title and an empty status. Artist, album and year are
     * emptied in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        if (info != null && info != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: title Evening with description News gives Evening, an empty line, then
            // News.
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;

            // A status of 0 reads as offline and any other value as online.
            trackInfoShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the view up once and caches it; when the layout has no such view the text is dropped.
     */
    void setCurrentTimeText(String msg)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(msg);
    }

    void setTotalTimeText(String msg)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(msg);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file afterwards; a playlist carrying the key, modes and owner is registered first,
     * and the refresh animation runs until the receiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio305945_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305945/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305945_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305945_track_files);
        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305945_track_titles);
        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305945_track_descriptions);
        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305945_track_types);
        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
                "Audio305945_playlist.json");
        expandIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeLabel;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeLabel);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so only newer
        // systems need the runtime check.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for MEDIA_MOUNTED, so read-only or removed storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending action, then explains the need; OK opens the system settings screen for
     * this package with request code 50, and the negative button, cancel or dismissal clear the
     * pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:" + getPackageName()));

                                // The result comes back through onActivityResult, which checks
                                // canWriteSettings again instead of reading the result code.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Reports telephony unless the manager exists and says the phone type is NONE, so a
        // missing manager counts as a phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed. When it is granted, the action runs now and the pending
     * state clears. Otherwise the permission is requested, after a rationale dialog if the system
     * asks for one, and the result arrives in onRequestPermissionsResult with code 1, 2 or 3.
     */
    private void requestRingtonePermission(int requestCode, final int itemIndex)
    {
        // The pending state is stored first because the rationale dialog's OK handler reads
        // pendingPermissionRequest later.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog appears only when the system asks for one; its OK button then
            // starts the permission request, and the negative button, cancel or dismissal clear
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio305945.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Permission already granted: the action runs now for codes 1 to 3, and the pending
            // state is cleared at once.
            switch (requestCode)
            {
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

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds title (artist, album, year) from the non-empty parts, appends the uri for shareable
     * items, and uses the uri alone for an untitled item; the result is wrapped in listening_to,
     * or is empty when nothing was found. Example: title Song, artist Band, no album, no year, not
     * shareable gives Song (Band) inside listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String msg = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    msg = title + " (";

                    if (hasArtist)
                    {
                        msg += artist;

                        if (hasAlbum)
                            msg += ", " + album;

                        if (hasYear)
                            msg += ", " + year;
                    } else if (hasAlbum)
                    {
                        msg += album;

                        if (hasYear)
                            msg += ", " + year;
                    } else if (hasYear)
                        msg += year;

                    msg += ")";
                } else
                    msg = title;

                // The uri is added after a space only for shareable items.
                if (audioItem.isShareable())
                {
                    if (msg.length() > 0)
                        msg += " ";

                    msg += audioItem.uri;
                }
            } else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    msg = audioItem.uri;
            }
        }

        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid position and an item that is not a
     * live stream, and refuses a ringtone on a device without telephony, each failure ending in a
     * toast; otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(final int pos, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (item != null)
                {
                    if (item.source.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent setRingtoneIntent = new Intent(
                                this,
                                SetRingtoneService.class);

                        setRingtoneIntent.putExtra(
                                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM",
                                item);

                        setRingtoneIntent.putExtra(
                                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        setRingtoneIntent.putExtra(
                                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(setRingtoneIntent);
                    }
                } else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the primary colour from navBarColor, or from the toolbar theme when it is -1, and
     * derives the secondary colour from the theme and primary; primary tints play, pause,
     * previous, next and the title and time texts, secondary tints the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int navBarColor)
    {
        if (navBarColor == -1)
        {
            int styleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            // With no toolbar theme resolved, primaryColor keeps its current value and
            // secondaryColor then equals it.
            if (styleResId != 0)
            {
                Context context = ThemeUtils.getThemeStyle(this, styleResId);
                primaryColor = ThemeUtils.getPrimaryColor(context);
            }
        } else
            primaryColor = navBarColor;

        secondaryColor = primaryColor;

        int styleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (styleResId != 0)
        {
            Context context = ThemeUtils.getThemeStyle(this, styleResId);
            secondaryColor = ThemeUtils.getSecondaryColor(context, primaryColor);
        }

        ImageView play_btn = (ImageView) findViewById(R.id.play);

        if (play_btn != null)
            play_btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        play_btn = (ImageView) findViewById(R.id.pause);

        if (play_btn != null)
            play_btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text_view = (TextView) findViewById(R.id.track_title);

        if (text_view != null)
            text_view.setTextColor(primaryColor);

        text_view = (TextView) findViewById(R.id.time_current);

        if (text_view != null)
            text_view.setTextColor(primaryColor);

        play_btn = (ImageView) findViewById(R.id.prev);

        if (play_btn != null)
            play_btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        play_btn = (ImageView) findViewById(R.id.next);

        if (play_btn != null)
            play_btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        play_btn = (ImageView) findViewById(R.id.indicator_shuffle);

        if (play_btn != null)
            play_btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        play_btn = (ImageView) findViewById(R.id.indicator_repeat);

        if (play_btn != null)
            play_btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        text_view = (TextView) findViewById(R.id.time_total);

        if (text_view != null)
            text_view.setTextColor(primaryColor);
    }

    /**
     * Marks the position as current in the playlist, hands the playlist to the service and sends a
     * play intent for that position; nothing is sent when the adapter has no item there or the
     * service is not connected.
     */
    private void playTrack(final int pos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(pos) : null);

        if (audioItem != null && audioService != null)
        {
            // make sure the current main adapter's playlist is loaded
            // into the service
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent PlayIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            PlayIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", pos);

            startService(PlayIntent);

            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's track title.
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind and the controls redraw
            // after connecting; otherwise they redraw now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(PlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * The saved mode wins; because the preference read defaults to OFF, the playlist and service
     * fallbacks come into play only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();

        if (savedMode == null)
        {
            if (playlist != null)
                savedMode = playlist.repeatMode;
            else if (audioService != null)
                savedMode = audioService.getRepeatMode();
            else
                savedMode = Playlist.RepeatMode.OFF;
        }

        return savedMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();

        if (savedMode == null)
        {
            if (playlist != null)
                savedMode = playlist.shuffleMode;
            else if (audioService != null)
                savedMode = audioService.getShuffleMode();
            else
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedMode;
    }

    /**
     * Preferences file shared by the mode getters and setters.
     */
    private SharedPreferences getPreferences3()
    {
        return getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferences3();

        if (settings != null)
        {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPreferences3();

        if (settings != null)
        {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private void setTrackTitle(final String title)
    {
        // The text is recorded even when no title view exists, so it can still be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void restoreListPosition()
    {
        // Reads the row saved by saveListPosition from this activity's own preferences; 0 when
        // none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            final int listPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    private void saveListPosition()
    {
        // Saves the first fully visible row (0 when there is none) plus the playlist's playback
        // state and current index; commit writes synchronously.
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            listPosition = listPosition == RecyclerView.NO_POSITION ? 0 : listPosition;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position and
     * then handles a pending auto-play, which starts only when the service is stopped, or paused
     * on another playlist, so a track already playing keeps going.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio305945));
            } else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            restoreListPosition();

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    // Example: a service paused on this same playlist is not restarted; paused on
                    // another list, it switches to the requested track.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                } else if (autoExpandPending)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList))
                        playTrack(0);
                } else
                    return;

                autoExpandPending = false;
            }
        }
    }

    /**
     * Stops the blink and shows the time at once.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service plays this playlist; otherwise the play
        // button shows.
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-finds the seek bar and, when the service plays this playlist, sets its range to the
     * duration, fills position, times and title and resumes polling; otherwise everything returns
     * to the idle state and the rows redraw. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when no real title is showing
                    // yet, so a now-playing text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    String elapsedTimeText = "0:00";
                    String totalTimeText = "0:00";
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        elapsedTimeText = TimeFormatter.format(position);
                    } else
                        seekBar.setProgress(0);

                    setCurrentTimeText(elapsedTimeText);

                    position = audioService.getDuration();

                    if (position != -1)
                        totalTimeText = TimeFormatter.format(position);

                    setTotalTimeText(totalTimeText);

                    // Polling restarts only while playing; a paused track keeps its last position
                    // on the bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener is attached on each call; only user changes count, and they seek
                // the service only while it plays this playlist, though the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // ignore
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // ignore
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour; SEQUENTIAL resets the icon and uses the
     * secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary colour, ONE_TRACK with the repeat-one icon; OFF
     * uses the plain icon and the secondary colour. The final setColorFilter call decides the
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, shuffles when
     * turning it on, updates the indicator and stores the mode under PLAYLIST_MODE; the toast
     * appears only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist service_playlist = (audioService != null ? audioService.getPlaylist() : null);

        if (service_playlist != null)
        {
            service_playlist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when there is no local list or it does not have
            // the same tracks as the local one; a list with the local tracks is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !service_playlist.hasSameTracks(playlist) : true))
                service_playlist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPreferences3();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator and stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPreferences3();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String msg)
    {
        // One Toast is reused with its text replaced, so quick taps change the message instead of
        // queueing several toasts.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the manager to load the JSON playlist file, passing maxAgeMillisecs in the
        // MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the resulting broadcasts.
        Intent getIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.action.LOAD",
                null,
                this,
                Audio305945_PlaylistManager.class);

        getIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305945_playlist.json");
        getIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(getIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.action.SAVE",
                null,
                this,
                Audio305945_PlaylistManager.class);

        saveIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305945_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is
        // started.
        Audio305945_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both exist and the local playlist matches the service's.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place: a non-matching service
     * list is left alone; otherwise the service's current track is located in the new list and the
     * playback state is copied over.
     */
    private void setCurrentPlaylistFromReceiver(Playlist new_list)
    {
        if (audioService != null && new_list != null)
        {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null)
            {
                Playlist.ensureInitialized();

                if (service_playlist != new_list)
                {
                    if (!service_playlist.matches(new_list))
                        return;

                    // carry over the service's current track, matched by item or by uri
                    int index = service_playlist.getCurrentIndex();

                    // The service's own index is kept when the item there is the one playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: service index 4 while the playing item sits at 2
                    // in the new list gives index 2.
                    if (index == -1 || !AudioItem.isSameTrack(service_playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = new_list.indexOf(current);

                            if (index == -1)
                                index = new_list.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (new_list.isValidIndex(index))
                        new_list.setCurrentIndex(index);
                }

                new_list.playbackState = audioService.getPlaybackState();
            }

            // A service without a playlist receives the new list directly.
            audioService.setPlaylist(new_list);
            audioService.trackIndex = 0;
        }
    }

    private void startRefreshAnimation()
    {
        // Shows the refresh action view when the menu item exists; otherwise refreshAnimating asks
        // onCreateOptionsMenu to start it later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view when present and always drops a deferred start.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Applies player broadcasts to the controls, ignoring every broadcast while the service plays
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                String state_value = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                // else, null included.
                AudioService.PlaybackState playback_state = AudioService.PlaybackState.valueOf(state_value);

                switch (playback_state)
                {
                    case Preparing:
                        // Preparing shows the new title and the pause button at once and zeroes
                        // the bar and time.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink, leaving the position
                        // where it was.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // Stopped blanks a real title; the no_track text stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Every state change redraws the rows and resyncs the cache records.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates go straight to the bar and the current-time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now_playing_text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a new text while the service is stopped and a
                // real title is showing blanks the title instead.
                if (now_playing_text == null || now_playing_text.length() == 0)
                    now_playing_text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    now_playing_text = "";

                setTrackTitle(now_playing_text);
            } else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");

                // Error messages replace the title; a missing message is ignored.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the local one and is
     * synced to the service, a list that could not be loaded triggers an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the list shown until now; when that matches or the service has none, the new
                // list is handed over.
                boolean has_next_playlist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap and reapplied so the new list keeps the current
                // repeat and shuffle settings.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist new_list = Audio305945_PlaylistManager.getCurrentPlaylist();

                if (new_list != null)
                {
                    playlist = new_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    setCurrentPlaylistFromReceiver(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back to the file right away; the expanded branch does
                    // not save here because the expand request asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (has_next_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    // A paused track of this playlist restarts the blink, as in playerConnection.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no list could be loaded, it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean has_next_playlist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist new_list = Audio305945_PlaylistManager.getCurrentPlaylist();

                if (new_list != null)
                {
                    playlist = new_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    setCurrentPlaylistFromReceiver(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (has_next_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305945.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_string = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");

                if (status_string != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
