package com.free.kpopbts;

/**
 * One entry of the cache map: where the file of a uri is, how far it got, and whether it is pinned,
 * i.e. cached.
 */
public class CacheItem {

    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean pinned;

    /**
     * The entry that an unknown uri answers with.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
