/*
 * Writes an AudioCacheMap held by AudioCacheService to a private app file and reports the result
 * by local broadcast. As a foreground service it posts its notification in onCreate, before any
 * intent is handled. onHandleIntent fetches the map by FILENAME and broadcasts SAVED only after
 * write succeeds. A missing map or an IOException gives ERROR, and both results carry FILENAME.
 */
package com.valdador.cintarasul;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

// writes the map registered under FILENAME to the app's file of that name
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    /**
     * Also used by AudioCacheUpdater. The notification has only a small icon, on channel
     * audio_cache.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
        Intent resultIntent = new Intent("com.valdador.cintarasul.AudioCacheSaver.broadcast.ERROR");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                resultIntent.setAction("com.valdador.cintarasul.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException ex) {
            }
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    // one line an item: key, path, keep flag and status, separated by tabs
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file, so it holds exactly the items present now, in the
        // map's unordered iteration order. read can parse them back only while keys and paths
        // contain no tab or newline.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (CacheItem item : map.items.values())
                writer.write(item.key + "\t" + item.path + "\t" + item.keep + "\t" + item.status.name() + "\n");
        }
    }
}
