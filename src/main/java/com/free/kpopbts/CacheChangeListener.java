package com.free.kpopbts;

/**
 * Broadcasts every status set on the service's map as STATUS_CHANGE and passes it on to the
 * listener that a client set with the service's setListener.
 */
public class CacheChangeListener implements CacheListener {

    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null)
            service.listener.onStatusChange(uri, status);
    }
}
