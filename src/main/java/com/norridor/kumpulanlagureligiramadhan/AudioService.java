/*
 * The service holds one MediaPlayer at a time. play releases the old player, builds a new one for
 * the playlist's track and prepares it asynchronously; onPrepared, onCompletion and onError then
 * drive the next step. Every state change goes through setState, which copies the state to the
 * playlist, moves the service into or out of the foreground and broadcasts STATE_CHANGED. A PLAY
 * request that names a playlist the service lacks stores the wanted id and index and fires the
 * request's load intent. The static instance then lets onPlaylistLoaded or onPlaylistExpanded hand
 * the playlist back on the main thread.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background with MediaPlayer. Screens bind to it, hand it their
 * playlist and send it the actions that getPlayAction and the like name; it reports its state,
 * position, title, track changes and errors as local broadcasts. A cached track plays from its
 * file. While it plays, a notification leads back to the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused count as having a loaded track, as hasTrack checks. Preparing waits
     * for onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.norridor.kumpulanlagureligiramadhan.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so deliver sees the latest value
     * from whichever thread calls it.
     */
    private static volatile AudioService instance;

    /**
     * Tracks tried since the last one that played; past the playlist's size, failing tracks
     * stop playback instead of skipping on. The screens reset it when they hand over a playlist.
     */
    public int trackIndex;

    /**
     * deliver posts here, so the playlist swap and play run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingIndex hold a PLAY request that waits for its playlist. autoPlay
     * says whether it is still waiting.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A playlist manager has loaded a playlist; it plays if a PLAY request waits for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** A playlist manager has expanded a playlist; it plays if a PLAY request waits for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a playlist whose id matches the waiting request is taken. autoPlay is
                    // cleared first, so a second delivery of the same playlist, loaded and then
                    // expanded, does not restart it.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        // A newly delivered playlist starts its failure count from zero.
                        service.trackIndex = 0;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26. Low importance posts the playback
        // notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already hold the field, so it is cleared only while it still points
        // here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX, the playlist's current index is used, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A different id, or any id while no playlist is held, waits for loading. A request
            // without an id plays from the playlist already held.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // the playlist has to be loaded first; onPlaylistLoaded plays it
                autoPlay = true;
                pendingPlaylistId = id;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // Resuming keeps the player and its position. Any index other than the current one
                // restarts through play instead.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Example: with no current track, getCurrentIndex gives -1, and play(-1) would
                // stop at once; advancing first picks a real track.
                if (index == -1 && playlist != null) {
                    // no current track: start at the first in play order
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause is ignored unless a track is playing, so pausing while Preparing lets
            // preparation run on.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // Next and previous move the playlist first and then play whatever index it ends on.
            // If that is invalid, play stops.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** Whether a playlist that is being loaded is to start playing when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether a track is loaded in the player, playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLiveStream();
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
    }

    /** Position in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private void play(int index) {
        releasePlayer();
        // An invalid index, such as the -1 that advance leaves when nothing follows, stops
        // playback with no player held.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The index is set before preparing, so onCompletion and onError advance from this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track change and title go out before preparing, so screens update while the track
        // loads.
        send(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title);
        send(text);
        try {
            setSource(item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void setSource(AudioItem item) throws IOException {
        // A track plays from the cache only when the map under PlaylistAdapter.CACHE_FILE marks it
        // complete and its file still exists. Otherwise it falls back to its own source.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            player.setDataSource(cache.getPath(item.uri));
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset tracks are looked up under the playlist's folder. Example: folder "music" and
            // uri "a.mp3" open "music/a.mp3"; an empty folder opens "a.mp3".
            try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that actually starts resets the count of failed tries.
        trackIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance with TRACK_ENDED leaves -1, no track follows and the service stops.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        send(error);
        // Example: in a three-track playlist where every track fails, trackIndex goes 1, 2, 3. At
        // 3 it is no longer below the size, so playback stops instead of cycling forever.
        trackIndex++;
        if (playlist != null && trackIndex < playlist.size()) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stopped leaves the foreground and removes the notification. Every other state posts the
     * notification again with the current title.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    /**
     * The notification that leads back to the screen of the playlist: the one that built it,
     * or, for a playlist that a manager expanded or loaded, the one that its key names, as in
     * "Audio305943/playlist_13".
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        String owner = playlist != null ? playlist.ownerClassName : null;
        // Only an id with a slash after its first character gives a class: the part before the
        // slash is added to the package name. Example: "Audio305943/playlist_13" gives the package
        // name plus ".Audio305943".
        if (owner == null && playlist != null && playlist.id != null && playlist.id.indexOf('/') > 0) {
            owner = getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        }
        open.setClassName(this, owner != null ? owner : HomeActivity.class.getName());
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its target
        // replaced each time.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(content)
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' filters must list DEFAULT as well, since every category of an intent must
        // appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
