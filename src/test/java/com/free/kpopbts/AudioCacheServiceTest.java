/*
 * Starts and binds AudioCacheService through AndroidHost and sets a status. It expects that status
 * both as a STATUS_CHANGE broadcast and as a call on the client's listener. It then destroys the
 * service and expects its receivers and entries to be gone.
 */
package com.free.kpopbts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startBindSetStatusAndDestroy() {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.start();
        // the host's own receiver and the service's three
        assertEquals(4, shadowOf(host.app).getRegisteredReceivers().size());

        final List<String> heard = new ArrayList<String>();
        service.setListener(new CacheListener() {
            @Override
            public void onStatusChange(String uri, CacheStatus status) {
                heard.add(uri + " " + status);
            }
        });
        // Progress 7 and DOWNLOADING are set in one call; the broadcast carries the uri in FILE
        // and the status by its name.
        service.setStatus("http://h/a.mp3", 7, CacheStatus.DOWNLOADING);
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("http://h/a.mp3", change.getStringExtra("com.free.kpopbts.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("com.free.kpopbts.extra.STATUS"));
        // Exactly one listener call for the one status that was set.
        assertEquals(Arrays.asList("http://h/a.mp3 DOWNLOADING"), heard);
        assertTrue(service.hasItem("http://h/a.mp3"));
        assertEquals(7, service.getItem("http://h/a.mp3").progress);
        assertFalse(service.isCached("http://h/a.mp3"));
        assertTrue(service.onUnbind(new Intent()));

        host.destroy();
        // Only the host's own receiver remains once the service is destroyed.
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().size());
        // The destroyed service answers NONE for the uri, so the test expects its entries to be
        // cleared.
        assertEquals(CacheStatus.NONE, service.getStatus("http://h/a.mp3"));
    }
}
