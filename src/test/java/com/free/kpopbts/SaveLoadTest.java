/*
 * Robolectric tests of the audio cache's save and load path. Each test starts an AudioCacheService
 * through AndroidHost, sends LOAD_CACHE or SAVE_CACHE intents carrying a file name, and waits for
 * the matching LOADED, SAVED or ERROR broadcast. They check that entries survive a destroy and
 * restart, that a null or empty name selects a default file, and that a directory in place of the
 * file ends in ERROR.
 */
package com.free.kpopbts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own host.
     */
    final AndroidHost host = new AndroidHost();

    /**
     * Sends action with FILENAME and returns the FILENAME of the reply broadcast.
     */
    String run(String action, String fileName, String reply) {
        host.send(AndroidHost.action(action).putExtra("com.free.kpopbts.extra.FILENAME", fileName));
        // Returning the echoed name lets tests check which file the service actually used.
        return host.await(reply).getStringExtra("com.free.kpopbts.extra.FILENAME");
    }

    @Test
    public void savedEntriesComeBackInANewService() {
        AudioCacheService service = host.start();
        assertEquals("a.dat", run("LOAD_CACHE", "a.dat", "LOADED"));
        service.setPath("http://h/a.mp3", "/cache/a.mp3");
        service.setPinned("http://h/a.mp3", true);
        service.setStatus("http://h/a.mp3", CacheStatus.DOWNLOADED);
        assertEquals("a.dat", run("SAVE_CACHE", "a.dat", "SAVED"));
        assertTrue(host.app.getFileStreamPath("a.dat").isFile());

        // the save in onDestroy writes a.dat again, with a change made since
        service.setStatus("http://h/a.mp3", CacheStatus.READY);
        host.destroy();
        // Waiting for SAVED before restarting means the next load reads the READY state.
        host.await("AudioCacheSaver.broadcast.SAVED");

        service = host.start();
        run("LOAD_CACHE", "a.dat", "LOADED");
        assertEquals("/cache/a.mp3", service.getPath("http://h/a.mp3"));
        assertTrue(service.isCached("http://h/a.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://h/a.mp3"));
        service.setStatus("http://h/a.mp3", CacheStatus.QUEUED);
        host.await("STATUS_CHANGE");
        // The recorded history spans both service instances for this URI.
        assertEquals(Arrays.asList("DOWNLOADED", "READY", "QUEUED"), host.statuses("http://h/a.mp3"));
    }

    @Test
    public void defaultFileNameAndQueueLoad() {
        AudioCacheService service = host.start();
        // Both null here and the empty name below resolve to the same default file.
        assertEquals("com.free.kpopbts_cache.dat", run("LOAD_CACHE", null, "LOADED"));
        assertEquals("com.free.kpopbts_cache.dat", run("SAVE_CACHE", "", "SAVED"));

        service.queueLoad("b.dat");
        assertEquals("com.free.kpopbts_cache.dat",
                host.await("SAVED").getStringExtra("com.free.kpopbts.extra.FILENAME"));
        assertEquals("b.dat", host.await("LOADED").getStringExtra("com.free.kpopbts.extra.FILENAME"));
        assertEquals("b.dat", service.cacheFileName);
    }

    @Test
    public void unreadableFileKeepsTheMapAndUnwritableFileFailsTheSave() {
        AudioCacheService service = host.start();
        service.setPinned("http://h/a.mp3", true);
        // A directory at the file's path makes reading and writing it fail.
        host.app.getFileStreamPath("dir.dat").mkdirs();

        run("LOAD_CACHE", "dir.dat", "ERROR");
        assertTrue(service.isCached("http://h/a.mp3"));
        run("SAVE_CACHE", "dir.dat", "ERROR");
        // A failed save leaves savingFileName empty.
        assertEquals("", service.savingFileName);
    }
}
