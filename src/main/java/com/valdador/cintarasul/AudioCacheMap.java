/*
 * Keeps CacheItem records in a ConcurrentHashMap. The first setter that names a key creates its
 * item, while lookups never create one. Of the setters, only setStatus calls itemListener, and
 * only when one is set. Temp paths depend only on the key and a fixed folder.
 */
package com.valdador.cintarasul;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// the cache items by key
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String key, String filename, boolean success);
    }

    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    MapListener mapListener;
    StatusListener itemListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem item(String key) {
        // computeIfAbsent is atomic in ConcurrentHashMap, so setters racing on a new key get the
        // same item.
        return items.computeIfAbsent(key, CacheItem::new);
    }

    public boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is new on each call and is not stored, so changing it leaves the map
        // untouched; an unknown key therefore gives an empty path.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (itemListener != null) itemListener.onStatusChanged(key, status);
    }

    public void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    // the item is kept once it is downloaded
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    // downloads go to a folder under the app's cache directory, which is java.io.tmpdir on Android
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String getTempPath(String key) {
        // nameUUIDFromBytes gives a name-based UUID from the UTF-8 bytes, so the same key always
        // yields the same file name, made of hex digits and dashes.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    public void setTempPath(String key, String path) {
        item(key).path = path;
    }

    // the other map's items join this one, replacing those under the same key
    public void mergeFrom(AudioCacheMap other) {
        // putAll puts the other map's CacheItem objects themselves into this map, so afterwards
        // both maps share those items.
        items.putAll(other.items);
    }
}
