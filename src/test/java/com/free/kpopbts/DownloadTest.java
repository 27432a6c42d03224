/*
 * Runs real downloads against a local HttpServer through the service's DOWNLOAD action. The cases
 * are two files in a row, a repeat that is already cached, an overwrite, refused answers, the
 * no-network case, and a cancel during a slow transfer. Each test gets a fresh server on a free
 * port and a freshly started service.
 */
package com.free.kpopbts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    final AndroidHost host = new AndroidHost();
    AudioCacheService service;
    HttpServer server;
    String base;

    static byte[] body(String path) {
        // For "/a.mp3" (6 characters) this is 12000 bytes, more than one 8192-byte buffer, so the
        // copy loop runs at least twice.
        return String.join("", java.util.Collections.nCopies(2000, path)).getBytes();
    }

    /**
     * Serves *.mp3 as audio, /page as HTML and nothing else; /slow.mp3 trickles for up to 10 s.
     */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
            // A length of 0 sends the body chunked, of any length; .mp3 paths and /page get 200,
            // anything else 404.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.equals("/page") ? 200 : 404, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200 chunks of 1024 bytes with 50 ms pauses take about 10 s and send 204800 bytes
                // before the body, long enough to cancel mid-transfer.
                for (int i = 0; path.equals("/slow.mp3") && i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
                out.write(body(path));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A thread pool, so the slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Waits for the reply and checks that it names the uri: ERROR replies carry it in FILE, the
     * others in FROM_URI.
     */
    Intent download(String name, boolean overwrite, boolean autoplay, String reply) {
        host.send(AndroidHost.action("DOWNLOAD").putExtra("com.free.kpopbts.extra.FROM_URI", base + name)
                .putExtra("com.free.kpopbts.extra.OVERWRITE", overwrite)
                .putExtra("com.free.kpopbts.extra.AUTOPLAY", autoplay));
        Intent intent = host.await(reply);
        assertEquals(base + name, intent.getStringExtra(reply.equals("ERROR")
                ? "com.free.kpopbts.extra.FILE" : "com.free.kpopbts.extra.FROM_URI"));
        return intent;
    }

    static byte[] read(Intent intent) throws IOException {
        return Files.readAllBytes(new File(intent.getStringExtra("com.free.kpopbts.extra.TO_PATH")).toPath());
    }

    @Test
    public void downloadTwoFilesThenAlreadyInCacheAndOverwrite() throws IOException {
        Intent b = download("b.mp3", false, false, "DOWNLOADED");
        Intent a = download("a.mp3", false, true, "DOWNLOADED");
        assertFalse(b.getBooleanExtra("com.free.kpopbts.extra.AUTOPLAY", true));
        assertTrue(a.getBooleanExtra("com.free.kpopbts.extra.AUTOPLAY", false));
        assertArrayEquals(body("/b.mp3"), read(b));
        assertArrayEquals(body("/a.mp3"), read(a));
        // The full status sequence for a, in the order it was broadcast.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.statuses(base + "a.mp3"));
        assertTrue(service.isCached(base + "a.mp3"));

        // The same uri again without OVERWRITE is expected to answer ALREADY_IN_CACHE with the
        // stored path instead of downloading.
        Intent cached = download("a.mp3", false, false, "ALREADY_IN_CACHE");
        assertEquals(service.getPath(base + "a.mp3"), cached.getStringExtra("com.free.kpopbts.extra.TO_PATH"));
        Intent again = download("a.mp3", true, false, "DOWNLOADED");
        // With OVERWRITE a new file is expected at a different path, holding the same body.
        assertNotEquals(a.getStringExtra("com.free.kpopbts.extra.TO_PATH"),
                again.getStringExtra("com.free.kpopbts.extra.TO_PATH"));
        assertArrayEquals(body("/a.mp3"), read(again));
    }

    @Test
    public void refusedAnswersLeaveNoFileAndNoNetworkStartsNothing() {
        for (String name : new String[]{"missing", "page"}) {
            Intent error = download(name, false, false, "ERROR");
            // The regex accepts either refusal: "HTTP 404 ..." for missing, or the unacceptable
            // content type text/html for page.
            assertTrue(error.getStringExtra("com.free.kpopbts.extra.ERROR_MESSAGE"),
                    error.getStringExtra("com.free.kpopbts.extra.ERROR_MESSAGE").matches(".*(404|text/html).*"));
            assertEquals(CacheStatus.ERROR, service.getStatus(base + name));
            // FileDownloader deletes the file on error, so nothing stays at the entry's path.
            assertFalse(new File(service.getPath(base + name)).exists());
        }
        assertFalse(service.requestDownload("", false, false));

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtils.isAvailable answers false; the request is expected
        // to fail without creating an entry.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(base + "a.mp3", false, false));
        assertFalse(service.hasItem(base + "a.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // Awaiting only DOWNLOADING means the slow transfer has already started when the cancel is
        // sent.
        download("slow.mp3", false, false, "DOWNLOADING");
        service.cancelDownload(base + "slow.mp3");
        // Each await pumps until the next STATUS_CHANGE and throws if none comes within 10 s.
        while (service.getStatus(base + "slow.mp3") != CacheStatus.CANCELLED)
            host.await("STATUS_CHANGE");
        // The partly written file is gone once the status reads CANCELLED.
        assertFalse(new File(service.getPath(base + "slow.mp3")).exists());
    }
}
