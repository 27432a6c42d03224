package com.free.kpopbts;

/**
 * Reports a FileDeleteTask's outcome for one cache entry: a deleted file unpins the entry, marks it
 * READY and is broadcast as DELETED; a file that stays is broadcast as an ERROR naming the uri.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        super();
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    public void onDeleted(boolean deleted) {
        if (deleted) {
            service.setPinned(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else
            service.broadcastFileError(uri);
    }
}
