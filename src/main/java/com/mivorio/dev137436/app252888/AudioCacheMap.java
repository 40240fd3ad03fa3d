/*
 * Keeps cache items in an access-ordered LinkedHashMap, so every get or put moves a key to the
 * newest end, and removeEldestEntry trims the oldest entry once past capacity. The item helper
 * creates items on demand, so every setter also adds its key. Setters change an item under this
 * map's lock, then call the status listener after releasing it. Items are saved and restored whole
 * with Java serialization through writeTo and readFrom, and file names come from getCacheKey as a
 * name-based UUID of the URL plus its extension.
 */
package com.mivorio.dev137436.app252888;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by remote URL, at most capacity of them: one more drops the item used
 * longest ago and deletes its downloaded file. Safe to use from any thread; the listener is told
 * of each change of status or saved position on the thread that made it.
 */
public class AudioCacheMap {
    /** Told when a dropped item's file was deleted, or could not be. */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** A placeholder that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before use, so a change made meanwhile cannot turn into a null
     * dereference.
     */
    CacheController.CacheStatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true argument gives access order, so get, put and putAll of an existing key all
        // count as use; even the synchronized getters reorder entries, and that is why they hold
        // the lock.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion. With capacity 2, adding a third key makes the size
                // 3, so the entry used longest ago is dropped.
                if (size() <= capacity) {
                    return false;
                }
                // Only a retained item has a file to delete; an unretained item is dropped from
                // the map without touching the disk.
                if (eldest.getValue().retained) {
                    File file = new File(getFilePath(eldest.getKey()));
                    // A file that is already gone counts as deleted, so success is false only when
                    // the file still exists after delete.
                    boolean success = file.delete() || !file.exists();
                    // This runs inside the put, on the caller's thread, with this map's lock held,
                    // so the callback runs under the lock.
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDelete(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** The item under key, added when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The stored file name derived from the key, fixed when the item is created.
            item.fileName = getCacheKey(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheStatus status) {
        // Called after the lock is released, so a listener that calls back into this map does not
        // run while the lock is held.
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Copies the other map's items into this one; they replace items under the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Locks the other map only long enough to copy it, then locks this one to add, never
        // holding both at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll can trigger eviction, which deletes the files of this map's oldest retained
            // items when the merged size passes capacity.
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Whether a downloaded file is kept for key. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.retained;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() without adding anything, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is told even when the status is unchanged.
        changed(key, status);
    }

    public synchronized void setRetained(String key, boolean retained) {
        item(key).retained = retained;
    }

    /** The playback position saved for key, or -1. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        CacheItem item;
        synchronized (this) {
            item = item(key);
            // An unchanged position returns early with no listener call, though item has still
            // created the item and marked it as used.
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        changed(key, item.status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key, status);
    }

    /** The name a URL's file is stored under; a stored name gives itself. */
    public String getCacheKey(String fromUri) {
        // A string with no slash is taken to be a stored name, so getCacheKey(getCacheKey(url))
        // equals getCacheKey(url), and getFilePath accepts either form.
        if (fromUri.indexOf('/') < 0) {
            return fromUri;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // nameUUIDFromBytes gives a name-based UUID, so the same URL always yields the same name.
        // A URL ending in .mp3 gets the UUID plus ".mp3"; a URL with no extension gets the bare
        // UUID.
        return UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))) + (extension.length() > 0 ? "." + extension : "");
    }

    /** Where the file of a URL, or of a stored name, is kept. */
    public String getFilePath(String key) {
        return new File(getCacheDirectory(), getCacheKey(key)).getPath();
    }

    public String getCacheDirectory() {
        // Under the app's external files folder, in the audio_cache subfolder.
        return new File(MivorioApplication.getContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /** Where the file of key is written while it downloads. */
    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // With no temp path stored, the result is the file path plus HttpDownloader.TEMP_SUFFIX;
        // this getter never adds the key.
        return item != null && item.tempPath != null ? item.tempPath : getFilePath(key) + HttpDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /** Adds the items that writeTo wrote. */
    @SuppressWarnings("unchecked")
    void readFrom(InputStream in) throws IOException {
        Map<String, CacheItem> read;
        try {
            // A stream that holds another type, or classes that cannot be found, becomes an
            // IOException.
            read = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            // Read items replace items under the same keys and go in in file order, oldest use
            // first, so recency survives a save and load; past capacity, the oldest are evicted.
            items.putAll(read);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // A plain LinkedHashMap copy is written instead of the anonymous subclass, which holds a
        // reference to this non-serializable map; the copy keeps the access order as its insertion
        // order.
        stream.writeObject(new LinkedHashMap<>(items));
        stream.flush();
    }
}
