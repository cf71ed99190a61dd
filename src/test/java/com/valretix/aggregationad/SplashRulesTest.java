/*
 * Drives SplashActivity and its helpers from a configuration that store() writes straight into the
 * "splashad" preferences. Each test therefore fixes the networks, the life, the timestamp and the
 * close delay before the activity is built. The Host rule's server answers fetches and collects
 * stats, while some tests start their own servers to fail a request or to ignore Range. Results
 * are read from the started intent, the finishing state, adapter status codes, the window
 * manager's views and files under the splash picture root.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.sun.net.httpserver.HttpServer;
import com.valretix.aggregationad.download.SplashDownloadManager;
import com.valretix.aggregationad.factory.SplashFactory;
import com.valretix.aggregationad.listener.SplashDownloadListener;
import com.valretix.aggregationad.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.server.StandInAdServer;

/**
 * The rules J4 rests on: the stored configuration's life, the choice by weight, the meta-data, the
 * delayed close, the picture download; a splash adapter's close and an image that arrives after the
 * splash is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

    /**
     * One network with rate 1, so every launch that uses this configuration chooses it.
     */
    private static final String GDT = "[{\"thirdPartyName\":\"GDT\",\"thirdPartyAppkey\":\"a\",\"thirdPartyBlockId\":\"b\",\"rate\":\"1\"}]";

    @Rule
    public final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredConfigurationShowsWithinItsLifeAndIsRefetchedAfterIt() {
        // a life under a minute counts as ten minutes
        store(GDT, "1000", System.currentTimeMillis() - 5000, "0", "3000");
        // Worked example: a life of 1000 ms counts as 600000 and the timestamp is 5 s old, so the
        // stored configuration is fresh and the splash shows instead of starting the game.
        Activity fresh = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(fresh.isFinishing());
        assertNull(shadowOf(fresh).getNextStartedActivity());
        assertTrue(host.waitForStat("33", 1, 5000));

        long stale = System.currentTimeMillis() - 700000;
        // Worked example: 700000 ms since the timestamp is past the 600000 ms life, so the launch
        // opens the game and fetches again.
        store(GDT, "600000", stale, "0", "3000");
        Activity late = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(GameActivity.class.getName(), shadowOf(late).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.waitForStat("32", 1, 10000));
        SharedPreferences prefs = app.getSharedPreferences("splashad", Context.MODE_PRIVATE);
        assertTrue(Long.parseLong(prefs.getString("lastUpdateTimestamp", "0")) > stale);
        // The stored network list is replaced by the served one, which names a network the
        // single-GDT list lacked.
        assertTrue(prefs.getString("configs", "").contains("Innotech"));
    }

    @Test
    public void choosesTheNetworkByWeight() {
        store("[{\"thirdPartyName\":\"GDT\",\"thirdPartyAppkey\":\"a\",\"thirdPartyBlockId\":\"b\",\"rate\":\"3\"},"
                + "{\"thirdPartyName\":\"Baidu\",\"thirdPartyAppkey\":\"a\",\"thirdPartyBlockId\":\"b\",\"rate\":\"1\"},"
                + "{\"thirdPartyName\":\"Adview\",\"thirdPartyAppkey\":\"a\",\"thirdPartyBlockId\":\"b\",\"rate\":\"0\"}]",
                "600000", System.currentTimeMillis(), "0", "3000");
        int gdt = 0;
        for (int i = 0; i < 60; i++) {
            Robolectric.buildActivity(SplashActivity.class).create();
            // each launch registers fresh adapters; only the chosen one is preloaded
            assertEquals(0, SplashFactory.getPlatform("Adview").getStatusCode(""));
            // A GDT status of 2 counts as GDT having been chosen in this launch.
            gdt += SplashFactory.getPlatform("GDT").getStatusCode("") == 2 ? 1 : 0;
        }
        // Worked example: rates 3, 1 and 0 give GDT 3 chances in 4, about 45 of 60 launches; the
        // range 30 to 58 allows for chance.
        assertTrue("GDT chosen " + gdt, gdt > 30 && gdt < 58);

        // rates all zero choose no network: the game opens
        store("[{\"thirdPartyName\":\"GDT\",\"rate\":\"0\"},{\"thirdPartyName\":\"Baidu\",\"rate\":\"0\"}]",
                "600000", System.currentTimeMillis(), "0", "3000");
        Activity none = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Only create has run, so with nothing chosen the game is already started from onCreate.
        assertEquals(GameActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHostWithoutSplashMetaDataGoesStraightOn() throws Exception {
        // The package's meta-data bundle is edited in place, so SplashActivity reads the changed
        // values.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        store(GDT, "600000", System.currentTimeMillis(), "0", "3000");
        metaData.remove("splashappkey");
        Activity noKey = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(noKey.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(noKey).getNextStartedActivity().getComponent().getClassName());

        metaData.putString("splashappkey", "sample-splash");
        // The key is back, but the game activity named here does not exist: the splash still
        // finishes, yet starts nothing and never sends stat "33".
        metaData.putString("splashactivityname", "com.example.hostgame.NoSuchActivity");
        Activity noGame = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(noGame.isFinishing());
        assertNull(shadowOf(noGame).getNextStartedActivity());
        assertEquals(0, host.stats("33"));
    }

    @Test
    public void theDelayedCloseButtonComesAfterViewDelayAndOpensTheGame() {
        // Worked example: with isShowView "1" and viewDelay 2000, there is no close window at 1500
        // ms, and after 600 ms more, at 2100 ms, there is one.
        store(GDT, "600000", System.currentTimeMillis(), "1", "2000");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(alertWindow(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((ViewGroup) alertWindow(splash)).getChildAt(0).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSplashImageThatFailedOnceDownloadsOnALaterCall() throws Exception {
        File data = new File("stubs/data");
        // Starting on port 0 and stopping at once leaves a port with nothing listening, so the
        // first download fails.
        StandInAdServer down = StandInAdServer.start(0, data);
        int port = down.port();
        down.stop();
        String url = "http://127.0.0.1:" + port + "/files/splash.png";
        assertEquals("failed", download(url));

        // The same port now serves the file, so the URL is unchanged; a full-length file shows
        // that the earlier failure was not remembered.
        StandInAdServer up = StandInAdServer.start(port, data);
        try {
            assertEquals(new File(data, "files/splash.png").length(), new File(download(url)).length());
        } finally {
            up.stop();
        }
    }

    @Test
    public void aSplashImageLeftHalfDoneIsCompletedAndAnErrorAnswerIsAFailure() throws Exception {
        String missing = host.server.baseUrl() + "files/no-such-splash.png";
        assertEquals("failed", download(missing));
        // The error answer leaves no file under the MD5 name.
        assertFalse(new File(AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH + Utils.md5(missing)).exists());

        byte[] served = Files.readAllBytes(new File("stubs/data/files/splash.png").toPath());
        HttpServer whole = NativeRulesTest.wholeFileServer(served);
        try {
            // an earlier launch stopped halfway; the stand-in server sends the rest (206), the
            // other server the whole file again (200)
            for (String url : new String[] {host.server.baseUrl() + "files/splash.png",
                    "http://127.0.0.1:" + whole.getAddress().getPort() + "/splash.png"}) {
                // Half of the bytes are planted under the partial-file name; in both cases the
                // result must match the served bytes exactly.
                File part = new File(AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH + Utils.md5(url) + ".tmp");
                // The splash picture root may not exist yet.
                part.getParentFile().mkdirs();
                Files.write(part.toPath(), Arrays.copyOf(served, served.length / 2));
                assertArrayEquals(served, Files.readAllBytes(new File(download(url)).toPath()));
            }
        } finally {
            whole.stop(0);
        }
    }

    /** The splash download's answer: the picture's path, "failed", or null when none came. */
    private String download(String url) {
        // A one-element array, so the anonymous listener can store the result in a local that
        // cannot be reassigned.
        String[] result = new String[1];
        SplashDownloadManager.getInstance().download(app, url, new SplashDownloadListener() {
            @Override
            public void onDownloadSucceeded(String path) {
                result[0] = path;
            }

            @Override
            public void onDownloadFailed() {
                result[0] = "failed";
            }
        });
        // waitFor's result is ignored, so on timeout this method returns null.
        Host.waitFor(() -> result[0] != null, 15000);
        return result[0];
    }

    @Test
    public void aClosedInnotechSplashTakesItsLayoutOffTheActivity() {
        store("[{\"thirdPartyName\":\"Innotech\",\"thirdPartyAppkey\":\"a\",\"thirdPartyBlockId\":\"b\",\"rate\":\"1\"}]",
                "600000", System.currentTimeMillis(), "0", "3000");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The Close button appears only after the ad has loaded, so it is polled for.
        assertTrue(Host.waitFor(() -> Host.closeButton(splash) != null, 5000));
        Host.closeButton(splash).performClick();
        // Once closed, the activity's content view has no children left.
        assertEquals(0, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void anInmobiSplashImageThatArrivesAfterTheSplashIsGoneIsNoFailure() {
        store("[{\"thirdPartyName\":\"Inmobi\",\"thirdPartyAppkey\":\"inmobi-account-1\",\"thirdPartyBlockId\":\"1500000000002\",\"rate\":\"1\"}]",
                "600000", System.currentTimeMillis(), "0", "3000");
        // The activity is destroyed right after create, so the ad and its image arrive after the
        // splash is gone.
        Robolectric.buildActivity(SplashActivity.class).create().destroy();
        // the ad loads and its image downloads after the splash is destroyed
        assertTrue(host.waitForStat("34", 1, 10000));
        // The condition is never true, so this waits out the whole limit and gives late callbacks
        // time to run.
        Host.waitFor(() -> false, 500);
        // The adapter ends at status 2 rather than a failure, even though its splash is gone.
        assertEquals(2, SplashFactory.getPlatform("Inmobi").getStatusCode(""));
    }

    private View alertWindow(Activity activity) {
        // Robolectric's shadow lists every view added through this activity's window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            // The close window is told apart from the others by its TYPE_SYSTEM_ALERT type.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                return window;
            }
        }
        return null;
    }

    private void store(String configs, String lifeCycle, long timestamp, String isShowView, String viewDelay) {
        // Every value is stored as a string, numbers included, and the block id is always S1;
        // commit writes synchronously, so the activity built next reads these values.
        app.getSharedPreferences("splashad", Context.MODE_PRIVATE).edit().putString("configs", configs)
                .putString("blockId", "S1").putString("lifeCycle", lifeCycle)
                .putString("lastUpdateTimestamp", String.valueOf(timestamp))
                .putString("isShowView", isShowView).putString("viewDelay", viewDelay).commit();
    }
}
