/*
 * Loads a saved cache file on IntentService's worker thread and reports the result by local
 * broadcast. onHandleIntent parses the FILENAME file with read into a new AudioCacheMap that has
 * no listener, then hands it to AudioCacheService.registerMap. It sends LOADED, FILE_NOT_FOUND or
 * ERROR, carrying FILENAME and the request's MERGE_AND_DELETE flag (false if absent). read is also
 * called by AudioCacheUpdater and parses the lines that AudioCacheSaver.write produces.
 */
package com.valdador.cintarasul;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// reads the app's file FILENAME into a new map and registers it under that name
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
        Intent resultIntent = new Intent("com.valdador.cintarasul.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
        } catch (FileNotFoundException ex) {
            // This is caught ahead of the IOException branch because it is a subclass of
            // IOException. A file that was never written lands here, and then nothing is
            // registered.
            resultIntent.setAction("com.valdador.cintarasul.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | RuntimeException ex) {
            resultIntent.setAction("com.valdador.cintarasul.AudioCacheLoader.broadcast.ERROR");
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
        resultIntent.putExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    // reads the lines AudioCacheSaver writes
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields. A line with fewer than four fields throws
                // ArrayIndexOutOfBoundsException and an unknown status name throws
                // IllegalArgumentException, and both are reported as ERROR.
                String[] fields = line.split("\t", -1);
                map.setTempPath(fields[0], fields[1]);
                map.setKeep(fields[0], Boolean.parseBoolean(fields[2]));
                map.setStatus(fields[0], CacheItem.Status.valueOf(fields[3]));
            }
        }
        return map;
    }
}
