/*
 * Exercises deletion of cached files. It covers a DELETE action on a pinned entry, deleteCached on
 * an unknown uri and on an entry whose file has already vanished. It also covers an entry whose
 * path is a non-empty folder that File.delete cannot remove.
 */
package com.free.kpopbts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    /**
     * A new test instance is built for each test, so each test gets its own host and started
     * service.
     */
    final AndroidHost host = new AndroidHost();
    final AudioCacheService service = host.start();

    /**
     * A pinned entry whose path is a new file in the cache folder, or a folder holding one.
     */
    File cached(String uri, boolean folder) throws Exception {
        File file = new File(service.createPath(uri));
        service.setPath(uri, file.getPath());
        service.setPinned(uri, true);
        // A file inside makes the path a non-empty folder, so FileDeleteTask's delete returns
        // false and DeleteCallback broadcasts ERROR.
        if (folder)
            file = new File(file, "inside");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // In the folder case this is the folder itself, not the file inside it.
        return new File(service.getPath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        File file = cached("http://h/a.mp3", false);
        host.send(AndroidHost.action("DELETE").putExtra("com.free.kpopbts.extra.FROM_URI", "http://h/a.mp3"));
        Intent deleted = host.await("DELETED");
        assertEquals("http://h/a.mp3", deleted.getStringExtra("com.free.kpopbts.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.free.kpopbts.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://h/a.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://h/a.mp3"));
    }

    @Test
    public void uncachedVanishedAndUndeletableFiles() throws Exception {
        // An unknown uri is refused and gets no entry.
        assertFalse(service.deleteCached("http://h/none.mp3"));
        assertFalse(service.hasItem("http://h/none.mp3"));

        assertTrue(cached("http://h/gone.mp3", false).delete());
        // With the file already gone, the entry is still expected to be unpinned and READY,
        // checked here without awaiting any broadcast.
        assertTrue(service.deleteCached("http://h/gone.mp3"));
        assertFalse(service.isCached("http://h/gone.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://h/gone.mp3"));

        cached("http://h/folder.mp3", true);
        assertTrue(service.deleteCached("http://h/folder.mp3"));
        assertEquals("http://h/folder.mp3", host.await("ERROR").getStringExtra("com.free.kpopbts.extra.FILE"));
        // A failed delete leaves the entry pinned.
        assertTrue(service.isCached("http://h/folder.mp3"));
    }
}
