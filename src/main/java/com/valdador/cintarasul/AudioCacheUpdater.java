/*
 * Marks one key as downloaded in a cache file and broadcasts SAVED or ERROR with all the request's
 * extras, running as a foreground service like AudioCacheSaver. It changes the map registered
 * under AUDIO_CACHE_FILENAME if there is one, otherwise a map freshly read from the file. It then
 * rewrites the whole file.
 */
package com.valdador.cintarasul;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdador.cintarasul.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valdador.cintarasul.extra.KEY");
        // the result carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they were given
        Intent resultIntent = new Intent("com.valdador.cintarasul.AudioCacheUpdater.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A registered map is updated in memory as well as on disk, while a map read here is
            // written and then dropped.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // A missing file gives an empty map, so the first download creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setTempPath(key, intent.getStringExtra("com.valdador.cintarasul.extra.PATH"));
            map.setKeep(key, true);
            // Status is set last, so a listener it notifies already finds the path and keep flag
            // in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            resultIntent.setAction("com.valdador.cintarasul.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | RuntimeException ex) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
