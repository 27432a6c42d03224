package com.free.kpopbts;

/**
 * What the cache map calls each time a status is set on it.
 */
public interface CacheListener {

    void onStatusChange(String uri, CacheStatus status);
}
