package com.free.kpopbts;

/**
 * Where one cache entry stands. It travels by its name, in the STATUS extra and in saved maps.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
