/*
 * Finishes a cache save that AudioCacheService.saveCache started, then starts any load that was
 * waiting for it. A reply counts only when its file name equals savingFileName. The SAVED,
 * CANCELLED and ERROR branches each forward their own notice and clear the saving flag and name.
 * Each then calls loadCache on pendingFileName when that name is non-empty. This is the second
 * half of queueLoad, which records the wanted file and saves the current cache first.
 */
package com.free.kpopbts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String name;
        String action = intent.getAction();

        if ("com.free.kpopbts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

            if (name != null && name.equals(service.savingFileName)) {
                service.broadcastSaved(name);

                service.saving = false;
                service.savingFileName = "";

                // The waiting load is released on every outcome, including CANCELLED and ERROR, so
                // a failed save does not block the switch that queueLoad asked for.
                // pendingFileName is cleared after loadCache, which has already cleared it if the
                // names matched.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.free.kpopbts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

            name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

            if (name != null && name.equals(service.savingFileName)) {

                service.broadcastCancelled(name);

                service.saving = false;
                service.savingFileName = "";

                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.free.kpopbts.AudioCacheSaver.broadcast.ERROR".equals(action)) {

            name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");

            if (name != null && name.equals(service.savingFileName)) {

                service.broadcastError();

                service.saving = false;
                service.savingFileName = "";

                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
