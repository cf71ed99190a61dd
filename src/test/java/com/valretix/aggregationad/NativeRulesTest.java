/*
 * Exercises the native pieces one at a time with hand-built inputs: weighted choice and the bean
 * cache, picture downloads into a temporary folder, controllers created while the block list is
 * null, and the Adview and InMobi adapters fed answers they cannot use through their own private
 * callbacks. Hand-built networks come from network(), with a fixed status and rate, and beans from
 * bean(). Downloads report through a map keyed by block id, which the tests poll. Tests that need
 * HTTP start Host or their own server and stop it in finally.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.inmobi.ads.InMobiNative;
import com.kuaiyou.interfaces.NativeAdCallBack;
import com.sun.net.httpserver.HttpServer;
import com.valretix.aggregationad.bean.BlockNativeConfigBean;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;
import com.valretix.aggregationad.download.NativeDownloadManager;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.nativead.NativeCacheManager;
import com.valretix.aggregationad.platform.AdviewNative;
import com.valretix.aggregationad.platform.BaseNativePlatform;
import com.valretix.aggregationad.platform.InmobiNative;
import com.valretix.aggregationad.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInAd;

/**
 * The rules getNativeBean rests on: choice among ready networks and its cached bean; the picture
 * download; the preload of controllers made before the configuration is ready; a network's answer
 * without a usable ad.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {

    /**
     * A fresh folder for each test; pointing the picture root at it keeps each test's pre-written
     * and downloaded files apart.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void choosesByWeightAmongReadyNetworksAndHandsOutTheirBeanOnce() {
        ThirdPartyNativeBean heavy = network("Heavy", "3", 2);
        ThirdPartyNativeBean light = network("Light", "1", 2);
        ThirdPartyNativeBean loading = network("Loading", "10", 1);
        ThirdPartyNativeBean failed = network("Failed", "10", 4);
        BlockNativeConfigBean block = new BlockNativeConfigBean();
        block.blockId = "W";
        block.rate = "1";
        block.configs = new ArrayList<>(Arrays.asList(heavy, light, loading, failed));
        BlockConfigManager.getInstance().setNativeBlockConfigBeanList(new ArrayList<>(Arrays.asList(block)));

        // Worked example: only Heavy (3) and Light (1) have status 2, so the weights total 4 and
        // Heavy should win 3 times in 4, about 1500 of 2000 picks; the bounds 1300 and 1700 allow
        // for chance. If the rate-10 networks counted, Heavy would get 3 in 24.
        int heavyPicks = 0;
        for (int i = 0; i < 2000; i++) {
            ThirdPartyNativeBean chosen = BlockConfigManager.getInstance().choseLuckyNativePlatform("W");
            // Neither the status-1 nor the status-4 network may ever be picked, despite their rate
            // of 10.
            assertTrue(chosen == heavy || chosen == light);
            heavyPicks += chosen == heavy ? 1 : 0;
        }
        assertTrue("heavy picked " + heavyPicks, heavyPicks > 1300 && heavyPicks < 1700);
        // ready networks whose rates sum to under 0.01 are preloaded but none is chosen
        heavy.rate = "0.004";
        light.rate = "0.004";
        assertNull(BlockConfigManager.getInstance().choseLuckyNativePlatform("W"));

        NativeCacheManager cache = NativeCacheManager.getInstance();
        // Three beans are cached: one under another block with the same network, one under the
        // same block with another network, and the one wanted.
        cache.putNativeBean(bean("V", "Light"));
        cache.putNativeBean(bean("W", "Heavy"));
        cache.putNativeBean(bean("W", "Light"));
        // Only the bean that matches both block W and the Light network may come back, so neither
        // the block nor the network alone is the key.
        NativeAdBean got = cache.getNativeCache("W", light);
        assertEquals("W Light", got.ourBlockId + " " + got.platformName);
        // Taking the bean removes it; a second take for the same pair finds nothing.
        assertNull(cache.getNativeCache("W", light));
    }

    @Test
    public void downloadGivesEachBeanItsOwnPicturesAndReportsAMissingOne() throws Exception {
        // Host is started by hand rather than as a rule, so the finally below must stop its server
        // even when an assertion fails.
        Host host = Host.start();
        try {
            // The expected paths below are this value followed directly by the MD5 of the URL,
            // hence the trailing slash.
            AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL = folder.getRoot().getPath() + "/";
            String icon = StandInAd.serverUrl("files/icon.png");
            String image = StandInAd.serverUrl("files/image.png");
            String otherImage = StandInAd.serverUrl("files/adview-native-1.png");
            // both images are on disk already, so the shared icon is the only download
            Files.write(new File(folder.getRoot(), Utils.md5(image)).toPath(), new byte[] {1});
            Files.write(new File(folder.getRoot(), Utils.md5(otherImage)).toPath(), new byte[] {2});
            // Results arrive through callbacks, so the test waits for all three entries before
            // reading any.
            Map<String, String> outcome = new HashMap<>();
            NativeAdBean a = download(outcome, "A", icon, image);
            NativeAdBean b = download(outcome, "B", icon, otherImage);
            // C shares the icon, but its image path is absent on the server, so its download must
            // fail.
            NativeAdBean missing = download(outcome, "C", icon, StandInAd.serverUrl("files/no-such-image.png"));
            boolean reported = Host.waitFor(() -> outcome.size() == 3, 10000);
            assertTrue(outcome.toString(), reported);

            assertEquals("ok", outcome.get("A"));
            // The bean's imageUrl is rewritten in place, from the URL to the local file path.
            assertEquals(folder.getRoot().getPath() + "/" + Utils.md5(image), a.imageUrl);
            assertEquals("ok", outcome.get("B"));
            assertEquals(folder.getRoot().getPath() + "/" + Utils.md5(otherImage), b.imageUrl);
            // A and B share one icon URL and therefore one file on disk.
            assertTrue(new File(a.iconUrl).isFile() && a.iconUrl.equals(b.iconUrl));
            assertEquals("failed", outcome.get("C"));
            // The failed image leaves no file behind under that name.
            assertFalse(new File(folder.getRoot(), Utils.md5(missing.imageUrl)).exists());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void controllersMadeBeforeTheConfigurationIsReadyEachPreloadTheirBlock() throws Exception {
        Host host = Host.start();
        try {
            Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            BlockConfigManager manager = BlockConfigManager.getInstance();
            // The list is cleared before init, so the list read back afterwards is the one this
            // init stored.
            manager.setNativeBlockConfigBeanList(null);
            NativeAggregationSDK.getInstance().init(activity, "sample-native");
            assertTrue(host.waitForStat("42", 1, 10000));
            List<BlockNativeConfigBean> served = manager.getNativeBlockConfigBeanList();
            // The list is cleared again, so the two controllers below are created while no
            // configuration is ready.
            manager.setNativeBlockConfigBeanList(null);
            // A null listener is passed because only the adapters' creation is checked, not any
            // callback.
            new NativeAdController(activity, "N1", null);
            new NativeAdController(activity, "N2", null);
            // Restoring the served list is the only step after the controllers exist, so the
            // assertion holds only if setting the list starts the pending preloads.
            manager.setNativeBlockConfigBeanList(served);
            // N1 and N2 each get their networks' adapters and preloads
            assertTrue(Host.waitFor(() -> served.stream().allMatch(block -> block.configs.stream()
                    .allMatch(network -> network.baseNativePlatform != null)), 5000));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void anAnswerWithoutAUsableAdFailsTheLoad() throws Exception {
        Host host = Host.start();
        try {
            Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            List<String> heard = new ArrayList<>();
            // Failures reach this list as "failed" plus the block id, as the final assertion
            // expects.
            InterstitialAggregationAdEventListener listener = InterstitialRulesTest.recorder(heard);

            // Adview's first answer is an empty list
            AdviewNative adview = new AdviewNative();
            adview.preload(activity, "adview-key-1", "adview-native-1", "", "N1", listener);
            ((NativeAdCallBack) field(field(adview, "adViewNative"), "callBack")).onNativeAdReceived(new ArrayList<>());
            // The adapter records status 4 for N1, the same status the choice test gives its
            // failed network.
            assertEquals(4, adview.getStatusCode("N1"));

            // InMobi's ad has a title and no description or landing URL
            InmobiNative inmobi = new InmobiNative();
            inmobi.preload(activity, "inmobi-account-1", "1500000000001", "", "N1", listener);
            InMobiNative.NativeAdListener inmobiListener = (InMobiNative.NativeAdListener) field(field(inmobi, "inMobiNative"), "listener");
            // The subclass overrides only getAdContent and returns JSON that holds a title alone,
            // so the adapter must reject this content.
            inmobiListener.onAdLoadSucceeded(new InMobiNative(activity, 1500000000001L, null) {
                @Override
                public Object getAdContent() {
                    return "{\"title\": \"InMobi ad\"}";
                }
            });
            assertEquals(4, inmobi.getStatusCode("N1"));
            // equals compares the whole list, so there must be exactly one failure per adapter,
            // both for N1, and nothing else.
            assertEquals(Arrays.asList("failed N1", "failed N1"), heard);
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aPictureLeftHalfDoneIsDownloadedWholeFromAServerThatIgnoresRange() throws Exception {
        AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL = folder.getRoot().getPath() + "/";
        byte[] served = Files.readAllBytes(new File("stubs/data/files/icon.png").toPath());
        // This server ignores Range, so resuming the download gets the full body again, with
        // status 200.
        HttpServer server = wholeFileServer(served);
        try {
            String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
            // The image is already on disk, so the icon is the only transfer.
            Files.write(new File(folder.getRoot(), Utils.md5(image)).toPath(), new byte[] {1});
            // an earlier run stopped after the first 50 bytes of the icon
            Files.write(new File(folder.getRoot(), Utils.md5(icon) + ".tmp").toPath(), Arrays.copyOf(served, 50));
            Map<String, String> outcome = new HashMap<>();
            NativeAdBean bean = download(outcome, "Whole", icon, image);
            assertTrue(Host.waitFor(() -> outcome.size() == 1, 10000));
            assertEquals("ok", outcome.get("Whole"));
            // The icon must equal the served bytes exactly; appending the full 200 answer to the
            // 50 saved bytes would leave a longer, broken file.
            assertArrayEquals(served, Files.readAllBytes(new File(bean.iconUrl).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLaterListenerOfTheSameBlockAndNetworkGetsTheAnswer() throws Exception {
        // an adapter made anew for the block and network (after onDestory and a new configuration)
        AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL = folder.getRoot().getPath() + "/";
        // No server is started, because both files are pre-written under their MD5 names and both
        // downloads can finish from disk.
        String icon = "http://127.0.0.1/icon.png";
        String image = "http://127.0.0.1/image.png";
        Files.write(new File(folder.getRoot(), Utils.md5(icon)).toPath(), new byte[] {1});
        Files.write(new File(folder.getRoot(), Utils.md5(image)).toPath(), new byte[] {2});
        Map<String, String> first = new HashMap<>();
        Map<String, String> later = new HashMap<>();
        // The first outcome is not checked; the point is that a second call for the same block,
        // with its own listener, is answered too.
        download(first, "Again", icon, image);
        download(later, "Again", icon, image);
        // This is checked without waiting, so the later listener must already have been called by
        // the time download returns.
        assertEquals("ok", later.get("Again"));
    }

    /** A server that answers every GET with the whole file, 200, whatever Range asks, as many servers do. */
    static HttpServer wholeFileServer(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full length is sent as Content-Length whatever the request's Range header says,
            // since this handler never reads it.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A private field of an adapter or of the stand-in it built, to reach the adapter's own callback. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, so a field
        // inherited from a superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // uses the value.
        return (T) field.get(owner);
    }

    private static NativeAdBean download(Map<String, String> outcome, String blockId, String icon, String image) {
        // Every bean here uses the platform "Net", so only the block id tells the downloads apart.
        NativeAdBean bean = bean(blockId, "Net");
        bean.iconUrl = icon;
        bean.imageUrl = image;
        // The result goes to the map, not to the return value; the bean is returned so callers can
        // check its rewritten paths.
        NativeDownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), blockId, bean,
                listener(outcome, blockId));
        return bean;
    }

    /** A download listener that puts "ok" or "failed" under the block id. */
    static InterstitalDownloadListener listener(Map<String, String> outcome, String blockId) {
        return new InterstitalDownloadListener() {
            @Override
            public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                // Keyed by block id, so a later result for the same id overwrites an earlier one.
                outcome.put(blockId, "ok");
            }

            @Override
            public void onDownloadFailed(NativeAdBean nativeAdBean) {
                outcome.put(blockId, "failed");
            }
        };
    }

    private static NativeAdBean bean(String blockId, String platform) {
        NativeAdBean bean = new NativeAdBean();
        bean.ourBlockId = blockId;
        bean.platformName = platform;
        return bean;
    }

    private static ThirdPartyNativeBean network(String name, String rate, int status) {
        ThirdPartyNativeBean bean = new ThirdPartyNativeBean();
        bean.thirdPartyName = name;
        bean.rate = rate;
        // preload, show, click and unbind do nothing and getStatusCode ignores the block id, so
        // the choice rests only on the fixed status and rate.
        bean.baseNativePlatform = new BaseNativePlatform() {
            @Override
            public void preload(Activity activity, String appKey, String blockId, String appSecret,
                                String ourBlockId, InterstitialAggregationAdEventListener listener) {
            }

            @Override
            public void show(Activity activity, String blockId, NativeAdBean nativeAdBean, View view) {
            }

            @Override
            public int getStatusCode(String ourBlockId) {
                return status;
            }

            @Override
            public void click(View view, NativeAdBean nativeAdBean) {
            }

            @Override
            public void unbindView(View view, NativeAdBean nativeAdBean) {
            }
        };
        return bean;
    }
}
