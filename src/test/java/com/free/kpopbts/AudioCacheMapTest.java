/*
 * Checks the map's answers for an unknown uri, that each setter creates an entry, and that
 * createPath stays inside the cache folder and moves aside from a file already there.
 */
package com.free.kpopbts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Robolectric supplies Uri and Environment, which createPath and getCachePath call.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void unknownUriAnswersEmptyAndEverySetterCreatesTheEntry() {
        AudioCacheMap map = new AudioCacheMap();
        assertEquals(CacheStatus.NONE, map.getStatus("u"));
        assertEquals("", map.getPath("u"));
        assertFalse(map.isCached("u"));
        assertFalse(map.hasItem("u"));

        // Three different uris, one for each setter, so each setter is shown to create its own
        // entry.
        map.setPinned("u", true);
        map.setProgress("v", 3);
        map.setPath("w", "/w");
        assertTrue(map.isCached("u"));
        assertTrue(map.hasItem("v"));
        assertEquals("/w", map.getPath("w"));
    }

    @Test
    public void createPathIsInTheCacheFolderAndHeldByNoFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.createPath("http://h/x/song.mp3");
        assertEquals(map.getCachePath(), new File(path).getParent());
        assertNotEquals(path, map.createPath("http://other/song.mp3"));

        // The folder must exist for createNewFile to succeed; once that file holds path,
        // createPath has to pick a numbered name.
        new File(map.getCachePath()).mkdirs();
        assertTrue(new File(path).createNewFile());
        String fresh = map.createPath("http://h/x/song.mp3");
        assertNotEquals(path, fresh);
        assertFalse(new File(fresh).exists());
    }
}
