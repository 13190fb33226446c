/*
 * Keeps the per-URL state of audio downloads in an access-ordered LinkedHashMap whose eviction
 * hook deletes an evicted item's downloaded file in the background. Every setter goes through
 * item, which creates a missing item and counts as a use, and then tells statusListener the item's
 * status. Reads through getItem also count as uses, but containsKey does not. save, load and
 * mergeFrom all go through toJson and putJson.
 */
package com.lorrania.pake;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio items of one cache file, keyed by the audio URL, least recently used first. It holds at
 * most maxSize items: one more drops the least recently used one and deletes its downloaded file.
 * A cache file is the JSON array of the items, in that order.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0, every put evicts the entry it has just added, so EMPTY never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    /**
     * The third argument, true, selects access order: get and put move an entry to the end, so
     * iteration and eviction run from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // The check runs after each insertion, so the map briefly holds one entry more than
            // maxSize. With maxSize 2, keys a then b, a read of a and then a put of c, it evicts
            // b.
            if (size() <= AudioCacheMap.this.maxSize) {
                return false;
            }
            // Only downloaded items have a file to remove; the entry is dropped either way, before
            // the asynchronous delete finishes.
            if (eldest.getValue().downloaded) {
                deleteFile(eldest.getKey(), getPath(eldest.getValue()));
            }
            return true;
        }
    };

    public interface DeleteListener {
        void onDeleteFinished(String key, String filePath, boolean success);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String filePath) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleteFinished(key, filePath, success);
                }
            }
        }).execute(new String[]{filePath});
    }

    /**
     * The item under key, added as a new READY item when the key is new.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Sends the status even when only progress or the downloaded flag changed, so a listener can
     * see the same status twice in a row.
     */
    private void changed(String key, CacheItem item) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    /**
     * Unlike the other setters, this one does not notify the listener.
     */
    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized boolean containsKey(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A miss returns a fresh default item that is not stored, so a read never adds a key. A
        // hit returns the stored object itself.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        // An item without a file name has no path; the result is the empty string rather than the
        // bare directory.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrania.pake/audio").getPath();
    }

    /**
     * A new name, not used in the folder yet, with the extension of the URL's file name.
     */
    public String createFileName(String key) {
        // The extension comes from the URL, for example mp3 for one ending in /first.mp3. When the
        // URL has none, the name is a bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name;
        do {
            name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        } while (new File(getDirectory(), name).exists());
        return name;
    }

    /**
     * Puts copies of the other map's items into this one, over its own.
     */
    public void mergeFrom(AudioCacheMap other) {
        try {
            // The JSON round trip gives this map new CacheItem objects and locks each map in turn,
            // never both at once. The other map's items arrive in its order and become this map's
            // most recently used, overwriting equal keys; puts beyond maxSize evict this map's
            // oldest items. The listener is not told.
            putJson(other.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration does not count as access, so the array lists items from least to most recently
        // used without reordering them.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * Entries are put in array order, so the last element ends up most recently used, matching the
     * order toJson wrote.
     */
    synchronized void putJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            // A missing field throws JSONException and an unknown status name throws
            // IllegalArgumentException midway, leaving earlier elements already in the map.
            this.items.put(object.getString("key"), item);
        }
    }

    /**
     * Writes the map to the cache file of that name in the app's files folder.
     */
    void save(Context context, String fileName) throws IOException, JSONException {
        // Mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = context.openFileOutput(fileName, 0)) {
            out.write(toJson().getBytes("UTF-8"));
        }
    }

    /**
     * Puts the items of the cache file of that name in the app's files folder into the map.
     */
    void load(Context context, String fileName) throws IOException, JSONException {
        // The buffer is sized from the file's length cast to int, and readFully fills it exactly,
        // so the whole file is read in one piece.
        byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            in.readFully(data);
        }
        putJson(new String(data, "UTF-8"));
    }
}
