package com.norridor.kumpulanlagureligiramadhan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the play order and the shuffle and repeat
 * modes. Track entries of type "playlist" name a remote M3U playlist whose tracks take their
 * place when the playlist is expanded.
 */
public class Playlist extends PlaylistDetails {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** When entries of type "playlist" are expanded. */
    public enum ExpandMode { AUTOMATIC }

    private static Random random;

    /** The playlist's text fields, as the playlist file holds them. */
    private static final List<Field> STRING_FIELDS = new ArrayList<>();

    static {
        try {
            STRING_FIELDS.add(Playlist.class.getField("id"));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        STRING_FIELDS.addAll(Arrays.asList(PlaylistDetails.class.getFields()));
    }

    public String id;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> tracks = new ArrayList<>();
    /** The shuffled play order, as list positions; used while shuffleMode is SHUFFLE. */
    private int[] playOrder = new int[0];
    private int currentIndex = -1;

    /** Makes sure the random source that shuffling draws from exists. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the screen's track arrays hold an entry of type "playlist" to expand. */
    public static boolean isExpandable(Activity activity, int typesRes, int filesRes) {
        String[] types = activity.getResources().getStringArray(typesRes);
        String[] files = activity.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.ofType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private void setItems(List<AudioItem> newItems) {
        tracks.clear();
        tracks.addAll(newItems);
        playOrder = new int[tracks.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
        currentIndex = -1;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this one: it has the same id. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other playlist holds the same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order; the current track, if any, comes first. */
    public void shuffle() {
        ensureInitialized();
        for (int i = playOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = playOrder[i];
            playOrder[i] = playOrder[j];
            playOrder[j] = swap;
        }
        for (int i = 1; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                playOrder[i] = playOrder[0];
                playOrder[0] = currentIndex;
            }
        }
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        for (int position = 0; position < tracks.size(); position++) {
            if (trackAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under
     * ONE_TRACK; past the last track the order starts over under ALL_TRACKS or when the user
     * asked, and otherwise there is no current track.
     */
    public void advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int position = positionOf(currentIndex) + 1;
        if (position < tracks.size()) {
            currentIndex = trackAt(position);
        } else {
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? trackAt(0) : -1;
        }
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? tracks.size() - 1 : position);
    }

    /**
     * Builds a playlist from the four track arrays of a screen, expanding its "playlist"
     * entries.
     */
    public static class PlaylistExpander extends PlaylistDetails {
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] entryFiles = new String[0];
        private String[] entryTitles = new String[0];
        private String[] entryDescriptions = new String[0];
        private String[] entryTypes = new String[0];
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean failed;

        /** For a screen: its key, owner and modes are set on the fields. */
        public PlaylistExpander(Activity activity) {
            this(null, "");
        }

        /** For a playlist manager: the expanded playlist keeps the id and title. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title == null ? "" : title;
        }

        /** Takes the tracks from the screen's four string arrays. */
        public PlaylistExpander withResources(Activity activity, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = activity.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Takes the tracks from the four arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            entryFiles = files;
            entryTitles = titles;
            entryDescriptions = descriptions;
            entryTypes = types;
            return this;
        }

        /**
         * Builds the playlist. Entries of type "playlist" are fetched and replaced by their
         * tracks; null when one cannot be fetched or the expansion is cancelled.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < entryFiles.length && !cancelled; i++) {
                    AudioItem item = new AudioItem();
                    item.uri = entryFiles[i];
                    item.title = i < entryTitles.length ? entryTitles[i] : "";
                    item.description = i < entryDescriptions.length ? entryDescriptions[i] : "";
                    item.source = AudioItem.Source.ofType(i < entryTypes.length ? entryTypes[i] : null);
                    if (item.source != AudioItem.Source.PLAYLIST) {
                        list.add(item);
                    } else if (expandMode == ExpandMode.AUTOMATIC) {
                        list.addAll(fetchM3u(item));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist();
                for (Field field : PlaylistDetails.class.getFields()) {
                    field.set(playlist, field.get(this));
                }
                playlist.id = key;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.setItems(list);
                return playlist;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                return null;
            } finally {
                running = false;
            }
        }

        /** The tracks of a remote M3U playlist; #EXTINF lines give their titles. */
        private List<AudioItem> fetchM3u(AudioItem entry) throws IOException {
            List<AudioItem> list = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem item = new AudioItem();
                        item.uri = new URL(new URL(entry.uri), line).toString();
                        item.title = trackTitle != null ? trackTitle : line.substring(line.lastIndexOf('/') + 1);
                        item.description = entry.description;
                        list.add(item);
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return list;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isStarted() {
            return started;
        }

        /** Not built yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isWaiting() {
            return !started;
        }

        public boolean isStarting() {
            return !started;
        }

        public boolean isExpanding() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public boolean isLoading() {
            return running;
        }

        /** Built without a playlist, though not cancelled. */
        public boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files and reads it back, with the time it
     * was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCEL_REQUESTED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void finish() {
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** Reads the saved file; its playlist comes from getPlaylist. */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            saving = false;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                json = new JSONObject(data.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                for (Field field : STRING_FIELDS) {
                    if (json.has(field.getName())) {
                        field.set(p, json.getString(field.getName()));
                    }
                }
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                List<AudioItem> list = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.getString("title");
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    item.description = o.getString("description");
                    item.uri = o.getString("uri");
                    item.source = AudioItem.Source.valueOf(o.getString("source"));
                    list.add(item);
                }
                p.setItems(list);
                p.setCurrentIndex(json.getInt("currentIndex"));
                playlist = p;
                return p;
            } catch (JSONException | ReflectiveOperationException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist under the file name, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("uri", item.uri)
                            .put("source", item.source.name()));
                }
                JSONObject o = new JSONObject().put("timestamp", timestamp);
                for (Field field : STRING_FIELDS) {
                    o.put(field.getName(), field.get(playlist));
                }
                o.put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException | ReflectiveOperationException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Cancelled, or asked to cancel. */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED || state == LoaderState.CANCEL_REQUESTED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isActive() {
            return state == LoaderState.RUNNING;
        }

        public boolean isStarted() {
            return state != LoaderState.PENDING;
        }

        /** Not begun yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean hasPendingWork() {
            return state == LoaderState.PENDING;
        }

        public boolean isStarting() {
            return state == LoaderState.PENDING;
        }

        public boolean isWaiting() {
            return state == LoaderState.PENDING;
        }

        public boolean isStalled() {
            return state == LoaderState.PENDING;
        }

        /** Asked to cancel, and not yet stopped. */
        public boolean isStopping() {
            return state == LoaderState.CANCEL_REQUESTED;
        }

        /** Reading a saved playlist. */
        public boolean isLoading() {
            return state == LoaderState.RUNNING && !saving;
        }

        public boolean isReading() {
            return isLoading();
        }

        public boolean isDownloading() {
            return isLoading();
        }

        public boolean isParsing() {
            return isLoading();
        }

        /** Writing the playlist. */
        public boolean isSaving() {
            return state == LoaderState.RUNNING && saving;
        }

        public boolean isWriting() {
            return isSaving();
        }
    }
}
