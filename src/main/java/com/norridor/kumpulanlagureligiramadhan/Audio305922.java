/*
 * Shows a track list with play, pause, seek, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService by sending it intents and reading its state. The list is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, by
 * Audio305922_PlaylistManager, which loads, expands and saves it in the background and answers
 * with local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns playback
 * broadcasts into UI updates, while a bound AudioCacheService keeps download records that
 * CacheSyncTask reconciles with files on storage and with playback. Binding and receiver
 * registration happen in onStart and are undone in onStop, so UI code must cope with a null
 * audioService. A per-track context menu offers track info, sharing, and setting a track as
 * ringtone, notification or alarm sound after write-settings and storage permission checks.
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
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own PlaylistAdapter listener: refreshPlaylistView passes it to the adapter,
 * so row taps arrive in onItemClick and long presses in onCreateContextMenu, and it also handles
 * clicks on the player buttons wired up in onCreate.
 */
public class Audio305922 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     *--------------------------------------------------------------------------------
     *	Intent actions and extras
     *--------------------------------------------------------------------------------
     */
    
    private static final String APP_PREFIX = "com.norridor.kumpulanlagureligiramadhan";
    /**
     * Prefix shared by the playlist manager's actions (.action.SAVE, .action.EXPAND, .action.LOAD)
     * and by the five playlist broadcasts below; the manager must use the same strings or
     * PlaylistManagerReceiver hears nothing.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = APP_PREFIX + ".Audio305922.PlaylistManager";
    private static final String PLAYLIST_FILENAME = "Audio305922_playlist.json";
    /**
     * Both ways of building the list, expandPlaylist and the direct build in onCreate, put this
     * value in PlaylistExpander.key, so both produce playlists under the same key.
     */
    private static final String PLAYLIST_KEY = "Audio305922/playlist_4";
    
    /**
     * Extra naming which track the service should start; playTrack, onClick and the Download +
     * Play intent all put the playlist index here.
     */
    private static final String TRACK_INDEX_KEY = APP_PREFIX + ".extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_KEY = APP_PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = APP_PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = APP_PREFIX + ".extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_FILENAME = APP_PREFIX + ".PlaylistManager.extra.FILENAME";
    private static final String ACTION_CACHE_DOWNLOAD = APP_PREFIX + ".AudioCache.action.DOWNLOAD";
    
    private static final String BROADCAST_STATE_CHANGED = APP_PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = APP_PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = APP_PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = APP_PREFIX + ".broadcast.ERROR";
    
    private static final String ACTION_RINGTONE_SET = APP_PREFIX + ".SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = APP_PREFIX + ".SetRingtoneService.ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";
    
    /**
     * One day, 24 × 60 × 60 × 1000 ms, sent as the maximum age when asking the manager to load the
     * saved playlist; onCreate sends 0 instead while track info is shown or being fetched.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    
    /**
     *--------------------------------------------------------------------------------
     *	Track Info
     *--------------------------------------------------------------------------------
     */
    
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * scroll view, onPrepareDialog posts a scrollTo with it, and every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by fillTrackInfo or by the file metadata callback and
     * saved across recreation; for artist, album, year, stream status and description, a null or
     * empty value hides that row's heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    
    /**
     * Track whose info is being fetched; it is set before the progress dialog is shown, saved as
     * "GettingTrackInfo" so a recreated activity knows a lookup was running, and cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream whose online lookup gave no info; isNewBadHtml compares
     * against it so that address is not fetched again. Being volatile, a write from any thread is
     * seen by later reads; it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog's fields only when it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * playlistExpandable picks the manager path over the direct resource build and decides whether
     * onStop saves and onRestart reloads. initialLoad is true only on a fresh launch that did not
     * come from a notification; the first time list and service are both ready, track 0 may be
     * started and the flag is cleared.
     */
    private boolean playlistExpandable, initialLoad;
    private boolean retainingConfig;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a request to show refresh progress made before the menu existed, so onCreateOptionsMenu can
     * apply it once the item is found.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    
    private static boolean firstRun = true;
    
    private AudioService audioService;
    private int toolbarColor;
	private String currentTitle;
    
    private Playlist playlist;
    private CacheController cacheSession;
    /**
     * At most one sync task runs at a time; startCacheSync checks its status and onStop cancels
     * it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starts a cache sync. task for the playlist, unless one is running.
     */
    private void startCacheSync() {
        // A finished AsyncTask cannot be executed again, so each sync needs a new instance; while
        // one is pending or running the request is simply dropped.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.sourceList = playlist;
            if (playlist != null) {
                // The items are copied into the task's own list here on the main thread, so the
                // background loop walks this snapshot instead of the live playlist, which may be
                // replaced or reordered meanwhile.
                for (int i = 0; i < playlist.size(); i++) {
                    cacheTask.items.add(playlist.getItem(i));
                }
            }
            cacheTask.execute();
        }
    }
    
    /**
     * Static helper shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    
    private LocalBroadcastManager localBroadcast;
    
	private SeekBar seekBar;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null and is
	 * unregistered and nulled in onStop, so every start and stop pair registers each receiver
	 * once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

    
    /**
     *--------------------------------------------------------------------------------
     *	Service and Preferences
     *--------------------------------------------------------------------------------
     */
	
    int themeId = -1;
    /**
     * Remember which sound type and track asked for a permission while a system dialog or the
     * settings screen is open; -1 means nothing pending, and every outcome, granted, denied or
     * cancelled, resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick taps on shuffle or repeat replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	
	//Theme
	private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;
	
	//Booleans
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives; it stops onStart from
	 * binding twice and makes onStop unbind even when onServiceConnected never ran.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries added in onCreateContextMenu and the matching
	 * cases in onContextItemSelected.
	 */
	private boolean ringtoneEnabled=true;
	private boolean notificationEnabled=true;
	private boolean alarmEnabled=true;
	private boolean shareEnabled=true;
	private boolean shareMenuEnabled=true;
	
	//Other
	private boolean blinkVisible = false;
	
	//Handler
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track to start on launch, taken from the "AutoPlayTrack" extra only on a fresh creation; -1
	 * means none. Whichever of onServiceConnected and refreshPlaylistView first sees both list and
	 * service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
    
    
    /**
     * Runs when the AudioService binding completes: stores the service, refreshes the player,
     * restarts blinking if paused, reconciles the service's list with the activity's list and
     * performs any pending auto-start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result can still be null,
            // which is why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            //Updated UI
            updatePlayerUi();
            
            //Start blinking
            if (audioService != null &&
            		isPlayingCurrentList() &&
            		audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
            		blinkTimer.start();
            	}
            }
            
            //Sync with service
            if (playlist != null && audioService != null) {
            	
            	// If the service has no list it gets the activity's list; if its list matches, the
            	// activity adopts the service's instance so both share one object and the adapter
            	// is pointed at it. A different, non-matching list on the service is left alone.
            	Playlist servicePlaylist = audioService.getPlaylist();
        		
        		if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			audioService.setPlaylist(playlist);
        			audioService.trackIndex = 0;
        			audioService.setAutoPlay(false);
    			}
            	else if (playlist.matches(servicePlaylist)) {
            		playlist = servicePlaylist;
            		audioService.trackIndex = 0;
            		audioService.setAutoPlay(false);
            		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            		if (adapter != null) {
            			adapter.setPlaylist(servicePlaylist);
            		}
            	}
            	
            	//Auto-start
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		initialLoad = false;
            	}
            	else if (initialLoad) {
            		if (!audioService.isPlaying()) playTrack(0);
            		initialLoad = false;
            	}
            }
            
            // Icons are redrawn from the stored modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    
    /**
     * Runs when the cache service binding completes: selects the cache data file, merges records
     * from the older per-screen file, then starts a sync. The sync has to wait for this, because
     * CacheSyncTask changes nothing while audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            //Select the audio file
            audioCacheService.selectFile("audio_cache.dat");
            
            //Merge and migrate any pre-cleanup files
            audioCacheService.startMergeAndDelete("Audio305922_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The connection is gone, so the cache session is dropped along with the bound flag.
            cacheSession = null;
        }
    };
    
    
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
    	return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Each tick sets the elapsed-time text to the current blinkVisible state and then flips it, so
	 * the text alternates between shown and hidden; stopBlinking stops the timer and forces it
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second: moves the seek bar and elapsed text to the current
	 * position, showing "0:00" when the position is -1 (unknown). It reposts itself only while the
	 * service is playing, so polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTime(text);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI if the item is shareable. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable item with URI "x.mp3"
     * gives "Song (A, 1999) x.mp3". Without a title, only the URI is used. A non-empty result goes
     * through R.string.listening_to.
     */
    private String formatTrackLabel(final AudioItem item) {
    	String label = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
	    		//Audio title, artist, album and year
	    		final String artist = item.artist;
	    		final String album = item.album;
	    		final String year = item.year;
	    		
	    		final boolean hasArtist = artist != null && artist.length() > 0;
	    		final boolean hasAlbum = album != null && album.length() > 0;
	    		final boolean hasYear = year != null && year.length() > 0;
	    		
	    		if (hasArtist || hasAlbum || hasYear) {
	    			title += " (";
	    			if (hasArtist) {
	    				title += artist;
	    				if (hasAlbum) {
	    					title += ", " + album;
	    				}
	    				if (hasYear) {
	    					title += ", " + year;
	    				}
	    			}
	    			else if (hasAlbum) {
	    				title += album;
	    				if (hasYear) {
	    					title += ", " + year;
	    				}
	    			}
	    			else if (hasYear) {
	    				title += year;
	    			}
	    			title += ")";
	    		}
	    		
	    		//Audio source
	    		label = item.isShareable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
    		}
    		else if (item.uri != null && item.uri.length() > 0) {
    			label = item.uri;
    		}
    	}
    	
    	// An empty label yields "" instead of a formatted resource, which lets callers detect it
    	// and substitute the default title.
    	return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305922_activity_title);
	}
    	
    
    /**
     * Menu presentation
     */
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// Builds the options menu: the share item becomes an always-visible action with its icon,
    	// or is removed when sharing is off, and the refresh item is kept or removed according to
    	// needRefreshAction.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	//Share menu item
    	if (shareMenuEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null) {
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
    	
    	//Refresh action
    	if (needRefreshAction) {
    		// The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
    		// it later; a refresh requested before the menu existed is applied now.
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			showRefreshAction();
    		}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /*
     * User-set Preferences
     */
    
    private SharedPreferences getPrefs() {
    	// Shuffle and repeat modes live in app-wide preferences named after the package, separate
    	// from getPreferences(0), which holds the list scroll position.
    	return getSharedPreferences(APP_PREFIX + ".AudioActivity", 0);
    }
    
    //Playlist mode
    
    private Playlist.ShuffleMode loadShufflePref() {
    	SharedPreferences prefs = getPrefs();
		// The default is the SEQUENTIAL name. Enum.valueOf throws IllegalArgumentException for a
		// stored string that is not a constant name, and null is returned only when the
		// preferences object itself is null.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
    
    /**
     * Resolution order: stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. The fallbacks run only when loadShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = loadShufflePref();
    	if (mode == null) {
	    	if (playlist != null) {
		    	mode = playlist.shuffleMode; //Init from playlist.
	    	}
	        else if (audioService != null) {
	        	mode = audioService.getShuffleMode();
	        }
			else {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
    	}
    	return mode;
    }
    
    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the icon,
     * stores the mode and shows optional feedback. Lists are only reordered when switching to
     * SHUFFLE; going back to SEQUENTIAL just changes the field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String displayText) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	//Service
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when hasSameTracks does not match it to the
			// activity list; onServiceConnected and playTrack can make both fields hold one
			// object, which was already shuffled just above.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ||
							!servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		//Save
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			// commit writes synchronously, so the mode is stored before the toast and is what
    			// getShuffleMode reads next.
    			editor.commit();
    		}
    	}
    	
    	//Feedback
    	if (displayText != null && displayText.length() > 0) showToast(displayText);
	}
    
    /**
     * SHUFFLE keeps the current drawable and colours it with the accent; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the plainer tint colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (button != null) {
    		int color;
    		switch (mode) {

			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
    		}
    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    //Repeat mode
    
    private Playlist.RepeatMode loadRepeatPref() {
    	SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
    
    /**
     * Same resolution order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = loadRepeatPref();
    	if (mode == null) {
	    	if (playlist != null) {
		    	mode = playlist.repeatMode; //Init from playlist.
	    	}
	        else if (audioService != null) {
	        	mode = audioService.getRepeatMode();
	        }
			else {
	        	mode = Playlist.RepeatMode.OFF;
	        }
    	}
    	return mode;
    }
    
    /**
     * Unlike shuffle, repeat does not reorder anything; the service is told through setRepeatMode
     * and the activity's list gets the field, then the mode is drawn, stored and announced.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String displayText) {
    	//Other playlist modes
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	
    	updateRepeatIcon(mode);
		
		//Save
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	
    	//Feedback
    	if (displayText != null && displayText.length() > 0) showToast(displayText);
	}
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. Both repeating modes end up in the accent colour and OFF in the tint, applied by
     * the filter after the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    	ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    	if (icon != null) {
    		int color;
    		switch (mode) {
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
    		}
    		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
    	final int index = item.getItemId();
    	if (index == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	boolean logEvent = false;
    	Intent intent;
    	
        switch(item.getGroupId()) {
        
        // Stores the chosen item and opens the progress dialog; onPrepareDialog for that dialog
        // then starts the lookup.
        case 6: //Track Info
        	if (playlist != null) {
	        	final AudioItem trackItem = playlist.getItem(index);
	        	if (trackItem != null) {
		        	trackInfoItem = trackItem;
		        	showDialog(3);
	        	}
        	}
        	break;
        	
        case 1: //Ringtone
            if (ringtoneEnabled) {
	            // From Android 6.0 the app must be allowed to modify system settings before a
	            // sound can be set; without that, requestWriteSettings sends the user to the
	            // settings page and onActivityResult resumes with requestSoundPermission. The same
	            // two-step path is used for notification and alarm sounds below.
	            if (canWriteSettings()) {
	            	requestSoundPermission(SET_RINGTONE_TYPE, index);
          		}
            	else {
            		requestWriteSettings(SET_RINGTONE_TYPE, index);
	    		}
            }
            break;
            
        case 2: //Notification sound
            if (notificationEnabled) {
	            if (canWriteSettings()) {
	            	requestSoundPermission(SET_NOTIFICATION_TYPE, index);
	        	}
	            else {
	            	requestWriteSettings(SET_NOTIFICATION_TYPE, index);
	    		}
            }
            break;
            
        case 3: //Alarm sound
            if (alarmEnabled) {
	            if (canWriteSettings()) {
	            	requestSoundPermission(SET_ALARM_TYPE, index);
	    		}
	            else {
	            	requestWriteSettings(SET_ALARM_TYPE, index);
	    		}
            }
            break;
            
        // Shares the formatted track label as plain text, falling back to the default title when
        // the label is empty; a missing playlist or item only shows an error toast.
        case 4: //Share
        	if (shareEnabled) {
        		intent = null;
	        	if (playlist != null) {
	        		final AudioItem trackItem = playlist.getItem(index);
		        	if (trackItem != null) {
			            final String originalTitle = formatTrackLabel(trackItem);
			        	
			            final String title;
			        	if (originalTitle.length() == 0) {
			        		title = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeId));
			        	}
			        	else {
			        		title = originalTitle;
			        	}
			        	
			            intent = new Intent(Intent.ACTION_SEND);
			            intent.setType("text/plain");
			            intent.putExtra(Intent.EXTRA_TEXT, title);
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
        
        // Only non-live, downloadable tracks qualify. A play intent for this track, with playlist
        // id, manager prefix, title and a PendingIntent that reloads the saved playlist, is
        // wrapped in a PendingIntent and given to the cache service, either directly or through a
        // DOWNLOAD intent with autoplay set.
        case 11: //Download + Play
        	if (playlist != null) {
        		final AudioItem trackItem = playlist.getItem(index);
            	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
            		// IdGenerator.next gives each PendingIntent its own request code, so this one
            		// and the reload one below are not matched to an existing PendingIntent with
            		// the same request code and equal intent.
            		final int pendingIntentId = IdGenerator.next();
            		final Playlist currentPlaylist = playlist;
        			final String trackTitle = trackItem.title;
        			Intent playIntent = new Intent(APP_PREFIX + ".audio.action.PLAY",
													        null,
													        this,
													        AudioService.class);
                	playIntent.putExtra(TRACK_INDEX_KEY, index);
                	playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                	if (currentPlaylist != null) {
                		playIntent.putExtra(APP_PREFIX + ".extra.PLAYLIST_ID", currentPlaylist.id);
                	}
                	playIntent.putExtra(APP_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX", Audio305922_PlaylistManager.getActionPrefix());
                	
                	if (trackTitle != null && !trackTitle.isEmpty()) {
                		playIntent.putExtra(APP_PREFIX + ".extra.TITLE", trackTitle);
                	}
                	
                	//PendingIntent to reload playlist when needed
    	    		Intent loadIntent = Audio305922_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                	playIntent.putExtra(APP_PREFIX + ".extra.PLAYLIST_LOAD_INTENT",
                			PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
    	    		
            		PendingIntent contentIntent = PendingIntent.getService(this,
																	            	pendingIntentId,
																	            	playIntent, 0);
                    if (contentIntent != null) {
                    	if (audioCacheService != null) {
                    		//Cache already enabled
                    		audioCacheService.enqueueDownload(trackItem.uri, false, true, contentIntent);
                    	}
                    	else {
                    		//Try to start cache service
                    		Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD,
													                null,
													                getApplicationContext(),
													                AudioCacheService.class);
					        cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
					        cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
					        cacheIntent.putExtra(APP_PREFIX + ".extra.AUTOPLAY_INTENT", contentIntent);
					        startService(cacheIntent);
                    	}
                    	logEvent = true;
                    }
                    else {
                    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
            	}
        	}
        	break;
        
        // Same eligibility as Download + Play, but no playback request is attached and autoplay is
        // false.
        case 12: //Download
        	if (playlist != null) {
        		final AudioItem trackItem = playlist.getItem(index);
            	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
            		if (audioCacheService != null) {
            			//Cache already enabled
            			audioCacheService.download(trackItem.uri);
            		}
            		else {
            			//Start cache service
	                    final Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD,
										                            null,
										                            getApplicationContext(),
										                            AudioCacheService.class);
	                    cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
	                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
	                    startService(cacheIntent);
            		}
            	}
        	}
        	break;
        	
        case 13: //Cancel download
        	// Cancelling needs a bound cache service; without one nothing happens.
        	if (playlist != null && audioCacheService != null) {
        		final AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
			    	audioCacheService.cancelDownload(trackItem.uri);
        		}
        	}
        	break;
        
        // Removes the cached copy through the bound cache service or, if not bound, through a
        // DELETE action that starts it.
        case 19: //Delete
        	if (playlist != null) {
        		final AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
	            	if (audioCacheService != null) {
	            		//Cache already enabled
	            		audioCacheService.deleteCachedFile(trackItem.uri);
	            	}
	            	else {
	            		//Start cache service
		                final Intent cacheIntent = new Intent(APP_PREFIX + ".AudioCache.action.DELETE",
											                            null,
											                            getApplicationContext(),
											                            AudioCacheService.class);
		                cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
		                startService(cacheIntent);
	            	}
        		}
        	}
        	break;
        
        case 17: //Stop
        	// Acts only when the row is the current track of the list the service is playing; any
        	// other row does nothing.
        	if (!(audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))) break;
        	audioService.trackIndex = 0;
    		audioService.setAutoPlay(false);
        	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	startService(intent);
        	break;
        	
        // Both groups start the row's track through playTrack.
        case 14: //Play
        case 15:
        	playTrack(index);
            logEvent = true;
        	break;
        
        case 16: //Pause
        	if (!(audioService != null &&
					playlist != null &&
        			playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))) break;
        	audioService.trackIndex = 0;
    		audioService.setAutoPlay(false);
        	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        	startService(intent);
        	break;
        
        // For the service's current track the position is rewound with seekTo(0) and the cache
        // size reset; for any other row only the cache size is reset, which needs the cache
        // service. The adapter is refreshed only when something changed.
        case 18: //Reset playback position
        	if (audioService != null && playlist != null) {
        		boolean changed = false;
        		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.trackIndex = 0;
        			audioService.setAutoPlay(false);
        			audioService.seekTo(0);
        			if (audioCacheService != null) {
        				audioCacheService.setSize(playlist.getUri(index), 0);
        			}
        			changed = true;
        		}
        		else if (audioCacheService != null) {
        			audioCacheService.setSize(playlist.getUri(index), 0);
        			changed = true;
        		}
	        	
	        	if (changed) {
	        		RecyclerView.Adapter adapter = playlistView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	}
        	}
            break;
        
        default:
            return super.onContextItemSelected(item);
        }
        if (logEvent) {
        	getEventPrefix();
        	getActivityTitleForAnalytics();
        }
        return true;
    }
    
    /**
     * The play button is hidden and the pause button shown only when asPlaying is true and the
     * service is on this list; otherwise the reverse. Views are looked up on first use.
     */
    private void updatePlayButtons(final boolean asPlaying) {
		final boolean playing = asPlaying && isPlayingCurrentList();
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
    
    //A color of -1 means the toolbar theme decides
    private void applyToolbarColors(final int color) {
		if (color == -1) {
			//Toolbar theme
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
			}
		}
		else {
			accentColor = color;
		}
		
		//Tint color
		tintColor = accentColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resId), accentColor);
		}
		
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		//Title
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		ImageView button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
    }
    
    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(final String str) {
    	if (str != null && str.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(str);
	    		toast.show();
	    	}
    	}
    }
    
    /**
     * Looks the seek bar up again on every call because onStop clears it. With no service or a
     * different list playing it resets all controls to "0:00" and "no track", stops blinking and
     * redraws rows. Otherwise it enables seeking and copies duration, position and title from the
     * service.
     */
    private void updatePlayerUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
    		if (audioService == null || !isPlayingCurrentList()) {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			
    			updatePlayButtons(false);
    			
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			
    			stopBlinking();
    			
    			final RecyclerView.Adapter a = playlistView.getAdapter();
    			if (a != null) {
        			a.notifyDataSetChanged();
    			}
    			return;
			}
    		
        	seekBar.setEnabled(true);
        	
        	if (audioService.hasTrack()) {
	        	//Set up seekBar
	        	seekBar.setMax(audioService.getDuration());
	        	// The service title replaces the shown one only when none is shown yet or it is
	        	// the "no track" text, so a now-playing text set by a broadcast is kept.
	        	if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
	        		setTrackTitle(audioService.getTrackTitle());
	        	}
	    		final int pos = audioService.getPosition();
	    		
	    		String text;
	    		if (pos != -1) {
	    			seekBar.setProgress(pos);
	    			text = TimeFormatter.format(pos);
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    			text = "0:00";
	    		}
	    		setCurrentTime(text);
	    		
	    		int dur = audioService.getDuration();
	    		text = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
	    		setTotalTime(text);
	    		
	    		// Starts the once-a-second poller only while playing; a paused track keeps a
	    		// static position.
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000L);
	    		}
        	}
        	else {
        		seekBar.setProgress(0);
        	}
			
        	// Touch seeks go to the service only if it is still on this list when the user drags,
        	// since that can change after the listener is set; the elapsed text follows the thumb
        	// either way.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        		@Override
        		public final void onProgressChanged(final SeekBar bar, final int seekPosition, final boolean fromUser) {
    				if (fromUser && audioService != null) {
    					if (isPlayingCurrentList()){
    						audioService.seekTo(seekPosition);
    					}
    					setCurrentTime(TimeFormatter.format(seekPosition));
    				}
        		}

        		@Override
        		public final void onStartTrackingTouch(final SeekBar bar) {
                }

        		@Override
                public final void onStopTrackingTouch(final SeekBar bar) {
                }
            });
        	
        	updatePlayButtons(audioService.isPlaying());
        }
    }
    
	/**
	 * currentTitle is recorded even when the view is missing, so onSaveInstanceState can save it
	 * as "StatusText"; trackTitleView is cleared in playTrack and onStop, which forces a fresh
	 * lookup here.
	 */
	private void setTrackTitle(String text) {
		currentTitle = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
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
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
    
    /**
     * Putting the time view back to visible ensures a blink stopped while hidden does not leave
     * the elapsed time invisible.
     */
    private void stopBlinking() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Receivers
     *--------------------------------------------------------------------------------
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingCurrentList()) return;
			
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				
				final String stateString = intent.getStringExtra(APP_PREFIX + ".extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_KEY, 0);
				
				// Enum.valueOf throws NullPointerException on a missing state extra and
				// IllegalArgumentException on an unknown name.
				switch(AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the new title and the pause button, stops blinking and rewinds
				// position to 0:00 before the track is ready.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getTrackTitle());
		            updatePlayButtons(true);
					stopBlinking();
					
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
				    	
				    break;
				
				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					stopBlinking();
		            break;
		            
				case Paused:
					updatePlayButtons(false);
		            if (blinkTimer != null) {
		            	blinkTimer.start();
		            }
		            break;
		            
				// Stopped rewinds the bar and clears the title, unless it already shows "no
				// track".
				case Stopped:
					resetProgress();
		            
		            updatePlayButtons(false);
		            stopBlinking();
		            
		            if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
		            	setTrackTitle("");
		            }
		            
		            break;
		            
				default:
					break;
				}
				
				//Update list
	    		final RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) {
	    			a.notifyDataSetChanged();
				}
				startCacheSync();
				return;
			}
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
            	if (seekBar != null) {
	            	final int pos = intent.getIntExtra(APP_PREFIX + ".extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(pos);
            		setCurrentTime(TimeFormatter.format(pos));
            	}
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            	String text = intent.getStringExtra(APP_PREFIX + ".extra.NOW_PLAYING_TEXT");
            	if (text == null || text.length() == 0) {
            		text = getString(R.string.no_track);
            	}
            	else {
            		if (audioService != null && 
            				audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            				currentTitle != null &&
            				!currentTitle.equals(getString(R.string.no_track))) {
                		text = "";
            		}
            	}
            	setTrackTitle(text);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
            	String errorMessage = intent.getStringExtra(APP_PREFIX + ".extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
            	}
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
    }
    
    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's static
     * playlist, keep the activity's repeat and shuffle modes, sync the current position from the
     * service and redraw. NOT_LOADED starts an expansion, and EXPANDED or an ERROR_EXPANDING
     * status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the list is replaced, so it compares the service's list with the
				// old activity list: true when the service has none or holds a matching one, in
				// which case the new instance is handed to the service.
				boolean appendTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        		
        		Playlist.RepeatMode repeatMode = Audio305922.this.getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = Audio305922.this.getShuffleMode();
        		
        		Playlist loaded = Audio305922_PlaylistManager.getLoadedPlaylist();
    			if (loaded != null) {
    				
            		playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
            		
            		//Update playlist position if valid
            		applyPlaylistPosition(playlist);
            		
            		refreshPlaylistView();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
            		
        			//Update the current playlist for saving
        			savePlaylist();
        			
            		if (appendTrack) {
            			audioService.setPlaylist(playlist);
            			audioService.trackIndex = 0;
            		}
            		
            		//Update service controls
            		updatePlayerUi();
            		
            		//Start blinking
            		if (audioService != null &&
        				isPlayingCurrentList() &&
        				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            				if (blinkTimer != null) {
            			    	blinkTimer.start();
        				}
				   }
	        	}
			}
			
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A saved playlist that could not be used makes the list be rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean appendTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        		
        		Playlist.RepeatMode repeatMode = Audio305922.this.getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = Audio305922.this.getShuffleMode();
        		
        		Playlist expanded = Audio305922_PlaylistManager.getLoadedPlaylist();
    			if (expanded != null) {
    				
            		playlist = expanded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
                	applyPlaylistPosition(playlist);
            		
            		refreshPlaylistView();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
            		
            		if (appendTrack) {
            			audioService.setPlaylist(playlist);
            			audioService.trackIndex = 0;
            		}
        		}
        		hideRefreshAction();
			}
			else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String error = intent.getStringExtra(APP_PREFIX + ".PlaylistManager.extra.STATUS");
				
				if (error != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Service and UI helpers
     *--------------------------------------------------------------------------------
     */
    
    private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
    	AudioItem item = (a != null) ? a.getItem(index) : null;
    	
    	if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
	    	audioService.trackIndex = 0;
	    	audioService.setAutoPlay(false);
	    	
	    	Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(TRACK_INDEX_KEY, index);
			startService(startIntent);
			trackTitleView = null;
			
			// When not yet bound, the same intent is used to bind; onServiceConnected then updates
			// the UI, so the update is skipped here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			//Fully bound, update UI
			updatePlayerUi();
    	}
    }
    
    //Syncs the given playlist with the one the service is playing
    private void applyPlaylistPosition(final Playlist playlist) {
    	if (audioService != null && playlist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.ensureInitialized();
    			if (servicePlaylist != playlist) {
    				if (!servicePlaylist.matches(playlist)) {
    					return;
    				}
    				// The service list's own index is trusted only if it still points at the item
    				// the service is playing; otherwise the item is searched by identity, then by
    				// URI, and -1 (nothing found) leaves the index unchanged.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem current = audioService.getCurrentItem();
    					if (current != null) {
    						index = playlist.indexOf(current);
    						if (index == -1) {
    							index = playlist.indexOfUri(current.uri);
    						}
    					}
    					else {
    						index = -1;
    					}
    				}
    				if (playlist.isValidIndex(index)) {
    					playlist.setCurrentIndex(index);
    				}
    			}
    			playlist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(playlist);
    		audioService.trackIndex = 0;
    	}
    }
    
    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
    	return audioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Ringtone helpers
     *--------------------------------------------------------------------------------
     */
    
    private boolean hasPhoneRadio() {
    	// A missing TelephonyManager counts as having a radio, so the ringtone option is not
    	// hidden in that case.
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Only the three RingtoneManager types are passed here; any other value throws.
     */
    private String getSoundTypeName(final int type) {
    	switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type, and reports
     * back with the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(final int index, final int type) {
    	if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(APP_PREFIX + ".SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(APP_PREFIX + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra(APP_PREFIX + ".SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * The SET type is passed as the permission request code, so these codes must keep the same
     * values as SET_RINGTONE_TYPE, SET_NOTIFICATION_TYPE and SET_ALARM_TYPE for
     * onRequestPermissionsResult to match them.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
	
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
	
    private static final int SET_RINGTONE_TYPE = 1;
    private static final int SET_NOTIFICATION_TYPE = 2;
    private static final int SET_ALARM_TYPE = 3;
	
    /**
     * Before Android 6.0 the settings permission is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
    			.setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Without storage permission it either shows the rationale dialog, whose OK requests the
     * permission, or requests it directly, with the type as request code; the answer arrives in
     * onRequestPermissionsResult. With permission already held it maps the SET type to the
     * RingtoneManager type and sets the sound now.
     */
    private void requestSoundPermission(final int type, final int index) {
    	pendingPermissionType = type;
    	pendingPermissionTrack = index;
    	
    	if (ContextCompat.checkSelfPermission(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Show message explaining why external storage permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
	                    switch (which) {
	                    case DialogInterface.BUTTON_POSITIVE:
	                    	ActivityCompat.requestPermissions(Audio305922.this,
	                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
	                        break;
	                    case DialogInterface.BUTTON_NEGATIVE:
	                        pendingPermissionType = -1;
	                        pendingPermissionTrack = -1;
	                        break;
	                    default:
	                        pendingPermissionType = -1;
	                        pendingPermissionTrack = -1;
	                        break;
	                    }
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
				    public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
				        pendingPermissionTrack = -1;
				    }
				});
				return;
	    	}
    		ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
    		return;
	    }
    	
    	//Already have permission
		switch (type) {
		case SET_RINGTONE_TYPE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_NOTIFICATION_TYPE:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_ALARM_TYPE:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * On a granted result the sound is set for the pending track; any result, including a denial
	 * or an unrelated code, clears the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
												final String[] permissions,
												final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
		    }
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
		    }
			break;
		case REQUEST_ALARM_PERMISSION:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
		    }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
        pendingPermissionTrack = -1;
	}
	
	/**
	 * Stores the pending request, then, on OK, opens the system page where the user can let this
	 * package modify system settings; the outcome is checked in onActivityResult.
	 */
	private void requestWriteSettings(final int type, final int index) {
    	pendingPermissionType = type;
    	pendingPermissionTrack = index;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            		settingsIntent.setData(Uri.parse("package:" + getPackageName()));
            		startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                	}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
		    public final void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
		        pendingPermissionTrack = -1;
		    }
		});
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// resultCode is not consulted; the permission is rechecked directly, and if now granted
    	// the pending request continues with the storage permission step.
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
            	if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            		requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
            	}
            }
    		else {
    			pendingPermissionType = -1;
    	        pendingPermissionTrack = -1;
            }
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Save playlist
     *--------------------------------------------------------------------------------
     */
    
    private void savePlaylist() {
    	Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this, Audio305922_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio305922_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Expand/Load playlist
     *--------------------------------------------------------------------------------
     */
    
    private void expandPlaylist() {
    	Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), Audio305922_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio305922_PlaylistManager.setLoadedPlaylist(builder.build());
		
		intent.putExtra(APP_PREFIX + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio305922_track_files);
        intent.putExtra(APP_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305922_track_titles);
        intent.putExtra(APP_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305922_track_descriptions);
        intent.putExtra(APP_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305922_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(APP_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
    	startService(intent);
    	showRefreshAction();
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
		Intent loadIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this, Audio305922_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		loadIntent.putExtra(APP_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Update Audio RecyclerView
     *--------------------------------------------------------------------------------
     */
    
    private void refreshPlaylistView() {
    	if (playlistView == null) {
    		return;
    	}
    	
    	if (playlistView.getAdapter() == null) {
    		playlistView.setAdapter(new PlaylistAdapter(Audio305922.this,
								        Audio305922.this,
								        Audio305922.this,
								        Audio305922.this.playlist, R.layout.audio_list_row_audio305922)
			);
    	}
    	else {
	        PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
	        if (a != null) {
	            a.setPlaylist(Audio305922.this.playlist);
	        }
    	}
    	
    	//restore position on screen
    	restoreListPosition();
    	
    	if ((playlist != null) && (audioService != null)) {
	    	if (autoPlayTrack >= 0) {
	    		boolean sameList = playlist.matches(audioService.getPlaylist());
	    		// Auto-start runs when the service is stopped, or when it is paused on a different
	    		// list, so a paused session of this same list is left alone. The request is
	    		// consumed either way.
	    		if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
	    			playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    		initialLoad = false;
	    	}
	    	else if (initialLoad) {
	    		boolean sameList = playlist.matches(audioService.getPlaylist());
	    		if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
	    			playTrack(0);
	    		}
	    		initialLoad = false;
	    	}
    	}
    }
    
    /**
     * Scrolls back to the row saved by saveListPosition in this activity's own preferences; with
     * nothing saved it goes to row 0.
     */
    private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * list's playback state and current index when a list exists.
     */
    private void saveListPosition() {
    	//Save the scroll position and player state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     *--------------------------------------------------------------------------------
     *	Progress indicators
     *--------------------------------------------------------------------------------
     */
    
    private boolean isPlayingCurrentList() {
    	return (audioService != null &&
    			playlist != null && 
    				playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Track Info
     *--------------------------------------------------------------------------------
     */
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch(id) {
        	case 2:
	            LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            
	            dialog = new AlertDialog.Builder(this).
	            	setTitle(R.string.track_info_dialog_title).
	            	setView(trackInfoView).
	            	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            		@Override
	            		public final void onClick(final DialogInterface dialog, final int whichButton) {
	            			showingTrackInfo = false;
	            		}
	            	}).
	            	setOnCancelListener(new DialogInterface.OnCancelListener() {
	            		@Override
	            		public final void onCancel(final DialogInterface dialog) {
	                    	showingTrackInfo = false;
	            		}
	            	}).
	            	create();
        	break;
        	
        	case 3 : //Track info lookup in progress dialog
    			final ProgressDialog progressDialog;
    	        dialog = progressDialog = new ProgressDialog(this);
    	        progressDialog.setMessage(getString(R.string.getting_track_info));
    	    	progressDialog.setIndeterminate(true);
    	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	        	@Override
    	            public final void onCancel(final DialogInterface dialog) {
    	            	if (trackInfoTask != null) {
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
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
	    	if (showingTrackInfo && trackInfoView != null) {
	    		String value;
	    		View heading, line;
	    		TextView textView;
	    		
	    		//Set dialog fields
	    		
	    		//Title
	    		value = (trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if(textView!=null)
				{
				textView.setText(value);
				}
				
				//Artist
				heading	= trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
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
				
				//Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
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
				
				//Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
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
				
				//Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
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
				
				//Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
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
		                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		                if (scroll != null) {
			                // Posting the scroll lets it run after the new text is laid out,
			                // otherwise the offset would be applied to the old content height.
			                scroll.post(new Runnable() { @Override public final void run() { scroll.scrollTo(0, trackInfoScrollY); } });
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
	    	}
    	}
    	else if (id == 3) {
        	final AudioItem currentTrackInfoItem = trackInfoItem;
        	if (currentTrackInfoItem != null) {
	        	// Live streams are looked up online unless the last lookup for this address failed
	        	if (currentTrackInfoItem.source.isLiveStream()) {
	        		if (isNewBadHtml(currentTrackInfoItem.uri)) {
		        		trackInfoItem = currentTrackInfoItem;
		        		final Downloader downloader = new Downloader(new TrackInfoTask.Listener() {
		        			@Override
		        			public void onTrackInfoLoaded(final TrackInfo2 info) {
		        				// A null result or the shared empty instance, compared by
		        				// identity, marks this address as failed; the info dialog is shown
		        				// either way.
		        				if (info == null || info == TrackInfo2.empty()) {
		        					lastBadHtml = currentTrackInfoItem.uri;
		        				}
		        				showTrackInfo(currentTrackInfoItem, info);
		        			}
		        		});
		        		trackInfoTask = downloader;
		        		downloader.execute(new String[]{currentTrackInfoItem.uri});
		        		return;
	        		}
	        		// A stream whose last lookup failed shows only its title and description,
	        		// without a network request.
	        		showTrackInfo(currentTrackInfoItem, TrackInfo2.empty());
	        		return;
	        	}
	        	
	        	// Otherwise read the metadata of the file itself
	        	trackInfoItem = currentTrackInfoItem;
	        	// Used for non-stream tracks: closes the progress dialog, keeps the file's title
	        	// or falls back to the item title, stores album, artist and year, blanks the
	        	// stream status and opens the info dialog at the top.
	        	final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
	        		@Override
	        		public void onTrackInfoLoaded(String title, String album, String artist, String year) {
	        			trackInfoTask = null;
	        			trackInfoItem = null;
	        			removeDialog(3);
	        			trackInfoTitle = title != null && title.length() > 0 ? title : currentTrackInfoItem.title;
	        			trackInfoAlbum = album;
	        			trackInfoArtist = artist;
	        			trackInfoYear = year;
	        			trackInfoShoutcast = "";
	        			trackInfoDescription = currentTrackInfoItem.description;
	        			trackInfoScrollY = 0;
	        			showingTrackInfo = true;
	        			showDialog(2);
	        		}
	        	};
	        	if (currentTrackInfoItem.isAsset()) {
	        		final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
	        		trackInfoTask = assetTask;
	            	try {
	        			String file = currentTrackInfoItem.uri;
	        			String folder = playlist.folder;
	        			// Assets are opened relative to the playlist folder: folder "audio" and
	        			// file "a.mp3" give "audio/a.mp3"; a null or empty folder uses the file
	        			// name alone.
	        			String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
	            		assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
	            		return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
    	            		handler.post(new Runnable() {
    	            			@Override
    							public final void run() {
    	            				showTrackInfo(currentTrackInfoItem, TrackInfo2.empty());
    							}
    				    	 });
    	            	}
                        return;
					}
	        	}
	        	// Any other track has its metadata read from its address by FileTrackInfoTask.
	        	final FileTrackInfoTask urlTask = new FileTrackInfoTask(listener);
	        	trackInfoTask = urlTask;
	        	urlTask.execute(new String[]{currentTrackInfoItem.uri});
	        	return;
        	}
        	// With no item to look up, for example after a cancel, the progress dialog is simply
        	// removed.
        	if (handler != null) {
        		handler.post(new Runnable() {
        			@Override
        			public final void run() {
        				removeDialog(3);
        			}
        		});
        	}
        }
    }
    
    /**
     * Clears the lookup state at once, then does the dialog work through the handler, which was
     * created with the activity and so runs its messages on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public final void run() {
    				removeDialog(3);
    				fillTrackInfo(item, info);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(2);
    				isNewBadHtml(item.uri);
    			}
    		});
    	}
    }
    
    /**
     * With stream info, the title gets the stream description after a blank line ("Radio" and "Top
     * hits" give "Radio", empty line, "Top hits") and the status block lists online state (status
     * other than 0), current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are blanked so the dialog hides those rows.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
    	String shoutcast;
    	if (info != null && info != TrackInfo2.empty()) {
    		final String separator = System.getProperty("line.separator");
    		trackInfoTitle = (info.getDescription().length() > 0) ? item.title + separator + separator + info.getDescription() : item.title;
    		shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
    				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
    				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
    				+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
    				+ getString(R.string.metadata_bitrate, info.bitrate);
    	}
    	else {
    		trackInfoTitle = item.title;
    		shoutcast = "";
    	}
    	trackInfoShoutcast = shoutcast;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }
    
    /**
     * A null address is never counted as new, so no lookup starts for it.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Click handlers
     *--------------------------------------------------------------------------------
     */
    
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				//Track Info
				menu.add(     6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			//Set ringtone
	    	if (ringtoneEnabled && hasPhoneRadio()) {
	    		menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	    	}
			//Set notification sound
	    	if (notificationEnabled) {
	    		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	    	}
			//Set alarm sound
	        if (alarmEnabled) {
	        	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	        }
	    	
	    	//Share
	        if (shareEnabled) {
	        	menu.add(4, index, 0, R.string.audio_context_menu_share);
	        }
		}
	}
    
	@Override
	public final void onItemClick(final int index) {
		// Negative indices come from rows without a track and are ignored.
		if (index < 0) return;
		
		playTrack(index);
		
		//Log GA stats
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
		        	audioService.setPlaylist(playlist);
	        		audioService.trackIndex = 0;
			    	Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio305922.this, audioService.getClass());
			    	startIntent.putExtra(TRACK_INDEX_KEY, playlist != null ? playlist.getCurrentIndex() : 0);
			    	startIntent.putExtra(PLAYER_TYPE_KEY, 0);
	    			startService(startIntent);
			    	
					//Log GA stats
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
	    			startService(new Intent(audioService.getPauseAction(), null, Audio305922.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
	        		startService(new Intent(audioService.getStopAction(), null, Audio305922.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// With the service on this list it changes track itself; otherwise only the list's
				// current index moves and the rows redraw, without starting playback. Next behaves
				// the same way.
				if (isPlayingCurrentList()) {
	    			startService(new Intent(audioService.getPrevAction(), null, Audio305922.this, audioService.getClass()));
	        	}
		        else {
		        	if (playlist != null) {
		        		playlist.previous();
		        		RecyclerView.Adapter a = playlistView.getAdapter();
		        		if (a != null) {
		        			a.notifyDataSetChanged();
		        		}
		        	}
		        	else {
		        		Toast.makeText(Audio305922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentList()) {
	    			startService(new Intent(audioService.getNextAction(), null, Audio305922.this, audioService.getClass()));
				}
				else {
		        	if (playlist != null) {
		        		playlist.advance(Playlist.AdvanceReason.MANUAL);
		        		RecyclerView.Adapter a = playlistView.getAdapter();
		        		if (a != null) {
			        		a.notifyDataSetChanged();
		        		}
		        	}
		        	else {
		        		Toast.makeText(Audio305922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				//Shuffle marker
				Playlist.ShuffleMode sMode = getShuffleMode();
				if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				//Repeat marker
				Playlist.RepeatMode rMode = getRepeatMode();
				switch (rMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
    
    
    /**
     *--------------------------------------------------------------------------------
     *	Activity events
     *--------------------------------------------------------------------------------
     */
    
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Get a local broadcast manager instance
        localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio305922_activity_title);
		
        //Get Music Controls stub view
       	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
   		if (stub != null) {
   			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
   			// the stub's.
   			stub.setLayoutResource(R.layout.music_controls);
   			stub.setInflatedId(View.NO_ID);
   			View inflatedView = stub.inflate();
   			if (inflatedView == null) {
   				stub.setVisibility(View.GONE);
   			}
   		}
		
		//Play button click
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		//Pause button click
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		//Previous track button click
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		//Next track button click
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		//Shuffle marker
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		//Repeat marker
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		//Configure the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (themeId == -1) {
        	themeId = AppDefaults.getDefaultTheme(this);
        }
        
        boolean showingInfo = false;
        // Restores the track info state and refresh flags so a dialog open or a lookup running
        // before recreation can be resumed.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml =savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	showingInfo = trackInfoItem != null;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	currentTitle = savedInstanceState.getString("StatusText");
        	if (currentTitle != null) {
        		setTrackTitle(currentTitle);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        //Get parameters
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
	        // The auto-play extra is read only on a fresh creation, so a rotation does not start
	        // the track again.
	        autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	        fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        initialLoad = savedInstanceState == null && !fromNotification;
        
        //Load audio
        if (!Audio305922_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(
	        		this,
	        		R.array.Audio305922_track_types,
	        		R.array.Audio305922_track_files
	    	);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylist(showingTrackInfo || showingInfo ? 0L : ONE_DAY_MILLIS);
	    	}
	    	else {
	    		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_KEY;
		        builder = builder.withResources(
		        	this,
		        	R.array.Audio305922_track_files,
		        	R.array.Audio305922_track_titles,
		        	R.array.Audio305922_track_descriptions,
		        	R.array.Audio305922_track_types
	    		);
		        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        builder.shuffleMode = getShuffleMode();
		        builder.repeatMode = getRepeatMode();
		        builder.ownerClassName = getClass().getName();
		        playlist = builder.build();
		        
		        refreshPlaylistView();
	    	}
        }
        else {
        	// The manager is busy and its result will arrive by broadcast; only a fresh start
        	// recomputes the flags, and a running expansion shows the refresh progress.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(
		        		this,
		        		R.array.Audio305922_track_types,
		        		R.array.Audio305922_track_files
		    	);
	        	needRefreshAction = playlistExpandable;
        	}
	        if (Audio305922_PlaylistManager.isExpanding(this)) {
	        	showRefreshAction();
	        }
        }
        
    	//Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	//Ad control
	    AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		//Get device orientation
		final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
		
		//Set default toolbar colors
		applyToolbarColors(-1);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Binds the audio and cache services once per start, registers the three local receivers and
     * refreshes the player controls.
     */
    @Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
    	
    	if (!serviceBound && !bindRequested) {
	    	//Specify the audio service intent
	    	bindRequested = true;
	    	Intent startIntent = new Intent(APP_PREFIX + ".audio.action.START", null, Audio305922.this, AudioService.class);
	    	startIntent.putExtra(PLAYER_TYPE_KEY, 0);
	    	bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
	    	// The cache binding is guarded by the same flag as the audio binding, so both are
	    	// requested together.
	    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    	}
        
		//Audio Service broadcast receiver
		if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
        	filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        	filter.addAction(BROADCAST_POSITION_CHANGED);
    		filter.addAction(BROADCAST_TRACK_CHANGED);
    		filter.addAction(BROADCAST_ERROR);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		//Set Ringtone broadcast receiver
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		//Audio PlaylistManager broadcast receiver
		if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
    		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		filter.addAction(BROADCAST_PLAYLIST_SAVED);
    		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
    		filter.addAction(BROADCAST_PLAYLIST_ERROR);
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}
    
    @Override
    protected boolean isParentReachable() {
    	return activityHelper.isReachable(this, "material");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
    /**
     * For expandable lists, rereads the manager's status after the activity returns: EXPANDED
     * triggers another expansion and SAVED a load with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio305922_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}
    
    /**
     * Menu items that are handled set worked; the rest, including the shuffle entries, also go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean worked = false;
    	int order = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode sMode;
		
		//Handle the menu item selection
    	switch(order) {
        case R.id.shuffle_mode_off:
        	sMode = Playlist.ShuffleMode.SEQUENTIAL;
        	setShuffleMode(sMode, null);
        	break;
        case R.id.shuffle_mode_on:
        	sMode = Playlist.ShuffleMode.SHUFFLE;
        	setShuffleMode(sMode, null);
        	break;
	     	
	     case R.id.repeat_mode_off:
	    	if (playlist != null) {
		     	repeatMode = Playlist.RepeatMode.OFF;
		     	setRepeatMode(repeatMode, null);
		     	worked = true;
	    	}
	        break;
	        
	     case R.id.repeat_mode_single:
	    	if (playlist != null) {
		     	repeatMode = Playlist.RepeatMode.ONE_TRACK;
		     	setRepeatMode(repeatMode, null);
		     	worked = true;
	    	}
	        break;
	    
	     case R.id.repeat_mode_all:
	    	if (playlist != null) {
		     	repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		     	setRepeatMode(repeatMode, null);
		     	worked = true;
	    	}
	        break;
    	    
        case R.id.stop:
        	if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, Audio305922.this, audioService.getClass()));
        	}
        	worked = true;
        	break;
            
        case R.id.share:
        	String title = "";
        	
			// Prefers the service's track: listening_to with its title, then a space and its
			// address if shareable. Without a service track it formats the list's current item,
			// and with nothing at all it uses the default title.
			if (audioService != null && audioService.hasTrack()) {
	        	String tempTitle = audioService.getTrackTitle();
	        	if (tempTitle != null && (tempTitle.length() > 0) && !tempTitle.equals(getString(R.string.no_track))) {
	        		title = getString(R.string.listening_to, tempTitle);
	        	}
	        	
	        	final AudioItem currentItem = audioService.getCurrentItem();
	        	if (currentItem != null && currentItem.isShareable()) {
	        		if (title.length() > 0) title += " ";
	    			title += currentItem.uri;
	        	}
			}
        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		title = formatTrackLabel(playlist.getCurrentItem());
        	}
        	
        	if (title.length() == 0) {
        		title = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, themeId));
        	}
        	
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            
            startActivity(intent);
        	worked = true;
        	break;
        	
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	worked = true;
        	break;
	            
        case R.id.refresh:
        	// The scroll position is saved first, so restoreListPosition puts the list back where
        	// it was once the expansion finishes.
        	saveListPosition();
        	expandPlaylist();
			
			//Log GA stats
        	getEventPrefix();
        	getActivityTitleForAnalytics();
        	worked = true;
            break;
            
        default:
        	break;
	    }
    	
    	return worked || super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	//Shuffle mode
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	// Checks the submenu entries that match the current shuffle and repeat modes each time the
    	// menu opens.
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
    			MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (subItem != null) {
    				subItem.setChecked(true);
    			}
    		}
    	}
    	
    	//Repeat mode
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
    			int sub;
    			Playlist.RepeatMode rMode = getRepeatMode();
    			switch (rMode) {
    			case ALL_TRACKS:
    				sub = R.id.repeat_mode_all;
    				break;
    			case ONE_TRACK:
    				sub = R.id.repeat_mode_single;
    				break;
    			default:
    				sub = R.id.repeat_mode_off;
    				break;
    			}
    			MenuItem subItem = subMenu.findItem(sub);
    			if (subItem != null) {
    				subItem.setChecked(true);
    			}
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// The scroll position is saved on every pause, so it is there for restoreListPosition
    	// after a reload.
    	saveListPosition();
    	
    	retainingConfig = false;
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override
    public void onSaveInstanceState(final Bundle toSave) {
    	// The dialog scroll offset is taken from the view only while the info dialog is shown;
    	// otherwise it is not written.
    	super.onSaveInstanceState(toSave);
    	
    	AudioItem currentTrackInfoItem = trackInfoItem;
		if (currentTrackInfoItem != null) {
    		toSave.putParcelable("GettingTrackInfo", currentTrackInfoItem);
		}
		toSave.putString("LastBad7Html", lastBadHtml);
    	toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scroll = trackInfoView.findViewById(R.id.scrollview);
    		if (scroll != null) {
	    		trackInfoScrollY = scroll.getScrollY();
	    		toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
		}
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
    	
    	toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	toSave.putBoolean("NeedRefreshAction", needRefreshAction);
    	toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	toSave.putString("StatusText", currentTitle);
    }
    
    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters receivers, drops cached views and hides refresh progress.
     */
    @Override
	public void onStop() {
		super.onStop();
		stopBlinking();
		
		if (playlistExpandable && !Audio305922_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		//Unbind from service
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
        
        //Unregister receivers
        if (audioServiceReceiver != null) {
        	localBroadcast.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	localBroadcast.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	localBroadcast.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		//Update ad
        AdManager.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void setContentView() {
		//Set the main copy of the UI
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A bgColor of -1 keeps the default control background; the foreground colour goes to
	 * applyToolbarColors, where -1 means the toolbar theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(fgColor);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
    /**
     *--------------------------------------------------------------------------------
     *	Cache state sync
     *--------------------------------------------------------------------------------
     */
	
	final class CacheSyncTask extends AsyncTask {
		Audio305922 activity;
		Playlist sourceList;
		final List<AudioItem> items = new ArrayList<AudioItem>();
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = sourceList;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisList = currentPlaylist.matches(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in as current, so no
					// track of this list counts as current.
					AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = items.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = items.get(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameTrack(current);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A complete record whose file is gone, or whose cache is
								// disabled, is marked incomplete; a DOWNLOADED record becomes
								// complete if its file exists and is reset to NONE otherwise.
								if (cacheItem.complete) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads start here when auto-download is allowed; a row
								// still marked as playing or streaming that is no longer current
								// is set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service;
							// when the service is neither playing nor paused the row is left as it
							// is.
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; records are left
					// unchanged when file and completeness already agree.
					int count = items.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = items.get(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setComplete(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
