package com.norridor.kumpulanlagureligiramadhan;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items, keyed by URL, in the order they were last used. Past its capacity,
 * the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /** Told when the map has deleted the file of an item it dropped. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String safePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheController.CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<>(16, 0.75f, true);
    }

    public synchronized boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    /** Whether the item's whole file is on the device. */
    public synchronized boolean isCached(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.complete;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    /**
     * The full path of a file in the cache: that of the item of the URL, or of the file whose
     * name, as an item's fileName holds it, is given; an empty string for neither.
     */
    public synchronized String getPath(String urlOrFileName) {
        if (contains(urlOrFileName)) {
            String name = items.get(urlOrFileName).fileName;
            return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
        }
        boolean isName = urlOrFileName != null && urlOrFileName.length() > 0 && urlOrFileName.indexOf('/') < 0;
        return isName ? new File(getDirectory(), urlOrFileName).getPath() : "";
    }

    /** The URL of the item whose file is at the path, or an empty string. */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String name = entry.getValue().fileName;
            if (name.length() > 0 && new File(getDirectory(), name).getPath().equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A path in the cache directory for the URL's file, unique to the URL. */
    public String createPath(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public void setState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /** Sets where the item's file is; it is kept by its name in the cache directory. */
    public synchronized void setPath(String url, String path) {
        obtain(url).fileName = new File(path).getName();
    }

    public synchronized void setComplete(String url, boolean complete) {
        obtain(url).complete = complete;
    }

    public synchronized void setSize(String url, int size) {
        obtain(url).size = size;
    }

    public void setSizeAndState(String url, int size, CacheItem.CacheState state) {
        setSize(url, size);
        setState(url, state);
    }

    /** Takes in the other map's items; where both hold a URL, the other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            trim();
        }
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String name = eldest.getValue().fileName;
            if (name.length() > 0) {
                String path = new File(getDirectory(), name).getPath();
                File file = new File(path);
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    /** The items as JSON, for the cache file. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("file", item.fileName)
                    .put("size", item.size)
                    .put("complete", item.complete)
                    .put("state", item.state.name()));
        }
        return new JSONObject().put("items", array).toString();
    }

    /** Reads the items that toJson wrote. */
    public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = o.getString("file");
            item.size = o.getInt("size");
            item.complete = o.getBoolean("complete");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
