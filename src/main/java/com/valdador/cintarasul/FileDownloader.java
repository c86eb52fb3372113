/*
 * Downloads one URL per intent into a file over HttpURLConnection; queued downloads run in turn on
 * IntentService's worker thread. Each stage goes out as a local broadcast that copies the
 * request's extras. It sends DOWNLOADING once the status and type checks pass, PROGRESS with byte
 * counts no more than once per 250 ms, and then DOWNLOADED. An IOException deletes the target file
 * and sends ERROR with the exception text instead.
 */
package com.valdador.cintarasul;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// downloads each FROM_URI into its TO_PATH, one after another, and stops when no download is left
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Built before the try so that the catch can delete it.
        File file = new File(intent.getStringExtra("com.valdador.cintarasul.extra.TO_PATH"));
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(intent.getStringExtra("com.valdador.cintarasul.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.valdador.cintarasul.extra.ACCEPT_HEADER"));
            // Any code other than 200 fails, even 206. For example, a 404 with message Not Found
            // gives the ERROR_MESSAGE java.io.IOException: 404 Not Found.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // refuse an answer of a type that is not the one asked for, such as an HTML page
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valdador.cintarasul.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any semicolon is compared, exactly and case-sensitively,
            // so text/html; charset=utf-8 is tested as text/html. A missing header or a missing
            // list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable type " + type);

            // This is -1 when the server sends no length, and that value is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(intent, "com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // Starting at 0 makes the first buffer always send PROGRESS.
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // tell the progress now and then, not for every buffer
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progressIntent = broadcastIntent(intent, "com.valdador.cintarasul.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.valdador.cintarasul.extra.PROGRESS_BYTES", downloaded);
                        progressIntent.putExtra("com.valdador.cintarasul.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            broadcast(intent, "com.valdador.cintarasul.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException ex) {
            // Removes a partial file. When the failure came before the file was opened, this
            // removes any file already at TO_PATH; the result of delete is ignored.
            file.delete();
            Intent errorIntent = broadcastIntent(intent, "com.valdador.cintarasul.FileDownloader.broadcast.ERROR");
            errorIntent.putExtra("com.valdador.cintarasul.extra.ERROR_MESSAGE", ex.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
    }

    // the broadcasts carry the extras the download was started with
    private static Intent broadcastIntent(Intent intent, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match a broadcast to its request, for example by
        // FROM_URI or TO_PATH.
        broadcastIntent.putExtras(intent);
        return broadcastIntent;
    }

    private void broadcast(Intent intent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, action));
    }
}
