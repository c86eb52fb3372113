/*
 * Callback that AudioCacheMap.setStatus invokes with the key and the new status.
 */
package com.valdador.cintarasul;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
