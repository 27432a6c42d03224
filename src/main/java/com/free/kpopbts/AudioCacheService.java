/*
 * Runs as an Android service that holds the audio cache map and hands slow work to separate saver,
 * loader and downloader services through startService. Commands arrive as onStartCommand intents
 * or as direct calls on the bound instance. Replies come back to three receivers registered in
 * onCreate, which update this object's fields and send notices with the AudioCache.broadcast
 * prefix. The fields savingFileName, loadingFileName and pendingFileName are shared with those
 * receivers and set the order of work: a load queued by queueLoad waits until the current cache
 * has been saved. The CacheStore methods forward to the held map and return neutral values once
 * onDestroy has dropped it.
 */
package com.free.kpopbts;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the cache field, so code holding the service uses the
 * same interface as the map itself.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only through setListener. The held map gets its own CacheChangeListener in onCreate
     * instead.
     */
    CacheListener listener;

    /**
     * Name of the file the live cache came from. It stays empty until the loader receiver accepts
     * a LOADED reply, and onDestroy saves to it again.
     */
    String cacheFileName = "";
    String savingFileName;
    boolean saving;
    String loadingFileName;
    boolean loading;
    /**
     * File that queueLoad wants once the current save replies; an empty string means nothing is
     * waiting.
     */
    String pendingFileName = "";

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as a new map. onDestroy sets it to null, and the null checks in the methods below
     * guard against that.
     */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        NetworkUtils.context = getApplicationContext();

        // A null map or the static EMPTY instance is replaced, so the listener below is attached
        // to a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheChangeListener(this));

        // Each receiver is registered once per instance. Its filter lists exactly the actions its
        // onReceive handles, with the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.free.kpopbts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.free.kpopbts.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.free.kpopbts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.free.kpopbts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.free.kpopbts.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.free.kpopbts.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.free.kpopbts.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.free.kpopbts.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.free.kpopbts.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.free.kpopbts.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so this instance does not
        // handle that save's reply.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The last save writes to the file the cache was loaded from, and saveCache does nothing
        // when cacheFileName is empty. savingFileName was cleared just above, so this save is not
        // skipped as a repeat.
        saveCache(cacheFileName);

        // After this point the setters do nothing and the getters return their neutral defaults.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Every branch returns START_NOT_STICKY, so Android does not restart the service on its
        // own after killing it.
        if (action.equals("com.free.kpopbts.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.free.kpopbts.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");
            // A missing or empty name falls back to the default file name, and LOAD_CACHE below
            // does the same.
            if (name == null || name.length() == 0)
                name = "com.free.kpopbts_cache.dat";
            saveCache(name);
        } else if (action.equals("com.free.kpopbts.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");
            if (name == null || name.length() == 0)
                name = "com.free.kpopbts_cache.dat";
            loadCache(name);
        } else if (action.equals("com.free.kpopbts.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.free.kpopbts.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");
            // OVERWRITE defaults to false, so an existing cached file is reused unless the sender
            // asks otherwise.
            boolean overwrite = intent.getBooleanExtra("com.free.kpopbts.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.free.kpopbts.extra.AUTOPLAY", false);
            requestDownload(uri, overwrite, autoplay);
        } else if (action.equals("com.free.kpopbts.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.free.kpopbts.extra.FROM_URI");
            deleteCached(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Switches the live cache to another file without losing the current one. Example: if the
     * current file is "a.dat", queueLoad("b.dat") records "b.dat" as pending and saves "a.dat",
     * and the saver receiver then starts the load. With no current file, the load starts at once.
     * Asking for the current file cancels any pending switch.
     */
    public final void queueLoad(String name) {

        if (name == null || name.length() <= 0)
            return;

        String current = cacheFileName;

        if (current == null || current.length() == 0)
            loadCache(name);
        else if (!name.equals(current)) {
            // save the current cache first; the pending file is loaded once saving finishes
            pendingFileName = name;
            saveCache(current);
        } else
            pendingFileName = "";
    }

    /**
     * Passes the map, cast to AudioCacheMap, to the saver service as an extra. A request whose
     * name equals the save already running is dropped. A request for another name overwrites
     * savingFileName, so the saver receiver then ignores the earlier save's reply.
     */
    private void saveCache(String name) {

        if (name == null || name.length() <= 0 || cache == null)
            return;

        if (!name.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.free.kpopbts.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.free.kpopbts.extra.FILENAME", name);

            saving = true;
            savingFileName = name;
            startService(intent);
        }
    }

    /**
     * Outgoing notices use the AudioCache.broadcast prefix, which none of the three receivers
     * listen for, so this service never handles its own broadcasts.
     */
    final void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FILENAME", name);
        sendBroadcast(intent);
    }

    /**
     * Only asks the loader service for the file; the map itself arrives later in the LOADED reply.
     * A repeat request for the load already running is skipped. Once the cache has been cleared by
     * onDestroy, no load starts.
     */
    final void loadCache(String name) {

        if (name == null || name.length() <= 0)
            return;

        if (cache != null) {
            if (!name.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.free.kpopbts.extra.FILENAME", name);

                loading = true;
                loadingFileName = name;
                startService(intent);

                if (name.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FILENAME", name);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FILENAME", name);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, which CacheStatus.valueOf can turn back
        // into the constant.
        intent.putExtra("com.free.kpopbts.extra.STATUS", status.name());
        intent.putExtra("com.free.kpopbts.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
        intent.putExtra("com.free.kpopbts.extra.TO_PATH", savePath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String savePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
        intent.putExtra("com.free.kpopbts.extra.TO_PATH", savePath);
        intent.putExtra("com.free.kpopbts.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
        intent.putExtra("com.free.kpopbts.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * All three error notices share one action and differ only in their extras. Here FILE is
     * empty, broadcastErrorMessage adds ERROR_MESSAGE, and broadcastFileError carries only the
     * uri.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.free.kpopbts.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.free.kpopbts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.free.kpopbts.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the file is already on disk or a download has been started. It returns
     * false when the uri is empty, the map is gone or the network is unavailable. A cached entry
     * counts only if its file still exists, and the caller's overwrite flag skips that check
     * entirely.
     */
    public final boolean requestDownload(
            String uri, boolean overwrite, final boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            String path;

            if (!overwrite && cache.isCached(uri)) {
                path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.free.kpopbts.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
                    intent.putExtra("com.free.kpopbts.extra.TO_PATH", path);
                    intent.putExtra("com.free.kpopbts.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                // QUEUED is set first. The downloader receiver later moves the item to
                // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(uri, CacheStatus.QUEUED);
                // The cache directory is created before the downloader writes to the new path;
                // calling mkdirs on an existing directory changes nothing.
                new File(cache.getCachePath()).mkdirs();
                path = cache.createPath(uri);
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
                intent.putExtra("com.free.kpopbts.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.free.kpopbts.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.free.kpopbts.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false. The caller's overwrite flag only
                // decides whether the cached-file check above runs.
                intent.putExtra("com.free.kpopbts.extra.OVERWRITE", false);
                ArrayList<String> badTypeList = new ArrayList<String>();
                badTypeList.add("text/html");
                intent.putStringArrayListExtra("com.free.kpopbts.extra.UNACCEPTABLE_MIME_TYPES", badTypeList);
                startService(intent);
                return true;
            }
        }

        return false;
    }


    /**
     * Sends a CANCEL command only for an item that the downloader receiver has already marked
     * DOWNLOADING; QUEUED and other states are left as they are.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;

        CacheStatus status = cache.getStatus(uri);
        if (status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.free.kpopbts.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.free.kpopbts.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns true when the network is available and the uri has a cached entry, even if that
     * entry's path is empty. An existing file is removed by a FileDeleteTask, whose DeleteCallback
     * receives the uri and path. A recorded file that is already gone is only unpinned and set
     * back to READY.
     */
    public final boolean deleteCached(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(uri)) {
                    String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
                        } else {
                            cache.setPinned(uri, false);
                            cache.setStatus(uri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each setter forwards to the held map and does nothing after onDestroy has cleared it.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }


    @Override
    public final void setStatus(String key, int progress, CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, progress, status);
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        if (cache != null)
            cache.setPinned(key, pinned);
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null)
            cache.setPath(key, path);
    }

    /**
     * Stores the listener on the service only; it is not passed on to the held map.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }


    /**
     * The getters fall back to false, CacheItem.empty(), CacheStatus.NONE or an empty string once
     * the map has been cleared.
     */
    @Override
    public final boolean hasItem(String key) {
        return cache != null ? cache.hasItem(key) : false;
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final CacheStatus getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public final String createPath(String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }


}
