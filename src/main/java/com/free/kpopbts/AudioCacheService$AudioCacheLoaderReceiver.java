/*
 * Applies the result of a cache load to the AudioCacheService that owns this receiver. A reply
 * counts only when its file name equals the service's loadingFileName, so replies for a load that
 * has since been replaced are ignored. A matching LOADED reply installs the received map as the
 * live cache and forwards a LOADED notice. CANCELLED and ERROR replies only forward their own
 * notice. Every matching branch then clears loading and loadingFileName, so the next loadCache
 * call starts a new loader.
 */
package com.free.kpopbts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

final AudioCacheService service;

public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
    super();
    this.service = service;
}

@Override
public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();

    if ("com.free.kpopbts.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        final String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

        if (name != null && name.equals(service.loadingFileName)) {
            service.cacheFileName = name;
            // The parcelled map replaces the whole cache object, so item states set on the
            // previous map while the load was running are not carried over.
            service.cache = (AudioCacheMap) intent.getParcelableExtra(
                    "com.free.kpopbts.extra.AUDIO_CACHE");

            // Clearing the pending name here stops the saver receiver from loading this same file
            // again after a later save replies.
            if (name.equals(service.pendingFileName))
                service.pendingFileName = "";

            service.cache.setListener(new CacheLoadListener(this));

            service.broadcastLoaded(name);

            service.loading = false;
            service.loadingFileName = "";
        }
    } else if ("com.free.kpopbts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        final String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

        if (name != null && name.equals(service.loadingFileName)) {

            service.broadcastCancelled(name);
            service.loading = false;
            service.loadingFileName = "";
        }
    } else if ("com.free.kpopbts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

        if (name != null && name.equals(service.loadingFileName)) {
            service.broadcastError();
            service.loading = false;
            service.loadingFileName = "";
        }
    }
}
}
