/*
 * Mutable record of one cache entry, which starts with READY status, an empty path, keep false and
 * progress zero.
 */
package com.valdador.cintarasul;

// one cached audio entry, keyed by its URI
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public Status status = Status.READY;
    public String path = "";
    public boolean keep;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
