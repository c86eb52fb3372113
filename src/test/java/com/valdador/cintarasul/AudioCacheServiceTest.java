/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves fixed bodies on a
 * free port. Each test drives the service either with start intents through Host, which settles
 * all follow-up work, or with direct calls on the instance reached by binding, followed by
 * host.settle(). The results are read from the local broadcasts Host recorded, from the files on
 * disk, from the recorded notifications and from the saved cache-map files. Each test gets a new
 * server and a new Host from setUp, so no broadcasts or items carry over between tests.
 */
package com.valdador.cintarasul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Its length, 20000, is the progress maximum that the download notification must show, as
     * checked in downloadFetchesEachFileOnceIntoTheCache.
     */
    private static final byte[] AUDIO_A = new byte[20000];
    private static final byte[] AUDIO_B = "another audio file".getBytes();
    private HttpServer server;
    private Host host;
    private AudioCacheService client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the real port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", AUDIO_A);
        serve("/b.mp3", "audio/mpeg", AUDIO_B);
        // Served as text/html so the download sees a type that is not audio; the expected error
        // message contains "text/html".
        serve("/page", "text/html", "<html></html>".getBytes());
        // an answer cut off in the middle of its body
        server.createContext("/cut.mp3", exchange -> {
            // A length of 0 means the size is not declared, so the client cannot tell from the
            // headers how long the body is.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO_B);
            exchange.getResponseBody().flush();
            // Throwing after part of the body has been flushed ends the exchange before the body
            // is complete, which the download must report as an error.
            throw new IOException("cut");
        });
        server.start();
        host = new Host();
        // Binding goes through onBind on the same instance that Host starts, so direct calls and
        // start intents reach one service, as asserted at the end of
        // startCreatesTheChannelAndBindingHandsTheServiceOn.
        client = bind();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declaring body.length gives a fixed-length response, so the client knows the full
            // size, e.g. 20000 for AUDIO_A.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns an IBinder, so the cast depends on AudioCacheService handing back a
        // CacheServiceBinder of itself.
        return ((CacheServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
    }

    private static Intent action(String name, String key) {
        // The URL is both where the file is fetched from and the key of its cache item.
        return new Intent("com.valdador.cintarasul.AudioCache.action." + name).putExtra("com.valdador.cintarasul.extra.FROM_URI", key);
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        // Only STATUS_CHANGE broadcasts whose FILE extra equals the key are kept, in the order
        // they arrived, so each key's history is separate.
        for (Intent intent : host.received("com.valdador.cintarasul.AudioCache.broadcast.STATUS_CHANGE"))
            if (key.equals(intent.getStringExtra("com.valdador.cintarasul.extra.FILE")))
                statuses.add(intent.getStringExtra("com.valdador.cintarasul.extra.STATUS"));
        return statuses;
    }

    private Intent last(String action) {
        List<Intent> intents = host.received(action);
        // With no broadcast of that action, get(-1) throws and the test fails.
        return intents.get(intents.size() - 1);
    }

    private PendingIntent autoplayIntent() {
        // autoplayed() later looks among the application's sent broadcasts for this "autoplay"
        // action to tell whether the service fired the PendingIntent.
        return PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        for (Intent intent : shadowOf(host.application).getBroadcastIntents())
            if ("autoplay".equals(intent.getAction())) return true;
        return false;
    }

    @Test
    public void startCreatesTheChannelAndBindingHandsTheServiceOn() {
        host.start(new Intent("com.valdador.cintarasul.AudioCache.action.START"));
        // The START action is what makes the service create the "audio_cache" notification
        // channel.
        assertNotNull(host.application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertSame(host.service, client);
    }

    @Test
    public void setItemChangesTheStatusAndBroadcastsIt() {
        String key = url("/a.mp3");
        host.start(new Intent("com.valdador.cintarasul.AudioCache.action.SET_ITEM")
                .putExtra("com.valdador.cintarasul.extra.FROM_URI", key)
                .putExtra("com.valdador.cintarasul.extra.STATUS", "QUEUED"));
        assertEquals(List.of("QUEUED"), statuses(key));
        assertEquals(CacheItem.Status.QUEUED, client.getItem(key).status);
        // After SET_ITEM the item is in the map (loaded) but not cached; setting keep alone makes
        // isCached true, without any download.
        assertTrue(client.isLoaded(key));
        assertFalse(client.isCached(key));
        client.setKeep(key, true);
        assertTrue(client.isCached(key));
    }

    @Test
    public void downloadFetchesEachFileOnceIntoTheCache() throws Exception {
        for (String path : new String[]{"/a.mp3", "/b.mp3"}) {
            String key = url(path);
            host.start(action("DOWNLOAD", key));
            // The same three statuses, in this order, are expected for each file, and the per-key
            // filter keeps the second file's list separate from the first's.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
            for (String action : new String[]{"DOWNLOADING", "DOWNLOADED"}) {
                Intent intent = last("com.valdador.cintarasul.AudioCache.broadcast." + action);
                assertEquals(key, intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI"));
                assertEquals(client.getPath(key), intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH"));
            }
            // The file at the cached path must hold exactly the served bytes, 20000 zero bytes for
            // a.mp3.
            assertArrayEquals(path.equals("/a.mp3") ? AUDIO_A : AUDIO_B, Files.readAllBytes(new File(client.getPath(key)).toPath()));
        }
        boolean progressPosted = false;
        // Host stores each notification as "title: text progress/max", so this looks for one like
        // "Downloading: ... n/20000" whose maximum is AUDIO_A's length.
        for (String notification : host.notifications)
            progressPosted |= notification.startsWith("Downloading: ") && notification.endsWith("/" + AUDIO_A.length);
        assertTrue(progressPosted);

        // A second DOWNLOAD of a key already fetched gives ALREADY_IN_CACHE and moves the item to
        // READY instead of fetching again.
        host.start(action("DOWNLOAD", url("/a.mp3")));
        assertEquals(url("/a.mp3"), last("com.valdador.cintarasul.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra("com.valdador.cintarasul.extra.FROM_URI"));
        assertEquals(CacheItem.Status.READY, client.getItem(url("/a.mp3")).status);
        // nothing is downloading, so the download notification is not posted
        assertNull(shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadOfAPageAMissingFileOrACutAnswerEndsInError() {
        host.start(action("DOWNLOAD", url("/page")));
        host.start(action("DOWNLOAD", url("/missing.mp3")));
        host.start(action("DOWNLOAD", url("/cut.mp3")));
        // Each start settles before the next one, so the three errors arrive in request order:
        // wrong type, 404, then the cut answer.
        List<Intent> errors = host.received("com.valdador.cintarasul.AudioCache.broadcast.ERROR");
        assertEquals(3, errors.size());
        assertTrue(errors.get(0).getStringExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(url("/page"), errors.get(0).getStringExtra("com.valdador.cintarasul.extra.FILE"));
        for (String key : new String[]{url("/page"), url("/missing.mp3"), url("/cut.mp3")}) {
            assertEquals(CacheItem.Status.ERROR, client.getItem(key).status);
            // A failed download leaves no file, not even a partial one, at the item's path.
            assertFalse(new File(client.getPath(key)).exists());
        }
    }

    @Test
    public void downloadFromABoundClientSendsTheAutoplayIntent() {
        assertTrue(client.download(url("/b.mp3"), false, true, autoplayIntent()));
        // The call only starts the work; settle runs the started download service and the
        // main-looper work before the checks.
        host.settle();
        assertTrue(client.isCached(url("/b.mp3")));
        assertTrue(autoplayed());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String key = url("/b.mp3");
        host.start(action("DOWNLOAD", key));
        String path = client.getPath(key);
        host.start(action("DELETE", key));
        assertFalse(new File(path).exists());
        Intent deleted = last("com.valdador.cintarasul.AudioCache.broadcast.DELETED");
        assertEquals(key, deleted.getStringExtra("com.valdador.cintarasul.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.valdador.cintarasul.extra.TO_PATH"));
        assertEquals("READY", statuses(key).get(statuses(key).size() - 1));
        assertFalse(client.isCached(key));
    }

    @Test
    public void aFailedDeletionBroadcastsAnError() {
        // a folder that is not empty can't be deleted
        File folder = new File(client.cacheMap.getDirectory(), "not-empty");
        new File(folder, "inside").mkdirs();
        // The key's path points at a folder that has a child, so File.delete on that path returns
        // false.
        client.cacheMap.setTempPath("key", folder.getPath());
        client.setKeep("key", true);
        // delete returns true even though the deletion then fails; the failure shows up only as
        // the ERROR broadcast below.
        assertTrue(client.delete("key"));
        host.settle();
        assertEquals(host.application.getString(R.string.unable_to_delete_file, folder.getPath()),
                last("com.valdador.cintarasul.AudioCache.broadcast.ERROR").getStringExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE"));
        // Because the deletion failed, the item keeps its keep flag and stays cached.
        assertTrue(client.isCached("key"));
    }

    @Test
    public void saveCacheWritesTheFileOnlyWhenAsked() {
        host.start(action("DOWNLOAD", url("/b.mp3")));
        Intent save = new Intent("com.valdador.cintarasul.AudioCache.action.SAVE_CACHE").putExtra("com.valdador.cintarasul.extra.FILENAME", "list");
        host.start(save);
        assertEquals("list", last("com.valdador.cintarasul.AudioCache.broadcast.SAVED").getStringExtra("com.valdador.cintarasul.extra.FILENAME"));
        assertTrue(host.application.getFileStreamPath("list").exists());
        // putExtra changes the same intent, so this resends SAVE_CACHE with ONLY_IF_CHANGED, and
        // nothing has changed since the first save; a count of 1 proves no second save.
        host.start(save.putExtra("com.valdador.cintarasul.extra.ONLY_IF_CHANGED", true));
        assertEquals(1, host.received("com.valdador.cintarasul.AudioCache.broadcast.SAVED").size());
    }

    @Test
    public void setCurrentFileLoadsTheSavedItems() throws Exception {
        // State for the saved file: a path, keep set and DOWNLOADED, so each of these can be
        // checked after reading it back.
        client.cacheMap.setTempPath("saved", "/cache/saved.mp3");
        client.setKeep("saved", true);
        client.setItemStatus("saved", CacheItem.Status.DOWNLOADED);
        client.saveCache("loaded");
        host.settle();
        AudioCacheService.registerMap("loaded", null);   // as in a new process

        // With the registration cleared, the map has to come from the file; the LOADED broadcast
        // and the restored path show that it did.
        client.setCurrentFile("loaded", false);
        // This status is set before the load settles, and the check below shows the load keeps it
        // instead of overwriting it.
        client.setItemStatus("set while loading", CacheItem.Status.QUEUED);
        host.settle();
        assertEquals("loaded", last("com.valdador.cintarasul.AudioCache.broadcast.LOADED").getStringExtra("com.valdador.cintarasul.extra.FILENAME"));
        assertEquals("/cache/saved.mp3", client.getPath("saved"));
        assertTrue(client.isCached("saved"));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem("saved").status);
        assertEquals(CacheItem.Status.QUEUED, client.getItem("set while loading").status);

        // a file that is missing or can't be read
        Files.write(host.application.getFileStreamPath("broken").toPath(), "no fields".getBytes());
        // The "missing" file was never written and "broken" holds text the loader can't parse;
        // each must lead to its own AudioCache ERROR broadcast.
        for (String filename : new String[]{"missing", "broken"})
            host.start(new Intent("com.valdador.cintarasul.AudioCache.action.LOAD_CACHE").putExtra("com.valdador.cintarasul.extra.FILENAME", filename));
        assertEquals(2, host.received("com.valdador.cintarasul.AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileToTheCurrentMap() {
        client.setKeep("merged", true);
        client.saveCache("other");
        host.settle();
        AudioCacheService.registerMap("other", null);
        client.setCurrentFile("current", false);
        client.setItemStatus("current item", CacheItem.Status.QUEUED);

        // AudioCacheLoader is started directly with MERGE_AND_DELETE: the items of "other" join
        // the current map, the current items stay, and the "other" file is removed.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra("com.valdador.cintarasul.extra.FILENAME", "other")
                .putExtra("com.valdador.cintarasul.extra.MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(client.isCached("merged"));
        assertTrue(client.isLoaded("current item"));
        assertFalse(host.application.getFileStreamPath("other").exists());
        // After the merge deletes "other", wasNotFound reports it as missing.
        assertTrue(AudioCacheService.wasNotFound(host.application, "other"));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedThere() throws Exception {
        String key = url("/a.mp3");
        client.setCurrentFile("first", false);
        host.settle();
        // No settle here, so the download is still pending when the current file changes below.
        client.download(key, false, true, autoplayIntent());
        String path = client.getPath(key);
        client.setCurrentFile("second", false);
        host.settle();

        // The finished download is written into the file that was current when it started, read
        // back here from disk, while the new current map never gets the key.
        AudioCacheMap first = AudioCacheLoader.read(host.application, "first");
        assertTrue(first.isCached(key));
        assertEquals(path, first.getPath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
        assertEquals(key, last("com.valdador.cintarasul.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.valdador.cintarasul.extra.FROM_URI"));
        assertTrue(autoplayed());
        assertFalse(client.isLoaded(key));
    }
}
