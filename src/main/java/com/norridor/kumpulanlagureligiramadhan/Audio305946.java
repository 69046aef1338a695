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

import com.norridor.kumpulanlagureligiramadhan.Playlist.RepeatMode;
import com.norridor.kumpulanlagureligiramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces route button taps, row taps and row context menus here; the
 * adapter passes a row position, which onCreateContextMenu stores as the menu item id so
 * onContextItemSelected can recover the track.
 */
public class Audio305946 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * getEventName lowercases this and appends a suffix, so it yields "audio_event".
	 */
	static final String CUSTOM_EVENT_NAME = "Audio";
	/**
	 * Name of the SharedPreferences file that getAudioPrefs opens to store the shuffle and repeat
	 * modes.
	 */
	static final String PRIVATE_PREF = "com.norridor.kumpulanlagureligiramadhan.AudioActivity";

	/**
	 * Read from the launch intent only when there is no saved state, so a rotation does not start
	 * the same track again.
	 */
	static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
	static final String NOTIFICATION_INTENT_EXTRA = "fromNotification";

	/**
	 * These three codes serve as pendingType values and as runtime permission request codes, so
	 * onRequestPermissionsResult can tell from the request code which sound type was being set.
	 */
	static final int RINGTONE_REQUEST_PERMISSION_CODE = 1;
	static final int NOTIFICATION_SOUND_REQUEST_PERMISSION_CODE = 2;
	static final int ALARM_SOUND_REQUEST_PERMISSION_CODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending set-as-sound request once the user returns.
	 */
	static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * File the playlist manager loads from, saves to and writes after expanding; also given to the
	 * reload intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio305946_playlist.json";
	/**
	 * Preference keys hold the enum constant name, which the readSaved methods turn back into the
	 * enum with valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Tells AudioService which playlist index to start when it receives a play action.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.norridor.kumpulanlagureligiramadhan.extra.TRACK_INDEX";

	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Handed to the cache service right after it binds, before the cache sync task starts.
	 */
	private static final String AUDIO_CACHE_INFO_FILENAME = "Audio305946_cache.dat";

	/**
	 * Stays -1 until onCreate fills it from AppDefaults; it is also passed to getDefaultTitle to
	 * build the fallback share text.
	 */
	int appDefault = -1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the track
	 * info dialog, status text and menu progress state.
	 */
	protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	protected static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private static boolean firstStart = true;
	private boolean showShareAction = true;
	private int toolbarColor;

	/**
	 * Shared across instances and consulted by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * The list the screen shows; it is replaced by the service's own instance when the two match
	 * on connect, and by the manager's list after a load or expand.
	 */
	private Playlist currentPlaylist;

	/**
	 * Both values are -1 when nothing is pending; they are set before a settings or permission
	 * prompt and cleared once that prompt has an outcome.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Masking white (0xFFFFFFFF) with 0xdfffffff gives 0xDFFFFFFF, white at alpha 223 of 255;
	 * applyColors replaces both values with theme colors in onCreate.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff;
	private int inactiveColor = Color.WHITE & 0xdfffffff;

	/**
	 * Set when the playback service connects and cleared in onDestroy; almost every control checks
	 * it for null because the connection arrives asynchronously.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the moment onStart asks to bind, before the connection callback arrives, so
	 * onStart does not bind twice and onStop knows to unbind even if the callback never came.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which sound and share entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Flipped on each blink tick so the current time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; used to move
	 * dialog changes out of track info task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Uri of the last live stream for which no metadata was obtained; isNewHtml compares against
	 * it so the same stream is not fetched again. Volatile because it is written from posted
	 * callbacks and read elsewhere.
	 */
	volatile String lastBadHtml;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startProgress falls back to setting
	 * startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When true, track 0 starts once both the service and the playlist are available; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoStart;

	private int lastRotation = -1;
	/**
	 * Index to start automatically, or -1 for none; both the service connection and
	 * refreshPlaylistView consume it and reset it to -1 so it fires once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Non-null exactly while registered, between onStart and onStop, which keeps the registration
	 * in onStart from happening twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Remembers a progress request made before the refresh menu item existed, and is saved so a
	 * recreated activity shows progress again.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is set only when the playlist can be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Set when the track resource arrays describe a playlist that must be loaded or expanded by
	 * the manager rather than built in place.
	 */
	private boolean playlistIsExpandable;

	private CacheController cacheController;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Starts a cache sync. task for the playlist, unless one is running.
	 */
	private void startCacheSync() {
		// An AsyncTask can execute only once, so a fresh task is created whenever there is none or
		// the last has finished; a task still pending or running is left alone.
		if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and services from its background thread, so
			// the reference must be set before execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState,
	 * which captures its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Texts shown in the track info dialog; they are filled by fillTrackInfo or by the metadata
	 * callback and survive recreation through the saved bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; onPrepareDialog for dialog 3 starts a task for it, and it
	 * is saved so a fetch interrupted by rotation restarts when the dialog is restored.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Held so the progress dialog's cancel and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Control views are looked up lazily; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Receives the playback service and reconciles its playlist with the activity's, then performs
	 * any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference that may yield null, which is why the code below
			// checks audioService before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so the controls first
			// reflect whatever the service was already playing.
			updatePlaybackUi();
			// If this screen's playlist is the one the service has paused, the current time starts
			// blinking to signal the paused state.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty and matches replaces the activity's
				// instance, so index and playback state are shared; a null or empty one is
				// overwritten by the activity's list instead.
				if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
					// adopt the service's playlist if it is the same one
					if (currentPlaylist.matches(playbackPlaylist)) {
						currentPlaylist = playbackPlaylist;
						// Each time this class hands a playlist to the service it also resets
						// trackIndex to 0 and turns auto-play off.
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playbackPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play track wins over pendingAutoStart; pendingAutoStart plays
				// track 0 only if the service is idle, and both are cleared so neither repeats on
				// a later reconnect.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					if (!audioService.isPlaying()) playTrack(0);
					pendingAutoStart = false;
				}
			}
			// Indicators are redrawn because getCurrentShuffleMode and getCurrentRepeatMode can
			// fall back to the service's modes now that it is available.
			updateShuffleIndicator(getCurrentShuffleMode());
			updateRepeatIndicator(getCurrentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache file is selected and the saved cache info merged before the sync starts,
			// because CacheSyncTask does nothing until audioCacheService is set.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete(AUDIO_CACHE_INFO_FILENAME);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick toggles the current time: the first tick hides it because blinkOn starts false,
	 * the next shows it, and so on; stopBlinking leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so pausing or stopping ends the loop until updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int monitorId = audioService.getPosition();
					// A position of -1 means none is known, and the time text then shows "0:00".
					if (monitorId != -1) {
						seekBar.setProgress(monitorId);
						String currentTimeStr = TimeFormatter.format(monitorId);
						setCurrentTime(currentTimeStr);
					} else {
						seekBar.setProgress(monitorId);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305946_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Only the write-settings result is handled here; every result is still passed on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			// With permission now granted and a request still pending, the flow continues to
			// requestSetAsSound, which goes on to check the storage permission.
			if (this.canWriteSettings()) {
				// now we have permission so do what we have to do
				if (this.pendingType != -1
						&& this.pendingTrackIndex != -1) {
					this.requestSetAsSound(this.pendingType,
							this.pendingTrackIndex);
				}
			} else {
				// the settings weren't approved so just reset the pending params
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Example: title "T" with artist "X" and no album gives "T (X)". With an album it gives "T
     * (album, X)". Remote items get a space and the location appended. With no title the location
     * alone is used. The result comes from R.string.listening_to, or is empty when the message
     * part is empty.
     */
    private String getListeningToText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                String segment = "";
                // Parentheses are added only when album, artist or year exists; for example title
                // "T", album "A" and year "Y" give "T (A, Y)", and year alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    segment += "" + audioItemTitle + " (";
                    if (hasAlbum) {
                        segment += album;
                        if (hasArtist) {
                            segment += ", " + artist;
                        }
                        if (hasYear) {
                            segment += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            segment += artist;
                            if (hasYear) {
                                segment += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                segment += year;
                            }
                        }
                    }
                    segment += ")";
                } else {
                    segment += audioItemTitle;
                }
                // For a shareable item the uri follows after a space, e.g. "T (X) " followed by
                // the uri.
                if (audioItem.isShareable()) {
                    if (segment.length() > 0) {
                        segment += " ";
                    }
                    segment += audioItem.uri;
                }
                message = segment;
            } else {
                String audioItemLocation = audioItem.uri;
                if (audioItemLocation != null && audioItemLocation.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        // An empty result lets callers substitute the app's default title.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

	/**
	 * Records the request, then asks for storage permission if it is not held; the request code
	 * equals the type so onRequestPermissionsResult can finish it. If permission is already held,
	 * the sound is set at once and the pending pair cleared.
	 */
	private void requestSetAsSound(final int type, final int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android reports that a rationale should be shown, the user first sees an
			// explanation and the request is sent only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type, which equals the requested type at this
									// point, is used as the request code.
									ActivityCompat
											.requestPermissions(
													Audio305946.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or closing the prompt clears the pending pair so
									// no later callback resumes the request.
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// file save permission has already been granted - set as sound
			switch (type) {
			case RINGTONE_REQUEST_PERMISSION_CODE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_REQUEST_PERMISSION_CODE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_REQUEST_PERMISSION_CODE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, redraws the
	 * indicator, persists the mode and optionally shows a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (playbackPlaylist != null) {
			playbackPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled here only when it does not hold the same tracks
				// as the activity's list, which was already shuffled above.
				if (currentPlaylist == null || !playbackPlaylist.hasSameTracks(currentPlaylist)) {
					playbackPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// save it in preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and readSavedShuffleMode turns it back with valueOf;
				// commit writes synchronously before returning.
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		// Menu paths pass null, so only the toolbar toggle shows a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service is updated first, then the local playlist, the indicator and the saved
	 * preference, so all of them carry the same mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// save it in preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Fills the track info fields from the item and, for live streams, its stream metadata.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a stream description the title becomes the item title, two line separators and
			// the description, e.g. "T", blank line, "D".
			trackInfoTitle = metadata.getDescription().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getDescription()
					: audioItem.title;
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are emptied so onPrepareDialog hides those rows for items handled
		// here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state immediately, then posts the dialog switch to the UI thread through
	 * the handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// With no metadata, the stream uri is remembered so the next info request for
					// it skips the download and shows the basic info straight away.
					if (metadata == null || metadata == TrackInfo2.empty()) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both OK and cancel clear showingTrackInfo, so the dialog is
									// not reopened after recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// display progress dialog as the track info is obtained
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the fetch and removes the dialog, so
					// the next showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections below shows its heading, divider and text only when
				// its text is non-empty, and otherwise all three are GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.gettingTrackInfoItem;
			if (audioItem != null) {
				// Live streams are fetched with Downloader only when their uri differs from
				// lastBadHtml; otherwise the dialog opens at once with empty metadata.
				if (audioItem.source.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						this.gettingTrackInfoItem = audioItem;
						Downloader shoutcastTask = new Downloader(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo2 metadata) {
								showTrackInfo(audioItem, metadata);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				this.gettingTrackInfoItem = audioItem;
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						// An empty title from the metadata falls back to the item title; the
						// shoutcast text is cleared because these sources do not provide it.
						trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						removeDialog(3);
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Asset tracks are read through an AssetFileDescriptor whose path is prefixed by
				// the playlist folder: folder "songs" and uri "a.mp3" give "songs/a.mp3", while a
				// null or empty folder leaves "a.mp3".
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						String location = audioItem.uri;
						String folder = currentPlaylist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is read by FileTrackInfoTask
				// from its uri.
				FileTrackInfoTask remoteTask = new FileTrackInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
				return;
			}
			// With no item to fetch, the progress dialog is simply removed.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (needRefreshAction) {
			// find the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now that refreshMenuItem
			// is available.
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh saves the list scroll position and then expands the playlist again from
		// resources, which also starts the progress indicator.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio305946.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// share currently-playing song
			String shareMessage = "";
			// While the service has a track, its title is used unless it is the no_track
			// placeholder, and a shareable item's uri is appended.
			if (audioService != null && audioService.hasTrack()) {
				// currently playing/paused
				String currentTitle = audioService.getTrackTitle();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, currentTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isShareable()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += item2.uri;
				}
			} else {
				// stopped or never started
				if (currentPlaylist != null
						&& currentPlaylist.getCurrentIndex() != -1) {
					shareMessage = getListeningToText(currentPlaylist
							.getCurrentItem());
				}
			}
			// With nothing to share, the text falls back to the app's default title.
			if (shareMessage.length() == 0) {
				String name = AppDefaults.getDefaultTitle(this,
						appDefault);
				shareMessage = getString(R.string.listening_to, name);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The shuffle choices leave handled false, so super.onOptionsItemSelected is also called
		// for them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// Repeat choices take effect only once a playlist exists; otherwise super receives the
		// selection.
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks the radio item matching the current modes; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle submenu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// select the appropriate radio button
				item = submenu.findItem(getCurrentShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// repeat submenu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// select the appropriate radio button
				RepeatMode currentMode = getCurrentRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (currentMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupContentAd(Audio305946.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Overridden with an empty body, so the superclass's handling of this event is not run.
	 */
	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types.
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The request code is the pending sound type; on a grant the stored track index is set as that
	 * sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_PERMISSION_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file save permission granted now set as the ringtone
					this.setTrackAsSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_REQUEST_PERMISSION_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file save permission granted now set as the notification sound
					this.setTrackAsSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST_PERMISSION_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// file save permission granted now set as the alarm sound
					this.setTrackAsSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached on every path, including the default one, so a permission outcome always clears
		// the pending request.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id selects the action and the item id carries the position; this method adds
		// groups 6, 1, 2, 3 and 4, and the ringtone entry appears only on devices with telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu; -1 means the item does not
		// belong to this menu.
		int itemPosition = item.getItemId();
		if (itemPosition == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// Write-settings access is checked first; without it the user is asked to open the
				// system screen, and onActivityResult resumes the request.
				if (this.canWriteSettings()) {
					this.requestSetAsSound(RINGTONE_REQUEST_PERMISSION_CODE, itemPosition);
				} else {
					this.requestWriteSettingsPermission(RINGTONE_REQUEST_PERMISSION_CODE, itemPosition);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestSetAsSound(NOTIFICATION_SOUND_REQUEST_PERMISSION_CODE, itemPosition);
				} else {
					this.requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_PERMISSION_CODE, itemPosition);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestSetAsSound(ALARM_SOUND_REQUEST_PERMISSION_CODE, itemPosition);
				} else {
					this.requestWriteSettingsPermission(ALARM_SOUND_REQUEST_PERMISSION_CODE, itemPosition);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// The share text comes from getListeningToText and falls back to the app's default
				// title when that is empty.
				Intent shareIntent = null;
				if (this.currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemPosition);
					if (audioItem != null) {
						String shareMessage = getListeningToText(audioItem);
						if (shareMessage.length() == 0) {
							String name = AppDefaults
									.getDefaultTitle(this, this.appDefault);
							shareMessage = getString(R.string.listening_to, name);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(Audio305946.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio305946.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			// track info
			if (this.currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemPosition);
				if (audioItem != null) {
					// The item is stored before showDialog(3) because onPrepareDialog starts the
					// fetch from it.
					this.gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent that
		// the cache service fires once the download finishes.
		case 11:
			// download the track and start playing it
			if (this.currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemPosition);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
					// A fresh request code for each PendingIntent keeps getService from returning
					// one already created for another download.
					int requestCode = IdGenerator.next();
					Playlist playlist = currentPlaylist;
					final String title = audioItem.title;
					intent = new Intent("com.norridor.kumpulanlagureligiramadhan.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					intent.putExtra(TRACK_INDEX_EXTRA, itemPosition);
					intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
					// add a playlist id extra
					if (playlist != null) {
						intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", playlist.id);
					}

					intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_MANAGER_PREFIX",
							Audio305946_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TITLE", title);
					}
					// A nested PendingIntent lets the playlist be reloaded from PLAYLIST_FILENAME
					// before the track plays.
					Intent loadIntent = Audio305946_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
					PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (resultPendingIntent != null) {
						// When the cache service is bound the download is queued directly;
						// otherwise the service is started with a DOWNLOAD action carrying the
						// same autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, resultPendingIntent);
						} else {
							// start the audio cache service
							intent = new Intent(
									"com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT",
									resultPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio305946.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		// Background download: the same routing without an autoplay intent, and with AUTOPLAY set
		// to false.
		case 12:
			// download track in background
			if (this.currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemPosition);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
					if (audioCacheService == null) {
						intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; with no service there is nothing to
			// cancel.
			if (this.currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemPosition);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemPosition);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop apply only when the row is the current track of the playlist the
			// service is playing.
			if (audioService != null && this.currentPlaylist != null
					&& currentPlaylist.matches(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemPosition)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && this.currentPlaylist != null
					&& currentPlaylist.matches(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemPosition)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if (audioService != null && this.currentPlaylist != null) {
				// For the service's current track the playback position also returns to 0; for any
				// other track only the cached position is reset, and the list is redrawn only when
				// something changed.
				boolean needRefresh = false;
				if (currentPlaylist.matches(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemPosition)) {
					// reset the playback position and the cached position
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setSize(currentPlaylist.getUri(itemPosition), 0);
					}
					needRefresh = true;
				} else if (audioCacheService != null) {
					// reset the cached position only
					audioCacheService.setSize(currentPlaylist.getUri(itemPosition), 0);
					needRefresh = true;
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (this.currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemPosition);
				if (audioItem != null) {
					// Without a bound cache service the deletion is sent as a DELETE action that
					// starts the service.
					if (audioCacheService == null) {
						// start the audio cache service
						intent = new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group returns true; unknown groups returned super's result above.
		return true;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.action.LOAD",
				null,
				Audio305946.this,
				Audio305946_PlaylistManager.class);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio305946_activity_title);

		// The music controls are inflated from a ViewStub; an inflated id of -1 (View.NO_ID)
		// leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only after the stub is inflated, and any that are absent are
		// skipped.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appDefault == -1) {
			appDefault = AppDefaults.getDefaultTheme(this);
		}

		// This local is true when a dialog was showing or a fetch was in progress, and it is used
		// to choose the load age below; the field keeps only the saved flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
			if (gettingTrackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;
			fromNotification = intent.getBooleanExtra(NOTIFICATION_INTENT_EXTRA, false);
		}
		pendingAutoStart = false;

		// If the manager is already loading or expanding, no new request is sent and the result
		// arrives through PlaylistManagerReceiver; the refresh action is recomputed only on a
		// fresh start.
		if (Audio305946_PlaylistManager.isLoadingOrExpanding(this)) {
			// we are already loading the playlist
			if (savedInstanceState == null) {
				playlistIsExpandable
						= Playlist.isExpandable(this, R.array.Audio305946_track_types, R.array.Audio305946_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio305946_PlaylistManager.isExpanding(this)) {
				this.startProgress();
			}
		} else {
			playlistIsExpandable
					= Playlist.isExpandable(this, R.array.Audio305946_track_types, R.array.Audio305946_track_files);
			// An expandable playlist is loaded from its saved file, and the receiver falls back to
			// expanding if loading fails; otherwise the list is built in place from the resource
			// arrays with the saved modes.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// load the playlist (no age limit if showing track info)
				loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio305946/playlist_39";
				expander = expander
						.withResources(this, R.array.Audio305946_track_files,
								R.array.Audio305946_track_titles,
								R.array.Audio305946_track_descriptions,
								R.array.Audio305946_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getCurrentShuffleMode();
				expander.repeatMode = getCurrentRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshPlaylistView();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Recorded as -1 when no display is available.
		lastRotation = display != null ? display.getRotation() : -1;

		applyColors(-1);
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist, restores
	 * the saved scroll position, then performs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		// update the view
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter
					= new PlaylistAdapter(
							Audio305946.this,
							Audio305946.this,
							this,
							this.currentPlaylist,
							R.layout.audio_list_row_audio305946);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}
		// restore the track position in the list
		restoreListIndex();
		if (currentPlaylist != null && audioService != null) {
			// An auto-play track starts only if the service is stopped, or paused on a different
			// playlist; for example, a service paused on this same list keeps its track. The index
			// is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending the method returns here, leaving pendingAutoStart as it
				// was.
				if (!pendingAutoStart) {
					return;
				}
				boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoStart = false;
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon in the active color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(
					color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL sets the shuffle icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = this.inactiveColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When there is no service, or the service plays another playlist, the controls are
			// reset to the idle "no track" state and the list is redrawn.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no title view is cached yet or the
					// status is empty or the no_track placeholder, so a title set by broadcasts is
					// not overwritten.
					if ((trackTitleView == null)
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String currentTimeStr;
                    int monitorId = audioService.getPosition();
					// A position or duration of -1 is shown as "0:00".
					if (monitorId != -1) {
						seekBar.setProgress(monitorId);
						currentTimeStr = TimeFormatter.format(monitorId);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}
					setCurrentTime(currentTimeStr);
					String totalTime;
					int milliSecs = audioService.getDuration();
					if (milliSecs != -1) {
						totalTime = TimeFormatter.format(milliSecs);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					// The once-a-second progress loop is started only while playing;
					// progressUpdater stops reposting when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags move playback, and only when this screen's playlist is
						// the one the service has; otherwise just the time text follows the thumb.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});
				// update the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the blink timer and leaves the current time visible.
	 */
	private void stopBlinking() {
		// Requires the time view to have been found, since that view is made visible again after
		// the timer stops.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and this screen's playlist is the service's;
		// otherwise the play button shows, so exactly one of the two is visible.
		boolean twoButtonsActive = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (twoButtonsActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (twoButtonsActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyColors(int color) {
		// -1 asks for the active color from the toolbar theme's primary color, and it stays
		// unchanged if no toolbar theme resolves; any other value is used as given.
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeRes(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			this.activeColor = color;
		}
		// set the default for inactive controls
		this.inactiveColor = this.activeColor;
		int theme = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeStyle(this, theme),
					this.activeColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when no view exists, so the title can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		if (this.gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, gettingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
		// save the scroll position of the track info dialog
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollViewView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY,
						this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// connect to the audio playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.norridor.kumpulanlagureligiramadhan.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// register a broadcast receiver for audio service actions
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioServiceFilter
					.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioServiceFilter
					.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioServiceFilter
					.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioServiceFilter.addAction("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						audioServiceFilter);
			}
		}
		// Runs before the service connection arrives, so the controls start in the idle state
		// until onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// save the playlist state (unless we're saving or expanding it in the background)
		if (this.playlistIsExpandable && !Audio305946_PlaylistManager.isSavingOrExpanding(Audio305946.this)) {
			savePlaylistState();
		}
		// stop the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbind the playback service
		boolean bindPending = bindRequested;
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound || bindPending) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
		}
		// unregister the broadcast receivers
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
		// Cached views are dropped, and the refresh progress is collapsed since the receiver that
		// would stop it is gone.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position and playback state are saved on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// cancel the track info task (if active)
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's status decides the refresh: EXPANDED triggers a
		// new expansion and SAVED reloads the saved file with a one-day age limit.
		if (this.playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus plstatus = Audio305946_PlaylistManager
					.readStatus(this);
			if (plstatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plstatus == PlaylistStatus.SAVED) {
				// load the playlist
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Play hands the current playlist to the service and starts its current index, or
				// index 0 when there is no playlist.
				audioService.setPlaylist(currentPlaylist);
				audioService.trackIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA,
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.next:
			// If this screen's playlist is the service's, the service moves to the next track;
			// otherwise only the playlist's own index advances and the list is redrawn.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(Audio305946.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(Audio305946.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
            ShuffleMode current_shuffle = getCurrentShuffleMode();
            // The toolbar toggle flips between sequential and shuffle, with a toast naming the new
            // mode.
            if (current_shuffle == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
			break;
		case R.id.indicator_repeat:
            RepeatMode currentRepeatMode = getCurrentRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (currentRepeatMode) {
			case OFF:
			case ONE_TRACK:
				if (currentRepeatMode == RepeatMode.OFF) {
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				} else {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * Saves the pending pair, then asks whether to open the system write-settings screen for this
	 * package; the outcome comes back through onActivityResult with WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsPermission(int pendingType, int pendingTrackIndex) {
		this.pendingType = pendingType;
		this.pendingTrackIndex = pendingTrackIndex;

		this.showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog,
										int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any
							// answer other than positive clears the pending request.
							case -1:
								Intent intent = new Intent(
										android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.norridor.kumpulanlagureligiramadhan"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case -2:
								Audio305946.this.pendingType = -1;
								Audio305946.this.pendingTrackIndex = -1;
								break;
							default:
								Audio305946.this.pendingType = -1;
								Audio305946.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio305946.this.pendingType = -1;
						Audio305946.this.pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(String message) {
		// Empty or null messages are ignored; otherwise the single cached Toast gets the new text
		// and is shown.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, and tells them apart by the which value.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A swatch color of -1 leaves the controls background as it is; the text color always goes
		// to applyColors, which treats -1 as "use the theme".
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(textColor);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service's playlist matches this screen's, whether or not the service is
		// actually playing.
		return audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.matches(audioService.getPlaylist());
	}

	private boolean isNewHtml(String html) {
		// A null uri never counts as new.
		return (html != null) && !html.equals(lastBadHtml);
	}

	private boolean isCacheFilePresent(String fileName) {
		// Needs the bound cache service to resolve a file name into its on-disk path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the playlist to the playback service, carrying over the track position
	 * and state when the service is playing an equivalent list.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureInitialized();
				if (activePlaylist != playlist) {
					// A different list that does not match is not handed over at all.
					if (!activePlaylist.matches(playlist)) {
						return;
					}
					// The service list's current index is kept if it still points at the service's
					// current item; otherwise the new list is searched for that item, first by
					// item and then by uri.
					int itemPosition = activePlaylist.getCurrentIndex();
					if (itemPosition == -1 || !AudioItem.isSameTrack(
							activePlaylist.getItem(itemPosition),
							audioService.getCurrentItem())) {
						// try to find the track in the new playlist, first by item then by location
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							itemPosition = playlist.indexOf(currentTrack);
							if (itemPosition == -1) {
								itemPosition = playlist.indexOfUri(currentTrack.uri);
							}
						} else {
							itemPosition = -1;
						}
					}
					// set the track position in the new list if valid
					if (playlist.isValidIndex(itemPosition)) {
						playlist.setCurrentIndex(itemPosition);
					}
				}
				// update state
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Checks external storage, playlist, index, live stream and phone capability in that order,
	 * each failure showing a toast, and only then starts SetRingtoneService with the item, folder
	 * and sound type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex)
						? currentPlaylist.getItem(trackIndex) : null;
				if (audioItem != null) {
					// live stream tracks can't be set as sounds
					if (audioItem.source.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								this.getSoundTypeName(ringtoneType));
						Toast.makeText(Audio305946.this, message,
								Toast.LENGTH_LONG).show();
					} else if (!(isPhoneDevice()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio305946.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// start a service
						Intent intent = new Intent(Audio305946.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						intent.putExtra(
								"com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio305946.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio305946.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(Audio305946.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// The first completely visible row is stored; -1, for instance when no row is fully
			// visible, is saved as 0.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			// getPreferences(0) is this activity's private preference file, separate from the
			// shuffle and repeat preferences.
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListIndex() {
		SharedPreferences settings = getPreferences(0);
		if (settings != null && this.layoutManager != null) {
			// Scrolls to the saved row, or to 0 when none is saved.
			int listIndex = settings.getInt("listIndex", 0);
			this.layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Sets the playlist index first, then starts playback only when the adapter has an item at
	 * that position and the service is present.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_EXTRA, position);
			startService(intent);
			// The title view is dropped so updatePlaybackUi treats the title as unset and takes it
			// from the service.
			trackTitleView = null;
			// If the connection was lost, binding again lets onServiceConnected refresh the UI
			// later; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Gives the manager a fresh playlist carrying the current modes, then sends an EXPAND request
	 * with the resource array ids and file name, asking it to save afterwards; progress shows
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio305946_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio305946/playlist_39";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getCurrentShuffleMode();
		expander.repeatMode = getCurrentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio305946_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio305946_track_files);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio305946_track_titles);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio305946_track_descriptions);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio305946_track_types);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startProgress();
	}

	private RepeatMode readSavedRepeatMode() {
		// get last repeat mode from preferences
		SharedPreferences prefs = getAudioPrefs();
		// Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored text is not a constant name.
		return prefs != null
				? RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * The saved preference wins; only when preferences are unavailable does the mode come from the
	 * playlist, then the service, then OFF.
	 */
	private RepeatMode getCurrentRepeatMode() {
		RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode readSavedShuffleMode() {
		// get playlist mode from preferences
		SharedPreferences prefs = getAudioPrefs();
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Same fallback order as the repeat mode: saved preference, playlist, service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getCurrentShuffleMode() {
		ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(PRIVATE_PREF, Context.MODE_PRIVATE);
	}

	private static String getEventName() {
		return CUSTOM_EVENT_NAME.toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below Android 6.0 (API 23) no special permission is needed, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A device counts as a phone when no TelephonyManager is returned or its phone type is not
		// PHONE_TYPE_NONE.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is kept
	 * for onCreateOptionsMenu.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * request, so the manager writes this instance to PLAYLIST_FILENAME.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent(
				"com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.action.SAVE",
				null,
				Audio305946.this,
				Audio305946_PlaylistManager.class);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio305946_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's current track for
	 * each playlist item, and returns true if any record changed so onPostExecute redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305946 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... arg) {
			// These fields are read from the background thread.
			Playlist playlist = this.activity.currentPlaylist;
			boolean result = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean useCache = CachePolicy.isCacheEnabled();
            	boolean downloadOnPrepare = CachePolicy.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// cache and player active
					boolean isCurrentPlaylist = playlist.matches(
							this.activity.audioService.getPlaylist());
					// isPlaybackTrack is used below only together with isCurrentPlaylist, so
					// another playlist's items never count as playing.
					AudioItem playbackTrack = isCurrentPlaylist
							? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = playlist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// at the next item.
					for (int position = 0; position < len && !this.isCancelled(); position++) {
						AudioItem item = playlist.getItem(
								position);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaybackTrack = item.isSameTrack(playbackTrack);
							if (this.activity.audioCacheService.containsItem(uri)) {
								// this item is known (cached) - need to check the status
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(
										uri);
								// A complete record is marked incomplete when caching is off or
								// its file is gone; for example, a deleted file flips complete to
								// false and sets result to true.
								if (cacheItem.complete) {
									if (!(useCache && this.activity.isCacheFilePresent(cacheItem.fileName))) {
										this.activity.audioCacheService.setComplete(uri,
												false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// check if file is actually there - if not, set status back to blank
									if (useCache && this.activity.isCacheFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable items that are not
								// live streams are started now.
								if (downloadOnPrepare && state == CacheItem.CacheState.QUEUED) {
									// queued for download - get the item
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlaybackTrack)) {
									this.activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (isCurrentPlaylist && isPlaybackTrack) {
								// this is the track being played back
								CacheItem.CacheState playbackState;
								// The track the service is on is marked STREAMING or PLAYING while
								// playing, PAUSED while paused, and left as is in any other state.
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									} else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, playbackState);
								result = true;
							}
						}
					}
				} else {
					// only check cache
					int len = playlist.size();
					for (int position = 0; position < len && !this.isCancelled(); position++) {
						AudioItem item = playlist.getItem(
								position);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.containsItem(
									uri)) {
								// this item is known (cached) - need to check the status
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									if (useCache && this.activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setComplete(uri,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// check if file is actually there - if not, set status back to blank
									if (useCache && this.activity.isCacheFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setComplete(
												uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object resultValue) {
			// now work on the active list
			Boolean result = (Boolean) resultValue;
			// Redraws only when the task was not cancelled and at least one record changed.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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
	 * Handles the playlist manager's results: adopting a loaded or expanded playlist, falling back
	 * to expansion, and stopping the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// get the new playlist data
				boolean playing = false;
				if (audioService != null) {
					// The service counts as following this screen when it has no playlist or its
					// playlist matches the one being replaced; only then is it switched to the new
					// list below.
					playing = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(currentPlaylist);
				}
				RepeatMode repeatMode = getCurrentRepeatMode();
				ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist loadedPlaylist = Audio305946_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// keep existing settings
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					// update the view
					refreshPlaylistView();
					updateShuffleIndicator(getCurrentShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					// A loaded playlist is saved again right away.
					savePlaylistState();
					if (playing && audioService != null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// attempt to expand it instead
				expandPlaylist();
			} else if ("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// replace the current playlist with the new one
				boolean playing = false;
				if (audioService != null) {
					playing = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(currentPlaylist);
				}
				RepeatMode repeatMode = getCurrentRepeatMode();
				ShuffleMode shuffleMode = getCurrentShuffleMode();
				// get the new playlist data
				Playlist loadedPlaylist = Audio305946_PlaylistManager.getCurrentPlaylist();
				// Same adoption as after a load, without saving, since the expand request already
				// asked the manager to save, followed by stopping the progress indicator.
				if (loadedPlaylist != null) {
					// keep existing settings
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					// update the view
					refreshPlaylistView();
					updateShuffleIndicator(getCurrentShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					if (playing && audioService != null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}
				}
				stopProgress();
			} else if ("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.norridor.kumpulanlagureligiramadhan.Audio305946.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatus = intent.getStringExtra(
						"com.norridor.kumpulanlagureligiramadhan.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus
							.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the results of SetRingtoneService; both the success and the error broadcast are
	 * received and left without action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.norridor.kumpulanlagureligiramadhan.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but only while this screen's playlist is the
	 * service's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.norridor.kumpulanlagureligiramadhan.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateValue = intent
							.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATE");
					int playerType = intent.getIntExtra(
							"com.norridor.kumpulanlagureligiramadhan.extra.PLAYER_TYPE", 0);
					// Playing refreshes the whole UI, Paused starts the blink, Stopped zeroes
					// position and time and clears the title unless it is no_track, and Preparing
					// shows the service's title with the pause button.
					switch (AudioService.PlaybackState.valueOf(playbackStateValue)) {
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
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
						setCurrentTime("0:00");
						break;
					default:
						break;
					}
					// After any state change the rows are redrawn and the cache sync re-runs so
					// the cache marks match the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheSync();
				} else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent
								.getIntExtra(
										"com.norridor.kumpulanlagureligiramadhan.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent
							.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder; while stopped, any other title
					// is cleared to an empty string.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else {
						// if the playback is stopped, replace the message with an empty string
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							// for stopped mode, if current status is not 'No Track' clear the track title
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					}
					setTrackTitle(message);
				} else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.norridor.kumpulanlagureligiramadhan.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
							"com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
					// A service error message replaces the track title.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

}
