/*
 * Checks two on-disk rules of the house-ad code through its real classes and the host's server. An
 * ad image counts as cached only when complete: a leftover image-path.tmp file or a body cut short
 * of its Content-Length leaves getCacheReady false, and a full download makes it true. An APK
 * download resumes its partial .tmp file, while a partial file longer than the APK is dropped with
 * an exception so that the following run downloads from byte zero. Each test starts its own server
 * and opens the database in setUp, and tearDown closes both.
 */
package talvetro.housead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.hostgame.Host;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import talvetro.housead.ImageCache.ImageCacheManager;
import talvetro.housead.apk.download.DownloadTask;
import talvetro.housead.apk.download.DownloadTaskListener;
import talvetro.housead.apk.download.DownloadUtils;
import talvetro.housead.bean.AdConfigBean;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.database.DatabaseManager;
import talvetro.housead.listener.InterstitialHouseAdImageListener;

/** The files J6 keeps: an ad image counts only when complete; an APK download resumes where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdCacheRulesTest {

    private Host host;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // The handler is a static field that can outlive a test; clearing it before checkDatabase
        // keeps the previous test's handler out of this one, and tearDown calls close on whatever
        // checkDatabase left there.
        AdInfoDB.databaseHandler = null;
        assertTrue(new DatabaseManager().checkDatabase());
    }

    @After
    public void tearDown() {
        AdInfoDB.databaseHandler.close();
        host.server.stop();
    }

    @Test
    public void imageCountsAsCachedOnlyWhenComplete() throws Exception {
        AdConfigBean ad = new AdConfigBean();
        ad.imageUrl = host.server.baseUrl() + "files/housead.png";
        // Only this ad is in the static config list while the test runs.
        BlockConfigManager.adConfigBeanList = Collections.singletonList(ad);
        ImageCacheManager cache = ImageCacheManager.getInstance();
        // The partial name is the final image path plus .tmp; ten zero bytes written there look
        // like a download that stopped.
        File part = new File(cache.getImagePath(ad) + ".tmp");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[10]);
        // A partial file alone must not make the cache ready, and cleanImageCache must then delete
        // it.
        assertFalse(BlockConfigManager.getInstance().getCacheReady(context));
        cache.cleanImageCache();
        assertFalse(part.exists());

        // a body that ends before its Content-Length is no image
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the test fails on the missing answer
                }
            }).start();
            AdConfigBean cutAd = new AdConfigBean();
            cutAd.imageUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.png";
            // The short body must end in onDownloadFailed and leave nothing that counts as a
            // cached image.
            assertEquals("failed", download(cache, cutAd));
            assertFalse(cache.isImageCached(cutAd));
        }

        // A complete download from the host's server makes the cache ready, and getImageCache
        // returns the very same ad object.
        assertEquals("success", download(cache, ad));
        assertTrue(BlockConfigManager.getInstance().getCacheReady(context));
        assertSame(ad, cache.getImageCache());
    }

    /**
     * Waits for the first listener result and returns it; "none" means no callback came within the
     * wait, which the caller's assertEquals then shows.
     */
    private String download(ImageCacheManager cache, AdConfigBean ad) {
        List<String> result = new ArrayList<>();
        cache.downloadImage("k", context, Collections.singletonList(ad), new InterstitialHouseAdImageListener() {
            public void onDownloadStart() { }
            public void onDownloadSuccess() { result.add("success"); }
            public void onDownloadFailed(int code) { result.add("failed"); }
        });
        Host.waitFor(() -> !result.isEmpty(), 10000);
        return result.isEmpty() ? "none" : result.get(0);
    }

    @Test
    public void apkDownloadResumesFromItsPartialFile() throws Exception {
        byte[] apk = Files.readAllBytes(new File("stubs/data/files/housead-sample.apk").toPath());
        String url = host.server.baseUrl() + "files/housead-sample.apk";
        File target = new File(DownloadUtils.getApkPath(url));
        File part = new File(target + ".tmp");
        part.getParentFile().mkdirs();
        // The first 300 bytes of the real APK, as a download that stopped there would leave them.
        Files.write(part.toPath(), Arrays.copyOf(apk, 300));
        // A download log row under id p-1 with the URL and target path, since the task below is
        // built from the id alone.
        AdInfoDB.updateDownloadLog(context, "p-1", url, target.getPath(), "com.example.houseadsample",
                "Sample", "1001", "2001", "3001", null, "1");

        List<String> calls = new ArrayList<>();
        DownloadTask task = task("p-1", calls);
        // run() is called directly, so the whole download happens on the test thread before the
        // asserts.
        task.run();
        assertTrue(task.isRange);
        assertEquals("start", calls.get(0));
        // The first progress value, an integer percent, must already count the 300 resumed bytes:
        // with a 1200-byte APK, 300 * 100 / 1200 = 25, so the first report must be 25 or more.
        assertTrue(calls.get(1), Integer.parseInt(calls.get(1)) >= 300 * 100 / apk.length);
        assertEquals("complete", calls.get(calls.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // After completion the .tmp file is gone, the APK sits at the target path and the log row
        // is marked completed.
        assertFalse(part.exists());
        assertEquals(AdInfoDB.STATUS_COMPLETED, AdInfoDB.queryDownloadItem("p-1").status);

        // a partial file longer than the APK cannot be resumed: it is dropped and the next run starts over
        target.delete();
        // One byte longer than the APK, so no part of the served file can follow it.
        Files.write(part.toPath(), new byte[apk.length + 1]);
        calls.clear();
        task("p-1", calls).run();
        // The oversized part must give only onDownloadException, without onDownloadStart, and be
        // deleted.
        assertEquals(Arrays.asList("exception"), calls);
        assertFalse(part.exists());
        // Exactly one log row must then carry the exception status.
        assertEquals(1, AdInfoDB.queryExceptionDownload(AdInfoDB.STATUS_EXCEPTION).size());
        calls.clear();
        // With the partial file gone, a fresh task downloads the whole APK again.
        task("p-1", calls).run();
        assertEquals("complete", calls.get(calls.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    /**
     * Each task gets its own DefaultHttpClient and a listener that logs every callback into calls;
     * onDownloadChange logs the progress number as text, which is why callers parse entries back
     * with Integer.parseInt.
     */
    private static DownloadTask task(String id, List<String> calls) {
        DownloadTask task = new DownloadTask(id);
        task.httpClient = new DefaultHttpClient();
        task.taskListener = new DownloadTaskListener() {
            public void onDownloadStart(DownloadTask t) { calls.add("start"); }
            public void onDownloadPause(DownloadTask t) { calls.add("pause"); }
            public void onDownloadComplete(DownloadTask t, String type) { calls.add("complete"); }
            public void onDownloadException(DownloadTask t) { calls.add("exception"); }
            public void onDownloadCancel(DownloadTask t) { calls.add("cancel"); }
            public void onDownloadChange(DownloadTask t, int process, String type) { calls.add(String.valueOf(process)); }
        };
        return task;
    }
}
