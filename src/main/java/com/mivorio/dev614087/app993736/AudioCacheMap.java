/*
 * Keeps the per-URL download records of one cache (file name, cached flag, state, size, progress)
 * in an access-ordered LinkedHashMap. Iteration runs from the least to the most recently touched
 * record, and an overflow evicts the oldest record and deletes its file. Every access takes the
 * map's own lock, and status changes reach statusListener outside that lock. writeTo and readFrom
 * persist the records as JSON in that order, which restores their recency when read back.
 */
package com.mivorio.dev614087.app993736;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: the downloaded tracks by URL, the least recently used first. When
 * it is full, the oldest entry and its file go. Readers on other threads get copies of items.
 */
class AudioCacheMap {

    interface DeletionListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any entry created here is evicted by the same put. A new entry has no file
     * name yet, so no file is touched and EMPTY always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeletionListener deletionListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
        // The third argument makes gets as well as puts move an entry to the end. So
        // getItemStatus, isCached and getItem all count as use, while hasKey, through containsKey,
        // does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put of a new key: with capacity 3, creating a fourth key
                // removes the eldest. Its file, if it has a name, is deleted and the listener is
                // told whether that worked; the entry goes either way.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.fileName != null) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deletionListener != null) {
                        AudioCacheMap.this.deletionListener.onFileDeleted(item.key, file.getAbsolutePath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Every setter creates missing entries through here, so setting anything on an unknown key
     * adds it and may evict another.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the other map's entries, which are the more recent; an entry whose file this map
     * holds keeps it.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem own = items.get(item.key);
                // An entry is replaced unless this map has the file and the other does not. Own
                // cached and other not cached keeps own; in every other case the other's copy wins
                // and, being put, becomes the most recent.
                if (own == null || !own.cached || item.cached) {
                    items.put(item.key, item.copy());
                }
            }
        }
    }

    synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    void setItemStatus(String key, CacheItem.CacheState state) {
        // Only the write is locked; the listener runs after the lock is released.
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The audio folder of the app's files on external storage.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev614087.app993736/files/audio";
    }

    /**
     * A name that no entry and no file has, with the URL's extension: a1.mp3, a2.mp3, ...
     */
    synchronized String generateFileName(String url) {
        // For .../tracks/song.mp3 the extension is .mp3; a last segment without a dot gives none.
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // Counting starts past the entry count: with 2 entries it tries a3.mp3, then a4.mp3, until
        // a name is free both on disk and in the index.
        for (int n = items.size() + 1; ; n++) {
            String name = "a" + n + extension;
            if (!new File(getDirectory(), name).exists() && !isNameTaken(name)) {
                return name;
            }
        }
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * The file's path, or "" when the track has no file name yet.
     */
    synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName == null ? "" : getDirectory() + "/" + item.fileName;
    }

    synchronized String getCachedName(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    void setItemSize(String key, int size) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            state = item.state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    void setItemProgress(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).progress = progress;
        }
        // Progress is stored first, then the state is set and the listener is called once.
        setItemStatus(key, state);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty(), never null, and, unlike the setters, adds no
        // entry.
        return item == null ? CacheItem.empty() : item.copy();
    }

    /**
     * Writes the index as JSON, through a temporary file.
     */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            // Entries are written in iteration order, least recent first; readFrom re-creates them
            // in that order, so recency survives a round trip.
            for (CacheItem item : items.values()) {
                // org.json drops a key whose value is null, so an entry with no file name is saved
                // without a fileName key.
                entries.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("size", item.size).put("progress", item.progress));
            }
            // The old index stays intact until the rename replaces it, so a failed write never
            // leaves a half-written file under the real name.
            File temporary = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads an index written by writeTo. A download that was running when it was saved is queued
     * again.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // The current capacity applies while reading. An index saved with more entries than that
        // evicts its oldest ones as they are re-created, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray entries = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                // The null default keeps an entry that was saved without a name nameless.
                item.fileName = entry.optString("fileName", null);
                item.cached = entry.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.size = entry.getInt("size");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
