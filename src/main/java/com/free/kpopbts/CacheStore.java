package com.free.kpopbts;

/**
 * The audio cache map, keyed by uri. Setters create the entry of a uri that has none; getters on an
 * unknown uri answer empty values.
 */
public interface CacheStore {

    void setProgress(String key, int progress);

    void setStatus(String key, CacheStatus status);

    void setStatus(String key, int progress, CacheStatus status);

    void setPinned(String key, boolean pinned);

    void setPath(String key, String path);

    void setListener(CacheListener listener);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    /**
     * True when the uri's entry is pinned.
     */
    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getPath(String key);

    /**
     * The folder that downloads go to.
     */
    String getCachePath();

    String getTempPath(String uri);

    /**
     * A path in the cache folder for uri that no file holds yet.
     */
    String createPath(String uri);
}
