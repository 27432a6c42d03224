/*
 * Keeps each item's status in the service's cache in step with progress reported by the file
 * downloader. Every reply carries the source uri, and only uris that already exist as cache items
 * are touched. DOWNLOADING and DOWNLOADED set the status and forward a matching notice with the
 * target path, and DOWNLOADED also pins the item. CANCELLED only records the status. ERROR records
 * it and forwards either the given message or a generic error.
 */
package com.free.kpopbts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

final AudioCacheService service;

public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
    super();
    this.service = service;
}

@Override
public void onReceive(Context context, Intent intent) {

    String uri = "";
    String path;
    String action = intent.getAction();

    if ("com.free.kpopbts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
            path = intent.getStringExtra("com.free.kpopbts.extra.TO_PATH");

            service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(uri, path);
        }
    }
    // This test is a plain if rather than an else-if, but an intent has a single action, so at
    // most one branch runs for each broadcast.
    if ("com.free.kpopbts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
            path = intent.getStringExtra("com.free.kpopbts.extra.TO_PATH");

            // The pin is set before the status changes; deleteCached sets it back to false when it
            // finds the file missing from disk.
            service.cache.setPinned(uri, true);
            service.cache.setStatus(uri, CacheStatus.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.free.kpopbts.extra.AUTOPLAY", false);
            service.broadcastDownloaded(uri, path, autoplay);
        }
    } else if ("com.free.kpopbts.FileDownloader.broadcast.CANCELLED".equals(action)) {

        uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
            service.cache.setStatus(uri, CacheStatus.CANCELLED);
        }
    } else if ("com.free.kpopbts.FileDownloader.broadcast.ERROR".equals(action)) {

        uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
            service.cache.setStatus(uri, CacheStatus.ERROR);

            // A non-empty message is sent on with the uri. Otherwise a generic error with an empty
            // FILE is broadcast.
            String message = intent.getStringExtra("com.free.kpopbts.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
                service.broadcastErrorMessage(uri, message);
            else
                service.broadcastError();
        }
    }

}
}
