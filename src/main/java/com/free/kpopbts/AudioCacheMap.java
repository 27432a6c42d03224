/*
 * Keeps one CacheItem per uri in a HashMap that the setters fill on demand through item(), while
 * the getters fall back to a fresh empty CacheItem and never add entries. Only the two setStatus
 * methods notify the listener; the other setters change fields silently. createPath and
 * getTempPath build names in a fixed external cache folder. writeToParcel and CREATOR share one
 * field order, so the bytes AudioCacheSaver writes come back whole through AudioCacheLoader.
 */
package com.free.kpopbts;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that holds the entries. Being Parcelable, it travels in the AUDIO_CACHE extra, and
 * AudioCacheSaver and AudioCacheLoader keep it in its parcel form; the listener does not travel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * The sentinel for no map; AudioCacheService.onCreate replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by uri; an entry exists once any setter has touched that uri, and that is what hasItem
     * reports.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * The entry of key, created when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        // The field is stored before the listener runs, so a listener that calls getStatus already
        // reads the new status.
        if (listener != null)
            listener.onStatusChange(key, status);
    }

    @Override
    public void setStatus(String key, int progress, CacheStatus status) {
        // Progress is stored before setStatus fires the listener, so a listener reading getItem
        // sees the new progress along with the status.
        item(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown uri gets a new CacheItem on every call; changing its fields adds no entry, so
        // hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String key) {
        // Reads the pinned flag only; it never checks that a file still exists at path.
        return getItem(key).pinned;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The app's own cache folder on external storage, which needs no Context to find.
     */
    @Override
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.free.kpopbts/cache";
    }

    @Override
    public String getTempPath(String uri) {
        return createPath(uri) + ".tmp";
    }

    /**
     * The uri's hash and last path segment, numbered when a file already holds that name.
     */
    @Override
    public String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment : "audio");
        File file = new File(getCachePath(), name);
        // When the name is taken, tries "1_" + name, then "2_" + name and so on, until no file
        // holds the name.
        for (int i = 1; file.exists(); i++)
            file = new File(getCachePath(), i + "_" + name);
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the count, then for each entry its key, path, status name, progress and pinned as
        // 0 or 1; createFromParcel must read them back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.pinned ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                // valueOf throws on a name that is no CacheStatus; AudioCacheLoader catches that
                // RuntimeException and replies ERROR.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.pinned = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
