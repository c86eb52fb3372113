/*
 * Keeps a cache map of downloaded audio items for one named cache file, and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services through
 * intents. Their results come back as local broadcasts, and this service passes them on as its own
 * AudioCache broadcasts. Requests come in as actions to onStartCommand or as calls on a bound
 * instance. download raises activeDownloads and puts the service in the foreground; each finished,
 * cancelled or failed download lowers the count. When the count reaches zero, any unsaved changes
 * are saved and the foreground notification is removed. A static registry maps cache filenames to
 * their maps, so the saver and loader can reach the same map object by name.
 */
package com.valdador.cintarasul;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through CacheServiceBinder from onBind; started clients send
 * action intents. The receivers are registered with LocalBroadcastManager, which delivers on the
 * main looper, so the bookkeeping fields below are updated from those callbacks and from direct
 * calls.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;  // the filename being saved, used to match the saver broadcasts
    /**
     * Set only when a saver SAVED broadcast matches savingFilename; hasChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename; // the filename being loaded, used to match the loader broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    /**
     * An empty name means an anonymous cache, which startSaver refuses to save. Download intents
     * carry this name, so the downloader receiver can tell its own downloads from those of other
     * files.
     */
    String currentFilename = "";
    /**
     * Read after each save ends, which then starts a loader for it; startLoader and a matching
     * LOADED clear it back to empty.
     */
    private String queuedFilename = "";
    /**
     * Bumped by itemListener on every status change and after a load or merge, so the map counts
     * as unsaved until a later save completes.
     */
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Keys with a download in flight. Every removal nulls the set once it is empty and addPending
     * recreates it, so code must check for null rather than for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Balances startForeground calls in download against finished, cancelled or failed downloads;
     * every decrement clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Process-wide and created lazily by registerMap, so it stays null until the first
     * registration; getMap handles that case.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry, and a null or empty filename is ignored, so anonymous caches
     * are never registered. For example, registerMap("a", m) stores m, and registerMap("a", null)
     * drops it.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts when a download
     * belongs to another cache file. All three actions release the key's pending slot only if this
     * service still tracks it, so an untracked key never lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdador.cintarasul.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valdador.cintarasul.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.valdador.cintarasul.extra.PATH");

                    // if there is an autoplay intent, use it
                    boolean autoplay = intent.getBooleanExtra("com.valdador.cintarasul.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.valdador.cintarasul.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips autoplay; the status
                                // forwarding below still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // forward status changes
                    if (isDownloading(key)) {
                        // Removing the key before the broadcast makes isDownloading false for any
                        // client that reacts to it right away.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // With two downloads started, the counter is 2. The first result lowers it
                        // to 1 and the service stays in the foreground; the second lowers it to 0,
                        // which saves if changed and calls stopForeground(true), removing the
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key is still reported as downloaded so clients update, but
                        // the counter is left alone because no startForeground is matched to it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valdador.cintarasul.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdador.cintarasul.extra.KEY");
                // A cancel or error for a key this service does not track is ignored entirely.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.valdador.cintarasul.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdador.cintarasul.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A download broadcast belongs to this service's map when its AUDIO_CACHE_FILENAME equals
     * currentFilename, or when the current map already has the URI loaded. Otherwise the map is
     * left untouched, apart from handing DOWNLOADED results to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check whether the download belongs to the current cache file
            String filename = intent.getStringExtra("com.valdador.cintarasul.extra.AUDIO_CACHE_FILENAME");
            // When the cache is anonymous, download sends an empty AUDIO_CACHE_FILENAME, and
            // "".equals("") still counts as the current file.
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));

            if ("com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
                // Adding the key to pendingDownloads lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast see isDownloading as true. addPending is a set add, so a key already
                // added by download is not stored twice.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // update this cache map only if the item belongs to it
                    if (isCurrentFilename || cacheMap.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH");
                        // The downloaded file is marked as kept; delete later reverses this with
                        // setKeep(false).
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // if there is an autoplay intent, use it
                        boolean autoplay = intent.getBooleanExtra("com.valdador.cintarasul.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.valdador.cintarasul.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // track active downloads and balance the start of the download with this method
                        boolean balanceStart = isCurrentFilename || isDownloading(fromUri);
                        // forward status changes
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // The DOWNLOADED broadcast goes out even when balanceStart is false, so
                        // clients learn of results from downloads this service did not start.
                        broadcastDownloaded(fromUri, toPath);
                        // update the active downloads count
                        if (balanceStart) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // if the download belongs to another cache file, let the updater record it there
                    if (!isCurrentFilename) {
                        String toPath = intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent =
                                    new Intent("com.valdador.cintarasul.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());   // copies the file downloader data
                            // These explicit puts come after putExtras, so they override any
                            // same-named extras copied from the downloader intent.
                            updaterIntent.putExtra("com.valdador.cintarasul.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.valdador.cintarasul.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.valdador.cintarasul.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.valdador.cintarasul.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isLoaded(fromUri))) {
                    // setProgress takes ints, so the byte counts are narrowed with a cast; for
                    // 512000 of 1024000 bytes the bar shows half.
                    long downloaded = intent.getLongExtra("com.valdador.cintarasul.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.valdador.cintarasul.extra.TOTAL_BYTES", 0);
                    // extract the target filename only to show it to the user
                    String toPath = intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        displayName = toPath;
                        // "/x/cache/song.mp3" gives "song.mp3". A path with no slash falls back to
                        // the last backslash, so "a\\b.mp3" gives "b.mp3". A path with neither
                        // separator is shown whole.
                        int separatorIndex = displayName.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = displayName.lastIndexOf('\\');
                        if (separatorIndex >= 0) displayName = displayName.substring(separatorIndex + 1);
                    }
                    // buildNotification returns one shared builder, so this content text stays on
                    // it until download resets it to empty.
                    Notification notification = buildNotification()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.valdador.cintarasul.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isLoaded(fromUri)) {
                        // The status is set whenever the map owns the item, but the counter is
                        // lowered only for the current file or a tracked key.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFilename || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valdador.cintarasul.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isLoaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI; otherwise the
                        // generic error broadcast carries an empty FILE extra.
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(fromUri, message);
                        else
                            broadcastError();
                        if (isCurrentFilename || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With a change at 1000 and a save at 900, this returns true. A save completing at 1200 makes
     * it false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last active download ends and from onDestroy, so a burst of downloads leads
     * to one save at most.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A request for a file whose save is still running is dropped, not queued, and only the saver
     * broadcasts clear savingFilename. The map is registered before the saver starts because the
     * saver finds the map through the registry.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // do not attempt to save an anonymous cache
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // the saver looks the map up in the registered maps
            registerMap(filename, map);
            intent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    public static AudioCacheMap getMap(String filename) {
        // Returns null for a null or empty name, for a name that was never registered, and before
        // the first registration.
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Acts only on broadcasts whose filename matches savingFilename. All three outcomes clear it
     * and start any queued load, but only SAVED advances lastSaveTime, so after a cancel or error
     * hasChanged stays true and the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdador.cintarasul.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // check if this broadcast belongs to a saving operation that was started here
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // consider the current version saved, and broadcast the event
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing this lets startSaver accept the next save of the same file.
                    savingFilename = "";
                    // check if something was queued for loading after this save operation was completed
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valdador.cintarasul.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // check if this broadcast belongs to a saving operation that was started here
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // check if something was queued for loading after this save operation was completed
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valdador.cintarasul.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // check if something was queued for loading after this save operation was completed
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, a file other than the current one is folded
     * into the current map and then deleted. Without it, the load is accepted only for the current
     * file. CANCELLED, FILE_NOT_FOUND and ERROR are reported only for the plain load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdador.cintarasul.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then delete the loaded file
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                // The listeners are re-pointed so status changes and deletion
                                // results from the adopted map reach this service.
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;
                                if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged file is deleted.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (!success) {
                                                // Deletion runs in the background; only a failure is
                                                // reported, as an error broadcast keyed by the path.
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // mark the merged file as not found
                                markNotFound(AudioCacheService.this, filename);
                                // also, remove the cache map from the registered cache maps
                                if (cacheMaps != null) cacheMaps.remove(filename);
                                // The merged map differs from anything saved, so it is marked as
                                // changed for the next saveCurrent. loadingFilename is not touched
                                // in this mode.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If the registry holds a different map object for this name than
                        // cacheMap, the current entries are merged into it before it is adopted;
                        // if it holds the same object, nothing is merged.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.valdador.cintarasul.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valdador.cintarasul.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                // In merge mode a missing file is only recorded and no error is broadcast;
                // markNotFound tolerates a null filename.
                if (intent.getBooleanExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.valdador.cintarasul.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
                // Errors while loading a file for merging are ignored.
                if (!intent.getBooleanExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Reads the "notfound_" + filename flag from the "AudioCacheService" preferences; an empty
     * filename always yields false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean value = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) value = prefs.getBoolean("notfound_" + filename, false);
        }
        return value;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply commits the change to memory at once and writes it to disk in the
                    // background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused. It uses the "audio_cache" channel, which onCreate creates on API 26
     * and later; the notification is ongoing and alerts only once while it is being updated.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String key) {
        // An ArraySet ignores duplicate keys, so a key added both by download and by the
        // DOWNLOADING broadcast is held once.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Maps handed to this service get this listener, so their file deletions end in either a
     * DELETED broadcast or an error message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        // broadcasts the result of deletions made by the cache map
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set here. If this
     * line moved above it, the map would receive null. onCreate replaces this map if it is
     * AudioCacheMap.DEFAULT_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map in onCreate, setCurrentFile and the merge path. Every status
     * change marks the map unsaved, is broadcast, and is passed to the optional listener field.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // any status change makes the map modified
            lastChangeTime = System.currentTimeMillis();
            // forward the event to the clients
            broadcastStatusChange(key, status);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the enum name; onStartCommand's SET_ITEM turns the same kind of string back with
        // Status.valueOf.
        intent.putExtra("com.valdador.cintarasul.extra.STATUS", status.name());
        intent.putExtra("com.valdador.cintarasul.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdador.cintarasul.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdador.cintarasul.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the download extras, so clients can read a deletion with the same FROM_URI and
     * TO_PATH keys.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FROM_URI", key);
        intent.putExtra("com.valdador.cintarasul.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage; receivers can tell the two apart by the
     * missing ERROR_MESSAGE and the empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valdador.cintarasul.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For an unregistered name, a fresh empty map is created, registered and loaded, and the
     * previous map is dropped without merging; the loader's LOADED broadcast then calls this again
     * with preservePreviousResults set. currentFilename is assigned before returning, so that
     * later LOADED broadcast matches it.
     */
    final void setCurrentFile(String filename, boolean preservePreviousResults) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            if (preservePreviousResults && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * A second request for the file already loading is ignored. The loader starts with
     * startService, unlike the saver and updater, which use startForegroundService.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // do not start the loader multiple times
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.valdador.cintarasul.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // the queued file is being loaded now
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Returns true if the key is already downloading, if an existing cached file is reused, or
     * once a download starts. It returns false when there is no map, the key is empty, or the
     * network is unavailable. A reuse happens only when overwrite is false and the cached file
     * still exists; the item then becomes READY and ALREADY_IN_CACHE is broadcast.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloading(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                String cachedPath = cacheMap.getPath(key);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                Notification notification = buildNotification()
                        .setContentText("")
                        .build();
                // Each increment here is matched by a decrement in one of the receivers when the
                // download finishes, is cancelled or fails.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not needed
                // either way.
                cacheDirectory.mkdirs();
                String path = cacheMap.getTempPath(key);
                cacheMap.setTempPath(key, path);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.valdador.cintarasul.extra.FROM_URI", key);
                downloadIntent.putExtra("com.valdador.cintarasul.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.valdador.cintarasul.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valdador.cintarasul.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.valdador.cintarasul.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.valdador.cintarasul.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) downloadIntent.putExtra("com.valdador.cintarasul.extra.AUTOPLAY_INTENT", pendingIntent);
                // the overwrite decision is taken above
                downloadIntent.putExtra("com.valdador.cintarasul.extra.OVERWRITE", false);
                // Tells the downloader to reject responses of type text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valdador.cintarasul.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // Added after the service starts, so the downloader's own DOWNLOADING broadcast
                // adds the same key again, which the set ignores.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    final boolean isDownloading(String key) {
        // False whenever the set is null, which is its state after the last pending key is
        // removed.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdador.cintarasul.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdador.cintarasul.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdador.cintarasul.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder around this same service instance.
        return new CacheServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;  // yes, allow reconnections to this Service
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every receiver registration below and every broadcast go through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the channel for receiving the download notifications
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map built by the field initializer survives unless it is DEFAULT_MAP; the item
        // listener is attached to whichever map ends up current.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valdador.cintarasul.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valdador.cintarasul.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valdador.cintarasul.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valdador.cintarasul.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valdador.cintarasul.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valdador.cintarasul.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Each receiver's matching filename is reset as it is registered, so no stale save or
            // load blocks a new one.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valdador.cintarasul.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valdador.cintarasul.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valdador.cintarasul.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valdador.cintarasul.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.valdador.cintarasul.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valdador.cintarasul.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valdador.cintarasul.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, and savingFilename is cleared so that saveCurrent below is
     * not blocked by a save still under way. The result of that final save is not received here.
     * The listeners are then detached so the map no longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the current list to the designated file if it has some unsaved changes
        saveCurrent();

        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; it has no further effect.
        if (action.equals("com.valdador.cintarasul.AudioCache.action.START")) {
        } else if (action.equals("com.valdador.cintarasul.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the save always starts, subject to startSaver's checks; with
            // it, the save starts only when hasChanged is true. An empty filename falls back to
            // the current file.
            if (!intent.getBooleanExtra("com.valdador.cintarasul.extra.ONLY_IF_CHANGED", false) || hasChanged()) saveCache(filename);
        } else if (action.equals("com.valdador.cintarasul.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valdador.cintarasul.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.valdador.cintarasul.AudioCache.action.SET_ITEM")) {
            // Status.valueOf throws IllegalArgumentException for a name that is not a constant,
            // and NullPointerException when STATUS is missing.
            setItemStatus(intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI"),
                    CacheItem.Status.valueOf(intent.getStringExtra("com.valdador.cintarasul.extra.STATUS")));
        } else if (action.equals("com.valdador.cintarasul.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdador.cintarasul.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdador.cintarasul.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.valdador.cintarasul.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.valdador.cintarasul.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    final void saveCache(String filename) {
        // Skips the hasChanged check, so callers decide whether a save is needed; an anonymous or
        // already-saving file is still refused.
        startSaver(filename, cacheMap);
    }

    public final CacheItem getItem(String key) {
        // These accessors fall back to empty values when cacheMap is null, which is the case after
        // onDestroy.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setProgress(String key, int percent) {
        if (cacheMap != null) cacheMap.setProgress(key, percent);
    }

    public final boolean isLoaded(String key) {
        if (cacheMap != null)
            return cacheMap.isLoaded(key);
        else
            return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null)
            return cacheMap.isCached(filename);
        else
            return false;
    }

    public final String getPath(String filename) {
        if (cacheMap != null)
            return cacheMap.getPath(filename);
        else
            return "";
    }

    public final void setKeep(String key, boolean keep) {
        if (cacheMap != null) cacheMap.setKeep(key, keep);
    }

    public final boolean downloadDefault(String key) {
        // Default download: no overwrite, no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    /**
     * Returns false only when the key is empty or not cached. For a cached key it returns true
     * even if the path is empty or the file is gone. An existing file is deleted in the
     * background, and its callback later resets the item to READY, unkept, and broadcasts DELETED
     * or an error. A missing file resets the item at once without a broadcast.
     */
    public final boolean delete(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // if the deletion was successful, update the item and broadcast the event
                            if (success) {
                                cacheMap.setKeep(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                } else {
                    cacheMap.setKeep(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;

        }
        return false;
    }
}
