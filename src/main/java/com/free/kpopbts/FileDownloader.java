/*
 * Each start without the CANCEL action queues download() on one background thread, so transfers
 * run one after another in the order they arrive. download() reports DOWNLOADING, refuses an
 * existing file unless OVERWRITE is set, checks the HTTP code and the content type, then copies
 * the body while polling the cancelled set between reads. onStartCommand writes that set on the
 * main thread and the worker reads it, so it is a synchronized set. Each download ends in one
 * final broadcast built by reply().
 */
package com.free.kpopbts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread, one download at a time, replying
 * DOWNLOADING as it starts, then DOWNLOADED, ERROR with an ERROR_MESSAGE, or CANCELLED. The CANCEL
 * action is handled at once on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends Service {

    /**
     * One thread: a second DOWNLOAD waits until the first has finished or stopped.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Uris whose running download is to stop.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");

        if ("com.free.kpopbts.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(uri);
        else {
            // Clears a cancel left from an earlier download of the same uri, so this new request
            // is not stopped before it begins.
            cancelled.remove(uri);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver this intent.
        return Service.START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");
        String path = intent.getStringExtra("com.free.kpopbts.extra.TO_PATH");
        File file = new File(path);
        sendBroadcast(reply("DOWNLOADING", uri).putExtra("com.free.kpopbts.extra.TO_PATH", path));

        // This return comes before anything is opened for writing, so the existing file is left in
        // place.
        if (file.exists() && !intent.getBooleanExtra("com.free.kpopbts.extra.OVERWRITE", false)) {
            sendBroadcast(reply("ERROR", uri).putExtra("com.free.kpopbts.extra.ERROR_MESSAGE",
                    "File exists: " + path));
            return;
        }

        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.free.kpopbts.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> badTypes =
                    intent.getStringArrayListExtra("com.free.kpopbts.extra.UNACCEPTABLE_MIME_TYPES");

            // Integer division keeps the status class: 404 gives 4 and an error such as "HTTP 404
            // Not Found", while any 2xx passes. A Content-Type of "text/html; charset=UTF-8" is
            // then matched against the list as "text/html".
            if (code / 100 != 2)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (type != null && badTypes != null
                    && badTypes.contains(type.split(";")[0].trim().toLowerCase()))
                error = "Unacceptable content type: " + type;
            else {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked before each read, so after CANCEL at most the buffer
                    // already read is written; stopped stays true when the loop ends this way.
                    while (!(stopped = cancelled.contains(uri)) && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Covers failures while connecting, in getResponseCode and while reading or writing;
            // the message is the exception's toString.
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // Removes whatever is at path, a partly written file included, so a refused or stopped
        // transfer leaves no file behind.
        if (stopped || error != null)
            file.delete();
        if (stopped) {
            cancelled.remove(uri);
            sendBroadcast(reply("CANCELLED", uri));
        } else if (error != null)
            sendBroadcast(reply("ERROR", uri).putExtra("com.free.kpopbts.extra.ERROR_MESSAGE", error));
        else
            sendBroadcast(reply("DOWNLOADED", uri).putExtra("com.free.kpopbts.extra.TO_PATH", path)
                    .putExtra("com.free.kpopbts.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.free.kpopbts.extra.AUTOPLAY", false)));
    }

    private Intent reply(String action, String uri) {
        // Example: reply("DOWNLOADED", uri) gives the action
        // com.free.kpopbts.FileDownloader.broadcast.DOWNLOADED with FROM_URI set to uri.
        Intent intent = new Intent("com.free.kpopbts.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
        return intent;
    }
}
