package com.free.kpopbts;

import android.os.Binder;

/**
 * What AudioCacheService.onBind hands its clients: the service itself.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        super();
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
