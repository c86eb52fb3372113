/*
 * Test-side Android host: the constructor makes AsyncTask work run in line, builds
 * AudioCacheService and registers one local receiver for every action the code broadcasts. start
 * hands an intent straight to the service's onStartCommand, then calls settle, which loops over
 * idling the main looper, building the services the code started and destroying those that stopped
 * themselves, until none is running and the looper is idle, or fails after 30 seconds. Each
 * received broadcast is appended to broadcasts, and notifications are snapshotted after every
 * broadcast and every start, so tests can read both in order with received.
 */
package com.valdador.cintarasul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Android's part, for the start and the tests: creates AudioCacheService, runs each service that the code starts,
// and idles the main looper until the work settles. It keeps each local broadcast and what each notification posted showed.
class Host {
    /**
     * Robolectric's application for the current test; AudioCacheService and every service started
     * from it use this context.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> notifications = new ArrayList<>();
    /**
     * Controllers of the services the code under test started, kept until each one calls stopSelf.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    /**
     * Incremented before each start, so the service sees ids 1, 2, 3 and so on, as it would from
     * Android.
     */
    private int startId;

    Host() {
        // AsyncTask work runs where the host can wait for it; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{
                "com.valdador.cintarasul.AudioCache.broadcast.STATUS_CHANGE",
                "com.valdador.cintarasul.AudioCache.broadcast.DOWNLOADING",
                "com.valdador.cintarasul.AudioCache.broadcast.DOWNLOADED",
                "com.valdador.cintarasul.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.valdador.cintarasul.AudioCache.broadcast.DELETED",
                "com.valdador.cintarasul.AudioCache.broadcast.LOADED",
                "com.valdador.cintarasul.AudioCache.broadcast.SAVED",
                "com.valdador.cintarasul.AudioCache.broadcast.CANCELLED",
                "com.valdador.cintarasul.AudioCache.broadcast.ERROR",
                "com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADING",
                "com.valdador.cintarasul.FileDownloader.broadcast.PROGRESS",
                "com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADED",
                "com.valdador.cintarasul.FileDownloader.broadcast.ERROR",
                "com.valdador.cintarasul.AudioCacheSaver.broadcast.SAVED",
                "com.valdador.cintarasul.AudioCacheSaver.broadcast.ERROR",
                "com.valdador.cintarasul.AudioCacheLoader.broadcast.LOADED",
                "com.valdador.cintarasul.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.valdador.cintarasul.AudioCacheLoader.broadcast.ERROR",
                "com.valdador.cintarasul.AudioCacheUpdater.broadcast.SAVED",
                "com.valdador.cintarasul.AudioCacheUpdater.broadcast.ERROR"})
            filter.addAction(action);
        // An intent matches a filter only when the filter has every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // NotificationManager keeps only the latest post for each id, so taking a snapshot
                // on every broadcast keeps progress states that later posts replace.
                keepNotifications();
            }
        }, filter);
    }

    // sends the intent to AudioCacheService as Android would, then lets the work settle
    void start(Intent intent) {
        // Called directly rather than through a ServiceController, so every start reaches the one
        // service built in the constructor.
        service.onStartCommand(intent, 0, ++startId);
        keepNotifications();
        settle();
    }

    // runs the services started meanwhile, each until it stops itself, and idles the main looper until all is done
    void settle() {
        // About 30 seconds of wall time, after which the loop gives up and throws.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Runs what is queued on the main looper, including AsyncTask results and the delivery
            // of local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Each intent the code passed to startService or startForegroundService is taken once,
            // and a new instance of the named service class is created and started with it.
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    running.add(Robolectric.buildService(serviceClass, started).create().startCommand(0, 1));
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            // Settled only when no started service is left and the looper has nothing queued;
            // otherwise the short sleep gives other threads time to post work.
            if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early without the work having settled.
                return;
            }
        }
        throw new IllegalStateException("the work did not settle: " + running.size() + " services still running");
    }

    private void keepNotifications() {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // a builder posts the same Notification again with other contents: keep what each one showed
            String shown = notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT)
                    + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            // The same snapshot is taken at every broadcast, so identical strings are stored once,
            // in the order they first appeared.
            if (!notifications.contains(shown)) notifications.add(shown);
        }
    }

    // the broadcasts of this action, in the order they came
    List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        // Matched by exact action string, keeping the order the broadcasts arrived in.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action)) intents.add(intent);
        return intents;
    }
}
