package com.free.kpopbts;

/**
 * The listener of a map that the loader receiver swapped in; it reports to that receiver's service.
 */
public class CacheLoadListener extends CacheChangeListener {

    public CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
