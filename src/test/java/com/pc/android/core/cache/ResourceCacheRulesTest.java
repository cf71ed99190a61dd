/*
 * Robolectric tests of ResourceCache download rules against two local servers. Host's server is
 * used for a real resume of a partial file. A plain HttpServer ignores Range and answers every
 * path with four bytes; /large gets 22 million bytes, and /chunked gets a response without
 * Content-Length. A partial download is faked by writing the cache's part file directly, found
 * through the private cacheDir field and the MD5 of the URL plus ".cache". Each test fetches,
 * waits on Recorder.answered, then checks the file, error, progress and cache state the listener
 * and cache report.
 */
package com.pc.android.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.pc.android.core.util.HashUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules J8's downloads rest on: resume with Range, a size mismatch, progress of a large file, an
 * answer without Content-Length, cancel. A plain server that ignores Range (as some servers do) serves
 * the mismatch, the large file and the chunked answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheRulesTest {

    private Host host;
    private HttpServer plain;
    private ResourceCache cache;
    /**
     * The size lies above 21,474,836 bytes, the point past which a percent computed as bytes times
     * 100 in an int would overflow. The test checks that every reported percent stays within 0 to
     * 100.
     */
    private final byte[] large = new byte[22_000_000];

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        Arrays.fill(large, (byte) 7);
        // Port 0 lets the system pick a free port; plainUrl reads it back from the server's
        // address.
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/large") ? large : new byte[] {1, 2, 3, 4};
            // a length of 0 makes the answer chunked: no Content-Length
            exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception e) {
                // the length probe's body is never read
            }
        });
        plain.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        cache = ResourceCache.getInstance(activity);
    }

    @After
    public void tearDown() {
        plain.stop(0);
        host.server.stop();
    }

    private String plainUrl(String path) {
        return "http://127.0.0.1:" + plain.getAddress().getPort() + path;
    }

    /** A partial download as the cache left it (the singleton keeps the folder of the first test's app). */
    private File partial(String url, byte[] bytes) throws Exception {
        // cacheDir is private, so reflection reads the folder path that the cache itself writes
        // part files to.
        Field cacheDir = ResourceCache.class.getDeclaredField("cacheDir");
        cacheDir.setAccessible(true);
        File dir = new File((String) cacheDir.get(cache));
        dir.mkdirs();
        // This name must match the cache's own part-file naming, or the fetch would never see the
        // partial download.
        File part = new File(dir, HashUtils.digest("MD5", url) + ".cache");
        Files.write(part.toPath(), bytes);
        return part;
    }

    @Test
    public void resumesAPartialDownloadWithRange() throws Exception {
        String url = host.server.baseUrl() + "files/splash.png";
        byte[] served = Files.readAllBytes(new File("stubs/data/files/splash.png").toPath());
        // The first 1000 bytes are left as already downloaded. The fetch must fetch only the rest
        // and join the two into a file equal to the served one.
        partial(url, Arrays.copyOf(served, 1000));
        Recorder r = new Recorder();
        cache.fetch(url, r);
        assertTrue(Host.waitFor(r::answered, 10000));
        assertNull(r.error);
        assertArrayEquals(served, Files.readAllBytes(r.file.toPath()));
    }

    @Test
    public void aSizeMismatchIsAnErrorAndCachesNothing() throws Exception {
        String url = plainUrl("/small");
        // Two bytes are on disk, but the plain server ignores Range and sends all four, which
        // cannot follow the two bytes already there. The fetch must fail with "size mismatch",
        // delete the part file and cache nothing.
        File part = partial(url, new byte[] {9, 9});
        Recorder r = new Recorder();
        cache.fetch(url, r);
        assertTrue(Host.waitFor(r::answered, 10000));
        assertNull(r.file);
        assertEquals("size mismatch", r.error.getMessage());
        assertFalse(part.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void progressOfAFileOver21MbStaysWithinPercent() throws Exception {
        Recorder r = new Recorder();
        cache.fetch(plainUrl("/large"), r);
        // The longer 60-second wait leaves time to write 22 million bytes.
        assertTrue(Host.waitFor(r::answered, 60000));
        assertNull(r.error);
        assertEquals(large.length, r.file.length());
        assertTrue(r.progress.stream().allMatch(p -> p >= 0 && p <= 100));
        assertEquals(100, (int) r.progress.get(r.progress.size() - 1));
    }

    @Test
    public void aChunkedAnswerIsCachedAndAPartialOneIsDroppedForAFreshStart() throws Exception {
        String url = plainUrl("/chunked");
        // With one byte on disk and no Content-Length, the first fetch must fail with a size
        // mismatch and delete the part. The second fetch then starts from nothing and must cache
        // exactly the four served bytes.
        File part = partial(url, new byte[] {9});
        Recorder resumed = new Recorder();
        cache.fetch(url, resumed);
        assertTrue(Host.waitFor(resumed::answered, 10000));
        assertEquals("size mismatch", resumed.error.getMessage());
        assertFalse(part.exists());

        Recorder fresh = new Recorder();
        cache.fetch(url, fresh);
        assertTrue(Host.waitFor(fresh::answered, 10000));
        assertNull(fresh.error);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(fresh.file.toPath()));
        assertTrue(fresh.progress.stream().allMatch(p -> p >= 0 && p <= 100));
    }

    @Test
    public void cancelAndCancelAllReportOnCancelAndCacheNothing() {
        String one = plainUrl("/large");
        String two = plainUrl("/small");
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        cache.fetch(one, first);
        cache.fetch(two, second);
        // cancel targets the first fetch by URL and cancelAll reaches the second, both right after
        // they start. Both listeners must get onCancel, neither may get a file, and neither URL
        // may end up cached.
        cache.cancel(one);
        cache.cancelAll();
        assertTrue(Host.waitFor(() -> first.answered() && second.answered(), 10000));
        assertTrue(first.cancelled && second.cancelled);
        assertNull(first.file);
        assertNull(second.file);
        assertFalse(cache.isCached(one) || cache.isCached(two));
    }
}
