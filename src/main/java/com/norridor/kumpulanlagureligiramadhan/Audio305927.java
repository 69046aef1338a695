/*
 * Shows one audio playlist in a RecyclerView under play, pause, previous, next, shuffle and repeat
 * controls, and sends playback commands as intents to AudioService, which it also binds. The
 * playlist is built from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio305927_PlaylistManager, whose results return as local broadcasts and are handed on to the
 * service. Services are bound and receivers registered in onStart and released in onStop. Saved
 * repeat and shuffle modes override the playlist's own. A bound AudioCacheService and
 * CacheSyncTask keep per-track cache records matched to files and playback, and the context menu
 * sets sounds, shares tracks and shows track info.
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
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for the control buttons and as the item-click and context-menu listener
 * of PlaylistAdapter, which receives this activity three times over when refreshTrackList creates
 * it.
 */
public class Audio305927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The recycler id in this layout is required, since onCreate uses that view without a null
     * check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * A swatchColor of -1 means no swatch was found, so the controls bar keeps its background; the
     * title color is passed on either way, and applyThemeColors treats its own -1 as a request to
     * read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means not registered and a second onStart without an onStop cannot register
     * twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts from AudioService, SetRingtoneService and the playlist manager arrive
     * through this instance; it is set in onCreate, before onStart first uses it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current cache sync pass, cancelled and nulled in onStop; startCacheSync replaces it only
     * once it has finished.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // An AsyncTask instance can run only once, so a finished one is replaced; a pending or
        // running one is left alone, so repeated STATE_CHANGED broadcasts do not stack passes.
        // owner must be set before execute because doInBackground reads the playlist and both
        // services through it.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the refresh menu item existed; it is saved
     * in the instance state and replayed by onCreateOptionsMenu.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists, whose
     * contents can be rebuilt from the track resources.
     */
    private boolean refreshNeeded;

    /**
     * Result of Playlist.isExpandable for this screen's track resources; it picks between
     * manager-driven loading and a playlist built directly in onCreate, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not opened from a notification; the first of refreshTrackList
     * and onServiceConnected that sees both playlist and service clears it, possibly after
     * starting track 0.
     */
    private boolean autoPlayOnStart;

    /**
     * URL of the last live stream whose info fetch gave TrackInfo2.empty(); isNewFailure compares
     * against it so the same stream is not fetched again. It is written from the fetch listener
     * and kept across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog, id 2, is meant to be open; both its OK button and its
     * cancel reset it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after the description is laid out; new content resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's sections; an empty or null one hides its heading, line
     * and text in onPrepareDialog, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; the fetch callbacks
     * show results only while it is still set, and cancelling the dialog clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel can stop it.
     */
    TrackInfoTask trackInfoTask;

    private Playlist playlist;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and the track texts; applyThemeColors replaces this starting
     * value, as it does for secondaryColor, which tints the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 means not yet chosen; onCreate fills it from AppDefaults, and it is later passed to
     * AppDefaults.getDefaultTitle for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Precedence is the saved preference, then this playlist, then the service, then OFF.
     * loadSavedRepeatMode returns null only when getPrefs does and otherwise falls back to OFF for
     * a missing key, so while preferences are available a playlist's own repeat mode is not used
     * here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.service != null)
                mode = this.service.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the stored PLAYLIST_MODE value wins, defaulting to
     * SEQUENTIAL when never saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.service != null)
                mode = this.service.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
     * constant name; setRepeatMode only writes name() values.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String defValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defValue);
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * The shuffle mode lives under the key PLAYLIST_MODE, written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defValue);
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * Reads the activity-private preferences, not the named file of getPrefs; saveListPosition
     * writes listIndex there, and 0 is used on first run so the list starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. Player state and current track are written
     * alongside when a playlist exists; commit writes synchronously, so the values are stored
     * before the caller goes on.
     */
    private void saveListPosition() {
        if (layoutManager != null)
        {
            final int UNDEFINED = -1;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == UNDEFINED)
            {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null )
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences result = this.getSharedPreferences("com.norridor.kumpulanlagureligiramadhan.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    private static boolean sFirstLaunch = true;

    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Delegates to the shared static ParentChecker with this activity and the fixed argument
     * shown.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = this.getResources().getStringArray(R.array.activity_000_classes);
        return result;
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
     * Index asked for by the launching intent's AutoPlayTrack extra, or -1 for none; it is read
     * only when there is no saved state, so recreation after rotation does not restart playback,
     * and it is reset after use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart, which follows onCreate, registers all three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio305927_activity_title);

        // Inflate the music controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID leaves the inflated root with the id from its own layout rather than one from
            // the stub; a stub leaves the hierarchy once inflated, so this runs once per view
            // hierarchy.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play control button
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility later; the other buttons only need a listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause control button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous control button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next control button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle control button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat control button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the recycler that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // Get a reference to the LayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1)
        {
            this.accentColor = AppDefaults.getDefaultTheme(this);
        }

        boolean startPlaylistLoad = false;
        // Restores what onSaveInstanceState wrote. startPlaylistLoad becomes true when the info
        // dialog was open or an info fetch was pending, and it makes a later load ask the manager
        // with a max age of 0 instead of a day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startPlaylistLoad = showingTrackInfo;
            // The key is paired with the same literal in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startPlaylistLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the controls bar is not blank before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // These flags carry the refresh menu state and the playlist kind across recreation,
            // since the branches below recompute playlistExpandable only when the manager is idle
            // or on a fresh launch.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A notification launch, like a recreation, leaves autoPlayOnStart false, so neither
        // refreshTrackList nor onServiceConnected starts track 0.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is obtained now; when it is already loading or
        // expanding, its broadcast will bring the playlist to PlaylistManagerReceiver and nothing
        // new is started here.
        if (!Audio305927_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305927_track_types,
                    R.array.Audio305927_track_files);

            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; restored dialog state passes 0
                // instead. The value goes to the manager as MAX_AGE_MILLISECS.
                final long MAX_AGE_MILLIS = 86400000;
                long maxAge = !showingTrackInfo && !startPlaylistLoad ? MAX_AGE_MILLIS : 0;
                loadPlaylistFromManager(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // under the same key expandPlaylist uses and with the saved shuffle and repeat
                // modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio305927/playlist_6";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                    R.array.Audio305927_track_files,
                    R.array.Audio305927_track_titles,
                    R.array.Audio305927_track_descriptions,
                    R.array.Audio305927_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                refreshTrackList();
            }
        }
        else
        {
            // On recreation the bundle already restored playlistExpandable and refreshNeeded, so
            // they are computed here only for a fresh launch.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305927_track_types,
                    R.array.Audio305927_track_files);

                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion already running shows progress now; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it.
            if (Audio305927_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // display may be null, which leaves lastRotation at -1.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the title color from the toolbar theme;
        // onToolbarSwatchReady calls it again with the title color it is given.
        this.applyThemeColors(-1);
    }

    /**
     * Asks the manager service to read Audio305927_playlist.json, passing the allowed age. The
     * answer comes back as PLAYLIST_LOADED, whose playlist is then read from
     * Audio305927_PlaylistManager.getCurrentPlaylist, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistFromManager(long maxAgeMillis)
    {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.LOAD",
            null, this, Audio305927_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305927_playlist.json");
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent starts, so the
     * service finds it there; the intent itself carries only the file name.
     */
    private void savePlaylistToManager()
    {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.SAVE",
            null, this, Audio305927_PlaylistManager.class);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305927_playlist.json");

        Audio305927_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);

    }

    /**
     * Seeds the manager with a playlist built without the track resources, carrying this screen's
     * key, owner class name and saved modes, then starts EXPAND with the four resource array ids
     * so the service fills it and, through SAVE_AFTER_EXPANDING, writes it to the JSON file.
     * Progress stays shown until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio305927_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio305927/playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio305927_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305927_track_files);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305927_track_titles);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305927_track_descriptions);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305927_track_types);
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME", "Audio305927_playlist.json");
        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshProgress();
    }

    /**
     * The adapter is created once and later just given the new playlist. After the scroll position
     * is restored, autoplay runs only when both playlist and service exist; without a bound
     * service, onServiceConnected handles it. Example: with autoPlayTrack 3, a Stopped service or
     * one paused on a different playlist plays track 3, one playing or paused on this playlist is
     * left alone, and the request is dropped either way.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio305927));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && service != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.matches(service.getPlaylist());
                if (service.getPlaybackState() == AudioService.PlaybackState.Stopped || (service.isPaused() && !same))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean same = playlist.matches(service.getPlaylist());
                if (service.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    (service.isPaused() && !same))
                    playTrackAt(0);
            }
            // Cleared even when nothing was started, so a later refresh such as another
            // PLAYLIST_LOADED does not autoplay.
            autoPlayOnStart = false;
        }
    }

    /**
     * False while either side is absent; otherwise Playlist.matches decides, and most controls act
     * on the service only when this returns true.
     */
    private boolean serviceHoldsThisPlaylist()
    {
        boolean result = false;
        if (service != null && playlist != null)
        {
            Playlist plst = service.getPlaylist();
            result = playlist.matches(plst);
        }
        return result;
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, contentAdLayout);
    }

    /**
     * Builds the title plus whichever of artist, album and year are non-empty, in parentheses and
     * comma separated. Example: title Song, artist A, album B and no year give Song (A, B); album
     * B alone gives Song (B). A shareable item then gets a space and its uri. With no title the
     * uri alone is used, shareable or not.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                trackDescription = title;

                if (item.isShareable())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.uri;  // link url
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)  // link url
                    trackDescription = item.uri;
            }
        }
        // The text is wrapped in listening_to only when the description is not empty. An empty
        // description, including a null item, gives an empty string.
        String shareText = trackDescription.length() > 0 ?
            this.getString(R.string.listening_to, trackDescription) : "";
        return shareText;
    }

    /**
     * Pending sound request: pendingRequestCode holds context menu group 1, 2 or 3, which also
     * selects ringtone, notification or alarm, and pendingPermissionCode holds the track index.
     * Both are -1 when nothing is pending, and each dialog cancel or permission result resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Without it, either an explanation
     * dialog asks first or the system request goes out directly, and onRequestPermissionsResult
     * finishes the job from the pending fields saved here. With it, setAsSound runs at once and
     * the pending fields are cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        boolean selfHasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!selfHasPermission)
        {
            boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale)
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingRequestCode still equals requestCode here, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and maps it to a sound
                            // type.
                            ActivityCompat.requestPermissions(Audio305927.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // showConfirmDialog gives this listener to both buttons, so the
                            // negative button lands here and drops the pending request.
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                            break;
                        }
                    }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    // A back press or outside touch drops the pending request as well.
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            // Group numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing.
            switch (requestCode) {
                case (1) : { setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break; }
                case (2) : { setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break; }
                case (3) : { setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break; }
                default: break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Saves the pending request, then, once the user agrees, opens the system screen that grants
     * WRITE_SETTINGS to this package under request code 50, so onActivityResult can resume the
     * same request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. On return with the grant, the saved
        // request re-enters applyRingtoneWithPermission, which may still ask for storage
        // permission; without the grant the request is dropped. super still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings())
            {
                boolean havePendingSetSound = pendingRequestCode != -1 && pendingPermissionCode != -1;
                if (havePendingSetSound)
                {
                    applyRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts playback at the playlist's
                // current index, or 0 without a playlist; with no bound service nothing happens.
                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.trackIndex = 0;

                    Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // playlist's own cursor moves and the rows are redrawn, so the selection changes
                // without starting playback.
                if (serviceHoldsThisPlaylist())
                {
                    Intent intent = new Intent(service.getPrevAction(),
                        null, this, service.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous, advancing with reason MANUAL when the service plays
                // another list or none.
                if (serviceHoldsThisPlaylist())
                {
                    Intent intent = new Intent(service.getNextAction(),
                        null, this, service.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between two modes: SEQUENTIAL turns shuffle on, and any other value
                // turns it off.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String toast = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                }
                else
                {
                    String toast = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                    case OFF:
                    {
                        String toast = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String toast = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String toast = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row on every pause so the next refreshTrackList scrolls back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The bound AudioService, set in onServiceConnected; onServiceDisconnected leaves it set and
     * only clears serviceBound.
     */
    private AudioService service;
    /**
     * serviceBindRequested is true from bindService until onStop, covering the gap before the
     * connection arrives, so onStop still unbinds and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service object; the code
            // below checks service for null before using it.
            ServiceBinder b = (ServiceBinder) binder;
            service = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateControls();

            // Paused playback of this playlist is shown by blinking the elapsed time.
            if (service != null && serviceHoldsThisPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlink != null) {
                    titleBlink.start();
                }
            }

            if (playlist != null && service != null)
            {
                Playlist plst = service.getPlaylist();
                // An empty service gets this playlist without autoplay. If it already holds the
                // same list, the activity adopts the service's object instead, so both share one
                // instance and the adapter shows the service's current track.
                if (plst == null || plst.size() == 0)
                {
                    service.setPlaylist(playlist);
                    service.trackIndex = 0;
                    service.setAutoPlay(false);
                }
                else if (playlist.matches(plst))
                {
                    playlist = plst;
                    service.trackIndex = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(plst);
                    }
                }

                // Autoplay runs here when the service binds after the playlist is ready.
                // refreshTrackList covers the opposite order. Both reset the flags, so a launch
                // plays at most once. Track 0 starts here only while the service is not playing.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (!service.isPlaying()) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // Icons follow the saved modes, which win over both playlists.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service field stays set.
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor, then asks the adapter for the item, so an index it cannot supply
     * starts nothing. The playlist goes to the service with autoplay off and a play intent carries
     * the index. trackTitleView is dropped so setTrackTitle looks the view up again. Without a
     * binding the same intent is used to bind, which leads to onServiceConnected; otherwise the
     * controls refresh directly.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (service != null)
            {
                service.setPlaylist(playlist);
                service.trackIndex = 0;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(),
                    null, this, service.getClass());
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                this.trackTitleView = null;

                if (!serviceBound)
                {
                    this.serviceBindRequested = true;
                    this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.updateControls();
                }
            }
        }
    }

    /**
     * Once the cache service is reachable it is given the two file names shown and a sync pass
     * starts; CacheSyncTask does nothing while cacheService is null, which is why the pass waits
     * for this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio305927_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; cacheService stays set.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * cacheBound and cacheBindRequested mirror serviceBound and serviceBindRequested for the cache
     * binding, and onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private CacheController pendingLoader;

    /**
     * Releases in this order: blink timer, a save of an expandable playlist unless the manager is
     * already saving or expanding, the sync task, both bindings, the three receivers, and the held
     * views. seekBar and trackTitleView are nulled so they are looked up afresh after the next
     * start, and progress is hidden because no receiver is left to hide it.
     */
    @Override
    public void onStop() {
        super.onStop();
        resetTitleBlink();

        if (playlistExpandable && !Audio305927_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the background thread, and the framework then skips
            // onPostExecute for this task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Binding to AudioService with the START action also creates it, and the cache binding is
     * requested in the same step, so both depend on the audio flags. Receivers are registered only
     * when absent. updateControls runs at once with whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
            // CATEGORY_DEFAULT lets broadcasts that carry that category match; broadcasts with no
            // category match anyway.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * where views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds between seek bar updates.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Updates the seek bar and elapsed time from the service, then schedules itself again through
     * the seek bar only while the service is playing, so a pause or stop ends the loop. It also
     * ends once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            if (service != null) {
                if (seekBar != null)
                {
                    int currentPosition = service.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        final int DELAY = PROGRESS_UPDATE_INTERVAL;
                        seekBar.postDelayed(progressRunnable, DELAY);
                    }
                }
            }
        }
    };

    /**
     * seekBar is looked up on every call because onStop nulls it. Controls are live only when the
     * service holds this playlist: the bar spans the track duration, elapsed and total times are
     * set, and the progress loop starts while playing. Otherwise everything resets to 0:00 with
     * the no-track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && serviceHoldsThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (service.hasTrack())
                {
                    seekBar.setMax(service.getDuration());
                    // An existing title is kept, so text from NOW_PLAYING_TEXT_CHANGED or an error
                    // is not overwritten by the service's track title.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getTrackTitle());
                    }
                    int currentPosition = service.getPosition();
                    String currentTime;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = service.getDuration();
                    // A duration of -1 is shown as 0:00, as is a position of -1 above.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && service != null)
                        {
                            if (serviceHoldsThisPlaylist())
                            {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            // Reached when the service is absent or plays another list: the bar is disabled, the
            // blink stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each tick flips the elapsed time between visible and invisible; start is called while this
     * playlist is paused, and resetTitleBlink stops it.
     */
    private BlinkTimer titleBlink = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Next visibility to apply; starting false means the first tick hides the text.
     */
    private boolean blinkState = false;

    /**
     * Stops the timer and leaves the time visible, so stopping mid-blink cannot leave it hidden;
     * it does nothing before currentTimeView has been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlink != null && currentTimeView != null) {
            titleBlink.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, so
     * playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && serviceHoldsThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastFailedUrl. Example: with lastFailedUrl u1, u1
     * gives false and u2 gives true; null always gives false, so an item without a uri never
     * starts a fetch.
     */
    private boolean isNewFailure(String url)
    {
        boolean result = url != null && !url.equals(lastFailedUrl);
        return result;
    }

    /**
     * Shows live stream info. Task and pending item are cleared first so late callbacks and the
     * cancel handler see nothing pending; the rest is posted to the handler so the dialog calls
     * run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String status = "";
                    // TrackInfo2.empty() is compared by reference; for it, or null, only the item
                    // title is shown with an empty status section. Otherwise a non-empty
                    // description follows the title after a blank line, and the status lines give
                    // offline for status 0 and online otherwise, then listeners, peak, maximum and
                    // bitrate, each on its own line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getDescription().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + trackInfo.getDescription() :
                                item.title;
                        status = getString(trackInfo.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
                        status += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared because stream info carries none, which
                    // hides those sections.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New dialog content starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown values restore the shuffle drawable with the secondary tint; SHUFFLE
     * only switches to the primary tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL: {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                        imageButton.setImageDrawable(drawable);
                        imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }

                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it when turned on, and to the service's
     * playlist, which is reshuffled only when its tracks differ from this playlist's or there is
     * no local playlist. The icon is updated, the mode saved under PLAYLIST_MODE, and a toast
     * shown only for non-empty text, so menu calls passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist plst = service != null ? service.getPlaylist() : null;
        if (plst != null) {
            plst.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!plst.hasSameTracks(playlist)) {
                        plst.shuffle();
                    }
                } else {
                    plst.shuffle();
                }
            }
        }

        updateShuffleIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            this.showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the secondary tint, ONE_TRACK the repeat-one
     * drawable with the primary tint, and ALL_TRACKS the plain drawable with the primary tint, so
     * OFF and ALL_TRACKS differ only in color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(accentColor);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told directly and the local playlist field is set; the saved preference then
     * wins in later getRepeatMode calls. As in setShuffleMode, null or empty toast text shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toast) {
        if (service != null)
        {
            service.setRepeatMode(value);
        }

        if (playlist != null)
        {
            playlist.repeatMode = value;
        }

        updateRepeatIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            this.showToast(toast);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before VERSION_CODES.M writing system settings needs no runtime grant, so this stays true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything but
     * PHONE_TYPE_NONE; the ringtone menu entry and setAsSound need true for ringtones.
     */
    private boolean isNotPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean isNotPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isNotPhone;
    }

    /**
     * Called through PlaylistAdapter.ContextMenuListener. The group id encodes the action and the
     * item id the track index, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Groups 1 to 3 double as permission request
     * codes. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isNotPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches, all on: each gates both its context menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps or removes the share item in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The item id is the track index, so -1 goes straight to super. Groups 1 to 3 ensure
     * WRITE_SETTINGS and then storage permission before setting a sound; handled groups return
     * true and unknown ones go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case (1) : {
                    if (this.ringtoneEnabled)
                    {
                        // Without the settings grant the request detours through
                        // requestWriteSettingsPermission and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(groupId, trackIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                    }
                    break;
                }

                case (2) : {
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(groupId, trackIndex);
                        else
                            requestWriteSettingsPermission(groupId, trackIndex);
                    }
                    break;
                }

                case (3) : {
                    if (this.alarmEnabled)
                    {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(groupId, trackIndex);
                        else
                            requestWriteSettingsPermission(groupId, trackIndex);
                    }
                    break;
                }

                case (4) : {
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (this.playlist != null)
                        {
                            AudioItem item2 = this.playlist.getItem(trackIndex);
                            if (item2 != null)
                            {
                                String shareText = buildTrackDescription(item2);
                                // An empty description, for an item with neither title nor uri,
                                // falls back to the listening_to text around the default title.
                                if (shareText.length() == 0)
                                {
                                    shareText = this.getString(R.string.listening_to,
                                        AppDefaults.getDefaultTitle(this, this.accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                int msg = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int msg = R.string.error_no_playlist;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;
                }

                case (6) : {
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Stores the item, then shows progress dialog 3, whose onPrepareDialog
                            // starts the info fetch for pendingTrackItem.
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }

                // Cache the track, then play it
                case (11) : {
                    // Caches, then plays: live streams and non-downloadable items are skipped. A
                    // play intent naming the track index, playlist id, manager prefix and title is
                    // wrapped in a PendingIntent and handed to the cache service as the autoplay
                    // intent.
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one, since intents differing only in extras would otherwise
                            // resolve to the same PendingIntent.
                            int randomRequestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = trackItem.title;
                            Intent intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                            {
                                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio305927_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
                            }
                            // A load intent for the same playlist file is attached as a second
                            // PendingIntent with its own request code.
                            Intent loadIntent = Audio305927_PlaylistManager.createLoadIntent(this, "Audio305927_playlist.json");
                            intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                randomRequestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // The bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts it.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", pendingIntent);

                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download into the cache
                case (12) : {
                    // Downloads without playing: the bound service is called directly, and only
                    // when unbound is a DOWNLOAD intent with AUTOPLAY false started.
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream())
                        {
                            if (cacheService == null)
                                intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            else
                                cacheService.download(trackItem.uri);
                            if (intent != null)
                            {
                                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }

                // Stop caching
                case (13) : {
                    // Cancelling needs the bound cache service; unbound, nothing happens.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the track, like a tap on its row.
                case (14) :
                case (15) : {
                    this.playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause AudioService
                case (16) : {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track, so one row's menu cannot stop a different track.
                    if (this.service != null && this.playlist != null)
                    {
                        boolean result = this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (result)
                        {
                            this.service.trackIndex = 0;
                            this.service.setAutoPlay(false);
                            Intent intent = new Intent(this.service.getPauseAction(),
                                null, this, this.service.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }

                // Stop AudioService
                case (17) : {
                    if (this.service != null && this.playlist != null)
                    {
                        boolean result = this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if (result)
                        {
                            this.service.trackIndex = 0;
                            this.service.setAutoPlay(false);
                            Intent intent = new Intent(this.service.getStopAction(),
                                null, this, this.service.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }

                // Stop playback and reset the cached item
                case (18) : {
                    // On the current track of the playing list, playback rewinds to 0 and the
                    // cache size resets; on other tracks only the size resets, which needs the
                    // cache service. Rows redraw when anything changed.
                    boolean result = false;
                    if (this.service != null && this.playlist != null)
                    {
                        if (this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                        {
                            this.service.trackIndex = 0;
                            this.service.setAutoPlay(false);
                            this.service.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setSize(this.playlist.getUri(trackIndex), 0);
                            }
                            result = true;
                        } else if ( this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getUri(trackIndex), 0);
                            result = true;
                        }
                        if (result)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete the cached file
                case (19) : {
                    // Deletes the cached copy through the bound service, or with a DELETE intent
                    // when unbound.
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            if (cacheService == null)
                                intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            else
                                cacheService.deleteCachedFile(trackItem.uri);
                            if (intent != null)
                            {
                                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", trackItem.uri);
                            }
                        }
                    }
                    if (intent != null)
                    {
                        this.startService(intent);
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Row taps arrive here from the adapter; a negative index, such as -1 for no position, is
     * ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;
        this.playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Last title text shown, also saved in the instance state; several places compare it with the
     * no-track string to decide whether to replace it.
     */
    private String statusText;

    /**
     * Records the text even when the view cannot be found, so later checks and the saved state
     * still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds the view; resetTitleBlink and titleBlink act only once this field is set.
     */
    private void setCurrentTime(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private TextView trackTitleView;
    private TextView totalTimeView;


    /**
     * Always yields audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs when returning from stopped, only for expandable playlists. EXPANDED status rebuilds
     * the playlist through the manager; SAVED reloads the file, allowing it to be a day old. Other
     * statuses leave the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio305927_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromManager(86400000L);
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

    /**
     * retainingInstance goes true here when the activity is recreated for a configuration change
     * and back to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate restores. The info dialog's scroll offset is read live from its
     * scroll view only while the dialog is shown; otherwise no offset is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The share item is pinned to the action bar with its icon when sharing is enabled, and
     * removed otherwise. The refresh item stays only when refreshNeeded, and progress asked for
     * before the menu existed is replayed now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens, so they
     * reflect changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatModePlaylist = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatModePlaylist) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view shows progress. progressRunning ends true only when
     * the item is absent, remembering the request. Example: called from onCreate before any menu
     * exists it sets true; onCreateOptionsMenu then finds the item, calls again, and the flag
     * becomes false.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressRunning = refreshMenuItem == null;
    }

    /**
     * Collapses the action view if present and always clears the remembered request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressRunning = false;
    }

    /**
     * Share text prefers the service's current track: listening_to around its title unless that is
     * the no-track text, plus the item uri when shareable. Without a loaded track it describes
     * this playlist's current item, and an empty result falls back to the default title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                if (service != null && service.hasTrack()) {
                    String title = service.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();

                    text = buildTrackDescription(item2);
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always shows no_current_track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }

            // Repeat entries need a loaded playlist; without one the item goes on to super.
            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the menu group, so it selects the sound type, and the saved
     * pendingPermissionCode supplies the track index. The pending fields are cleared afterwards
     * for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (1) : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (2) : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (3) : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, so any other state, read-only media
     * included, counts as unavailable.
     */
    private static boolean isStorageMounted() {
        final String MOUNTED = "mounted";
        String state = Environment.getExternalStorageState();
        boolean stateMounted = MOUNTED.equals(state);
        return stateMounted;
    }

    /**
     * Each failed precondition shows its own toast: storage not mounted, no playlist, invalid
     * index, or a live stream. A ringtone also needs isNotPhone to return true; notification and
     * alarm sounds do not. The work itself goes to SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        boolean writable = isStorageMounted();
        if (writable)
        {
            Playlist pl = this.playlist;
            if (pl != null)
            {
                AudioItem item = pl.isValidIndex(trackIndex) ? pl.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        String format = this.getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (this.isNotPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else
                    {
                        int msg = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int msg = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int msg = R.string.error_no_playlist;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String format = this.getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other; every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case (RingtoneManager.TYPE_RINGTONE) : {
                id = R.string.ringtone;
                break;
            }
            case (RingtoneManager.TYPE_NOTIFICATION) : {
                id = R.string.notification_sound;
                break;
            }
            case (RingtoneManager.TYPE_ALARM) : {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        String result = this.getString(id);
        return result;
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards the instance, while
     * onPrepareDialog runs before every showing. Id 3 is the indeterminate progress shown while
     * info loads; id 2 is the info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the running fetch and clears the pending item
                        // so a late callback shows nothing; removeDialog makes the next fetch
                        // build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(this);
                dialog = dialogBuilder
                .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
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
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts a fetch for
     * pendingTrackItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2: {
                // Each of the five sections below follows one pattern: non-empty text shows
                // heading, divider line and text, while empty or null hides all three. Only the
                // title always shows, with track_has_no_title as fallback.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) 
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams query stream info through Downloader unless the same URL
                    // already failed.
                    if (item.source.isLiveStream()) {
                        boolean isNewFailure = isNewFailure(item.uri);
                        if (isNewFailure) {

                            pendingTrackItem = item;

                            // A null result is ignored; TrackInfo2.empty() marks the URL as failed
                            // so it is not queried again. Results appear only if the request was
                            // not cancelled meanwhile.
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
                                    if (trackInfo == null)
                                        return;
                                    if (trackInfo == TrackInfo2.empty()) {
                                        lastFailedUrl = item.uri;
                                    }
                                    if (pendingTrackItem != null) {
                                        showTrackInfo(item, trackInfo);
                                    }
                                }
                            };
                            Downloader task = new Downloader(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            // A known failure: show what is already available.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // For files the callback clears the fetch, closes progress, uses the item
                        // title when none was read, clears the stream status, resets the scroll
                        // and shows dialog 2, but only while the request is still pending.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                if (pendingTrackItem != null) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                        };
                        // Assets are opened by path, prefixed with the playlist folder when it is
                        // set; other items pass their uri to FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;

                            try {
                                String filePath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd =
                                    getAssets().openFd(filePath);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened the request is dropped and the
                                // progress dialog removed in a posted runnable, which runs after
                                // this prepare call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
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
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Close the progress dialog when there is no pending track.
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
    }

    /**
     * Swatch color set by onToolbarSwatchReady and used as the controls bar background.
     */
    private int toolbarSwatch;

    /**
     * With -1 the primary color comes from the toolbar theme when that attribute resolves, and
     * otherwise stays as it was; any other value is used directly. The secondary color comes from
     * the theme relative to the primary, or equals it. Playback buttons and the title and time
     * texts take the primary tint, the shuffle and repeat indicators the secondary, until
     * updateShuffleIcon or updateRepeatIcon retint them.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
                primaryColor = titleTextColor;
            }
        }
        else
        {
            primaryColor = titleTextColor;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr), primaryColor);
        }

        ImageView prevButton = null;
        ImageView nextButton = null;
        ImageView playButton = null;
        ImageView pauseButton = null;
        TextView nowPlayingText = null;
        TextView currentTimeText = null;
        ImageView repeatIndicator = null;
        ImageView shuffleIndicator = null;
        TextView totalTimeText = null;

        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null)
        {
            nowPlayingText.setTextColor(this.primaryColor);
        }

        currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.primaryColor);
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Empty text shows nothing. One Toast is created on first use and then given new text each
     * time, so quick toggles reuse the same toast.
     */
    private void showToast(String value)
    {
        if (value != null && value.length() > 0)
        {
            if (this.toast == null)
            {
                String text = "";
                int duration = Toast.LENGTH_SHORT;
                this.toast = Toast.makeText(this, text, duration);
            }
            if (this.toast != null)
            {
                this.toast.setText(value);
                this.toast.show();
            }
        }
    }

    /**
     * Called from CacheSyncTask's background thread; false when the cache service is gone or the
     * name is empty, otherwise whether the cache service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (service != null && newPlaylist != null)
        {
            Playlist svcPlaylist = service.getPlaylist();

            // With no service playlist the new one is handed over as is, keeping its own current
            // index and playback state.
            if (svcPlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service holds a different playlist object, it is only
                // replaced if it is the same list as the new one. Otherwise the service keeps its
                // own playlist and this method returns without touching it.
                if (svcPlaylist != newPlaylist) {
                    if (!svcPlaylist.matches(newPlaylist))
                        return;

                    // Keeps the track the service is really on. Example: the service list's cursor
                    // is 2 but the service plays track X; if item 2 is not X, X is looked up in
                    // the new list by item, then by uri. Found at 5, the new list's cursor becomes
                    // 5; with no valid index the cursor is left unchanged.
                    int newPlaylistTrack = svcPlaylist.getCurrentIndex();
                    boolean playingSameAsService = newPlaylistTrack != -1 &&
                        AudioItem.isSameTrack(svcPlaylist.getItem(newPlaylistTrack), service.getCurrentItem());
                    if (!playingSameAsService) {
                        AudioItem svcTrack = service.getCurrentItem();
                        if (svcTrack != null) {
                            newPlaylistTrack = newPlaylist.indexOf(svcTrack);
                            if (newPlaylistTrack == -1)
                                newPlaylistTrack = newPlaylist.indexOfUri(svcTrack.uri);
                        } else {
                            newPlaylistTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPlaylistTrack)) {
                        newPlaylist.setCurrentIndex(newPlaylistTrack);
                    }
                }
                // Playback state is copied whenever the service already had a playlist, even when
                // it was this same object.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.trackIndex = 0;
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist, so playback of another list
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!serviceHoldsThisPlaylist())
                return;

            if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
                intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is absent or not a PlaybackState name.
                AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(stateExtra);
                switch (value)
                {
                    // Preparing already shows the pause button and resets progress, before audio
                    // starts.
                    case Preparing:
                    {
                        if (service != null)
                        {
                            setTrackTitle(service.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    // Stopped blanks the title unless it shows the no-track text; the seek bar is
                    // looked up again because onStop may have nulled it.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes every control, which also restarts the progress loop.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused blinks the elapsed time until the next state change stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlink != null)
                        {
                            titleBlink.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // After any state change the rows redraw and a cache sync matches each track's
                // cache status to the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is held.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // shown, the title is blanked instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next state or text change.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service and ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synced is computed before the playlist field changes: true when the service has
                // no playlist or one matching the old local one.
                boolean synced = service != null
                    && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist plst = Audio305927_PlaylistManager.getCurrentPlaylist();

                if (plst != null)
                {
                    playlist = plst;
                    // Saved modes are put back because the loaded playlist may carry other ones.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToManager();
                    // syncServicePlaylist returns early when the service's list does not match the
                    // new one; if the service held the old local list, synced still hands the new
                    // list over here.
                    if (synced)
                    {
                        service.setPlaylist(playlist);
                        service.trackIndex = 0;
                    }
                    updateControls();
                    if (service != null && serviceHoldsThisPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlink != null) {
                            titleBlink.start();
                        }
                    }
                }
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without the save, since the expansion request
                // already asked the manager to save, followed by hiding the progress.
                boolean synced = service != null
                    && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist plst = Audio305927_PlaylistManager.getCurrentPlaylist();

                if (plst != null)
                {
                    playlist = plst;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (synced)
                    {
                        service.setPlaylist(playlist);
                        service.trackIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.norridor.kumpulanlagureligiramadhan.Audio305927.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Reconciles each track's cache record off the main thread and reports whether any changed, in
     * which case onPostExecute redraws the rows. owner is read throughout, so startCacheSync sets
     * it before starting the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio305927 owner;

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; after cancel(true) in onStop the framework skips this call.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Does nothing until both playlist and cache service exist; the cache service becomes
            // available in cacheConnection.
            Playlist pl = owner.playlist;
            if (pl != null &&
                owner.cacheService != null) {

                // With caching disabled, fileFound is always false below, so complete records
                // become incomplete and DOWNLOADED ones fall back to NONE.
                boolean storeAudioItems = CachePolicy.isCacheEnabled();
                // With auto-download on, QUEUED records of downloadable, non-live items are
                // requested again.
                boolean retry = CachePolicy.isAutoDownloadEnabled();
                if (owner.service != null) {
                    // curAudioItem is the service's current item when it plays this playlist and
                    // AudioItem.empty() otherwise; the live-status step at the end also requires
                    // same, so it runs only for this playlist.
                    boolean same = pl.matches(owner.service.getPlaylist());
                    AudioItem curAudioItem =
                        same ? owner.service.getCurrentItem() : AudioItem.empty();
                    int trackCount = pl.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = pl.getItem(i);
                        if (item == null)
                            continue;

                        String filenameOrCacheId = item.uri;
                        boolean curAudioItemIsCaching =
                                item.isSameTrack(curAudioItem);
                        boolean contains = owner.cacheService.containsItem(filenameOrCacheId);
                        if (contains)
                        {
                            CacheItem cacheItem =
                                owner.cacheService.getCacheItem(filenameOrCacheId);

                            // A complete record whose file is gone is marked incomplete; a
                            // DOWNLOADED but incomplete one becomes complete if its file exists,
                            // or NONE if not.
                            if (cacheItem.complete)
                            {
                                boolean fileFound = storeAudioItems && owner.isCachedFilePresent(cacheItem.fileName);
                                if (!fileFound) {
                                    owner.cacheService.setComplete(filenameOrCacheId, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileFound = storeAudioItems && owner.isCachedFilePresent(cacheItem.fileName);
                                if (fileFound)
                                {
                                    owner.cacheService.setComplete(filenameOrCacheId, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Records still marked PLAYING or STREAMING are set to STOPPED unless
                            // they belong to the track the service is on, which clears marks left
                            // from earlier playback.
                            if (retry && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!same || !curAudioItemIsCaching) {
                                    owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; any other state leaves its record as it is.
                        if (same && curAudioItemIsCaching) {
                            if (owner.service.isPlaying()) {
                                if (owner.service.isStreaming())
                                {
                                    this.owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    this.owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (owner.service.isPaused()) {
                                this.owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked: tracks not in the cache are
                    // skipped, and changed is set when a complete record lost its file or a
                    // DOWNLOADED record was resolved.
                    int trackCount = pl.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = pl.getItem(i);
                        if (item == null)
                            continue;

                        String filenameOrCacheId = item.uri;
                        boolean contains = owner.cacheService.containsItem(filenameOrCacheId);
                        if (!contains)
                            continue;

                        CacheItem cacheItem = owner.cacheService.getCacheItem(filenameOrCacheId);

                        if (cacheItem.complete) {
                            boolean fileFound = storeAudioItems && owner.isCachedFilePresent(cacheItem.fileName);
                            if (fileFound)
                                continue;
                            owner.cacheService.setComplete(filenameOrCacheId, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            boolean fileFound = storeAudioItems && owner.isCachedFilePresent(cacheItem.fileName);
                            if (fileFound)
                            {
                                owner.cacheService.setComplete(filenameOrCacheId, true);
                            }
                            else
                            {
                                owner.cacheService.setStatus(filenameOrCacheId, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }
    }
}
