/*
 * Robolectric tests of the rules behind show() and of the adapters' callbacks. Several tests fill
 * the shared BlockConfigManager singleton directly with blocks from block() and networks from
 * network(), whose BasePlatform only reports a fixed status code. They then call
 * choseLuckyPlatform, impressionLimit or judgeBlockIsAllow many times and check that the share
 * falls within a band wide enough for chance. Other tests run the SDK or single adapters against
 * Host's server, a second server that answers unsuccessfully, or a server that ignores Range, and
 * wait on listeners or status codes. Tests that use AdInfoDB open a fresh database file in the
 * temporary folder.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dianjoy.video.InterstitialAdListener;
import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.sun.net.httpserver.HttpServer;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;
import com.valretix.aggregationad.database.AdInfoDB;
import com.valretix.aggregationad.download.YSDownloadManager;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.network.NetworkExecute;
import com.valretix.aggregationad.platform.ApplovinInterstitial;
import com.valretix.aggregationad.platform.BasePlatform;
import com.valretix.aggregationad.platform.DianviewInterstitial;
import com.valretix.aggregationad.platform.FacebookInterstitial;
import com.valretix.aggregationad.platform.GDTInterstitial;
import com.valretix.aggregationad.platform.OppoInterstitial;
import com.valretix.aggregationad.platform.UniplayInterstitial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInAdServer;

/**
 * The rules show() rests on: weighted choice among ready networks, the daily limit, the block rate,
 * a ready GDT_YS ad that keeps its pictures through a second init, the GDT_YS picture download,
 * config requests whose failures reach the listener; and what the adapters hand back: the
 * preload's block id and listener, an ad shown on a live activity.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Host host = new Host();

    /**
     * BlockConfigManager is a singleton, so a list set by one test stays for the next. Tests that
     * depend on the list therefore set it first.
     */
    private final BlockConfigManager manager = BlockConfigManager.getInstance();

    @Test
    public void choosesByWeightAmongReadyNetworksOnly() {
        // Weights "3" and "1" on two networks with status code 2, and weight "10" on one with
        // status code 1 that must never be chosen. If choice is proportional among the status-2
        // networks, heavy gets 3/4 of 2000 picks, 1500. The band 1300 to 1700 lies about ten
        // standard deviations (about 19) either side of that.
        ThirdPartyInfoBean heavy = network("Heavy", "3", 2);
        ThirdPartyInfoBean light = network("Light", "1", 2);
        ThirdPartyInfoBean loading = network("Loading", "10", 1);
        manager.setBlockConfigBeanList(new ArrayList<>(Arrays.asList(block("W", "1", "0", heavy, light, loading))));

        int heavyPicks = 0;
        for (int i = 0; i < 2000; i++) {
            ThirdPartyInfoBean chosen = manager.choseLuckyPlatform("W");
            assertNotEquals(loading, chosen);
            if (chosen == heavy) {
                heavyPicks++;
            }
        }
        assertTrue("heavy picked " + heavyPicks, heavyPicks > 1300 && heavyPicks < 1700);
    }

    @Test
    public void dailyLimitCountsShowsAndResetsOnANewDay() {
        // A new AdInfoDB on a file in the temporary folder gives this test an empty show-limit
        // table, reached later through AdInfoDB.databaseHandler.
        new AdInfoDB(new File(folder.getRoot(), "ad.db").getPath(), null, 4);
        manager.setBlockConfigBeanList(new ArrayList<>(Arrays.asList(
                block("L", "1", "1", network("A", "1", 2)), block("U", "1", "0", network("A", "1", 2)))));
        AdInfoDB.insertShowLimitBean("L");
        AdInfoDB.insertShowLimitBean("U");

        // L allows a show until one is counted and then refuses. U, with showLimit "0", still
        // allows after a counted show, so "0" means no limit.
        assertTrue(manager.impressionLimit("L"));
        AdInfoDB.updateShowLimitBean("L");
        AdInfoDB.updateShowLimitBean("U");
        assertFalse(manager.impressionLimit("L"));
        assertTrue(manager.impressionLimit("U"));

        // Setting L's stored year to an earlier one makes its row look like a past day.
        // impressionLimit must then allow again and reset the stored impression count to "0".
        AdInfoDB.databaseHandler.execSQL("UPDATE show_limit_table SET year = ? WHERE blockId = ?",
                new Object[] {"2000", "L"});
        assertTrue(manager.impressionLimit("L"));
        assertEquals("0", AdInfoDB.queryShowLimit("L").impression);
    }

    @Test
    public void blockRateGatesShows() {
        // Rates "0", "1", an empty string and "0.5". "0" refuses on each of 1000 tries, "1" allows
        // on each, and the empty rate refuses. "0.5" should pass about 500 of 1000 tries; the band
        // 400 to 600 allows for chance.
        manager.setBlockConfigBeanList(new ArrayList<>(Arrays.asList(block("Off", "0", "0"),
                block("On", "1", "0"), block("Empty", "", "0"), block("Half", "0.5", "0"))));
        int halfPassed = 0;
        for (int i = 0; i < 1000; i++) {
            assertFalse(manager.judgeBlockIsAllow("Off"));
            assertTrue(manager.judgeBlockIsAllow("On"));
            halfPassed += manager.judgeBlockIsAllow("Half") ? 1 : 0;
        }
        assertFalse(manager.judgeBlockIsAllow("Empty"));
        assertTrue("half passed " + halfPassed, halfPassed > 400 && halfPassed < 600);
    }

    @Test
    public void aSecondInitKeepsTheReadyGdtYsAdsPictures() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        // Clearing the list first means init loads B1 from the server, not from a list an earlier
        // test left. The test then waits until B1's GDT_YS network reports status code 2.
        manager.setBlockConfigBeanList(null);
        sdk.init(activity, "sample-interstitial");
        assertTrue(Host.waitFor(() -> gdtYsStatus() == 2, 15000));

        // The second init runs while that ad is ready; the pictures it shows afterwards must still
        // be the served ones.
        sdk.init(activity, "sample-interstitial");
        // B1 keeps only GDT_YS, so show() puts up that ad
        manager.getBlockConfigBeanList().get(0).configs.removeIf(config -> !"GDT_YS".equals(config.thirdPartyName));
        sdk.show(activity, "B1");
        assertTrue(Host.waitFor(() -> Host.closeButton(activity) != null, 5000));
        // The close button's parent is taken as the ad view, and that view is searched for an
        // ImageView holding a bitmap.
        View ad = (View) Host.closeButton(activity).getParent();
        // the served picture, not a file deleted under the ready ad
        Bitmap served = BitmapFactory.decodeFile("stubs/data/files/image.png");
        // Only width and height of the shown bitmap are compared with the served image file.
        assertNotNull(Host.find(ad, view -> view instanceof ImageView && sameSize(served,
                ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap())));
    }

    @Test
    public void configRequestsThatFailReachTheListener() throws Exception {
        new AdInfoDB(new File(folder.getRoot(), "ad.db").getPath(), null, 4);
        File config = folder.newFolder("data", "config");
        // One file per type "0", "1" and "4", each with the prefix "refused_" and a body whose
        // success is "false". The server below serves from the parent of this config folder.
        for (String type : new String[] {"0", "1", "4"}) {
            Files.write(new File(config, "refused_" + type + ".json").toPath(), "{\"success\": \"false\"}".getBytes());
        }
        StandInAdServer refusing = StandInAdServer.start(0, config.getParentFile());
        // CopyOnWriteArrayList lets the callbacks add from worker threads while the waiting test
        // thread reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess() {
            }

            @Override
            public void onRequestFailed(int statusCode) {
                heard.add("failed " + statusCode);
            }

            @Override
            public void onConfigRequestFinished(String appKey) {
                heard.add("finished " + appKey);
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        NetworkExecute network = NetworkExecute.getInstance();
        // answers that are not successful: interstitial, native, video
        AggregationAdConfiguration.HOST = refusing.baseUrl();
        network.executorConfigRequest(app, "refused", "c", listener);
        network.executorNativeConfigRequest(app, "refused", "c", listener);
        network.executorVideoConfigRequest(app, "refused", "c", listener);
        // Two of the three refusals must report -1 and one must report 116. Which request gives
        // which code is not checked.
        assertTrue(heard.toString(), Host.waitFor(() -> Collections.frequency(heard, "failed -1") == 2
                && heard.contains("failed 116"), 5000));

        // a request that fails after a served one saves the served configuration again
        AggregationAdConfiguration.HOST = host.server.baseUrl();
        network.executorConfigRequest(app, "sample-interstitial", "c", listener);
        assertTrue(Host.waitFor(() -> heard.contains("finished sample-interstitial"), 5000));
        // With the refusing server stopped, the next request cannot connect at all. The listener
        // must still hear finished for the app key a second time.
        refusing.stop();
        AggregationAdConfiguration.HOST = refusing.baseUrl();
        network.executorConfigRequest(app, "sample-interstitial", "c", listener);
        assertTrue(heard.toString(), Host.waitFor(() -> Collections.frequency(heard, "finished sample-interstitial") == 2, 5000));
    }

    @Test
    public void gdtYsPicturesFailOnAnErrorAnswerAndComeWholeFromAServerThatIgnoresRange() throws Exception {
        String folder = AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH;
        // The picture folder is created so the image and partial files written below have
        // somewhere to go.
        new File(folder).mkdirs();
        // the image is on disk already, so the icon is the only download
        Files.write(new File(folder, "ys_rules_image.png").toPath(), new byte[] {1});
        // The file name in this URL's gdt parameter is the one written just above.
        String image = "http://127.0.0.1/image.png?gdt=/0/ys_rules_image.png/0";
        Map<String, String> outcome = new ConcurrentHashMap<>();
        // The icon URL names a file that Host's server lacks, so the outcome must be "failed" and
        // no ys_missing_icon.png may appear.
        ysDownload(outcome, "Y404", host.server.baseUrl() + "files/no-such-icon.png?gdt=/0/ys_missing_icon.png/0", image);
        assertTrue(Host.waitFor(() -> outcome.containsKey("Y404"), 10000));
        assertEquals("failed", outcome.get("Y404"));
        assertFalse(new File(folder, "ys_missing_icon.png").exists());

        byte[] served = Files.readAllBytes(new File("stubs/data/files/icon.png").toPath());
        HttpServer whole = NativeRulesTest.wholeFileServer(served);
        try {
            // an earlier run stopped after the first 50 bytes of the icon
            Files.write(new File(folder, "ys_whole_icon.png.tmp").toPath(), Arrays.copyOf(served, 50));
            // The leftover 50-byte .tmp file must not end up joined to a full answer: the finished
            // icon must equal the served bytes exactly.
            ysDownload(outcome, "YWhole", "http://127.0.0.1:" + whole.getAddress().getPort() + "/icon.png?gdt=/0/ys_whole_icon.png/0", image);
            assertTrue(Host.waitFor(() -> outcome.containsKey("YWhole"), 10000));
            assertEquals("ok", outcome.get("YWhole"));
            assertArrayEquals(served, Files.readAllBytes(new File(folder, "ys_whole_icon.png").toPath()));
        } finally {
            // The extra server is stopped even when an assertion fails.
            whole.stop(0);
        }
    }

    /**
     * Builds a NativeAdBean for platform "GDT_YS" with the given block id and icon and image URLs,
     * and starts YSDownloadManager on it. NativeRulesTest.listener stores the result under the
     * block id in the map, which the tests read as "ok" or "failed".
     */
    private static void ysDownload(Map<String, String> outcome, String blockId, String icon, String image) {
        NativeAdBean bean = new NativeAdBean();
        bean.ourBlockId = blockId;
        bean.platformName = "GDT_YS";
        bean.iconUrl = icon;
        bean.imageUrl = image;
        YSDownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), blockId, bean,
                NativeRulesTest.listener(outcome, blockId));
    }

    @Test
    public void preloadsBlockIdReachesTheCallbacks() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> heard = new ArrayList<>();

        // Dianview's first load fails
        DianviewInterstitial dianview = new DianviewInterstitial();
        // The first adapter's failure is produced by reading its private listener through
        // reflection and calling onAdFailed on it. The second adapter's preload should become
        // ready. Both callbacks must carry B7, the block id given to preload, failure first.
        dianview.preload(activity, "dianview-app-1", "dianview-slot-1", "", "B7", recorder(heard));
        ((InterstitialAdListener) NativeRulesTest.field(dianview, "mDianviewListener")).onAdFailed("no ad");

        new UniplayInterstitial().preload(activity, "uniplay-app-1", "", "", "B7", recorder(heard));
        assertTrue(Host.waitFor(() -> heard.size() == 2, 5000));
        assertEquals(Arrays.asList("failed B7", "ready B7"), heard);
    }

    @Test
    public void aLaterPreloadsListenerAndBlockIdHearTheCallbacks() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> first = new ArrayList<>();
        List<String> later = new ArrayList<>();

        // the first load of AppLovin answers after a second preload gave a listener
        ApplovinInterstitial applovin = new ApplovinInterstitial();
        // The first preload passes no listener. Both ready callbacks, including the one from the
        // first load, must reach the second preload's listener carrying B7.
        applovin.preload(activity, "", "", "", "B7", null);
        applovin.preload(activity, "", "", "", "B7", recorder(later));
        assertTrue(Host.waitFor(() -> later.size() == 2, 5000));
        assertEquals(Arrays.asList("ready B7", "ready B7"), later);

        // GDT (empty app id) and Facebook (empty placement id) fail, and are preloaded again
        later.clear();
        GDTInterstitial gdt = new GDTInterstitial();
        FacebookInterstitial facebook = new FacebookInterstitial();
        // Each of these two adapters gets an empty id and must fail, adding two entries to the
        // first list.
        gdt.preload(activity, "", "gdt-inter-1", "", "B7", recorder(first));
        facebook.preload(activity, "fb-app-1", "", "", "B7", recorder(first));
        assertTrue(Host.waitFor(() -> first.size() == 2, 5000));
        // The repeated preloads use block B8 and a new list. Their failures must carry B8 and
        // reach only the new list, while the first list stays at two entries.
        gdt.preload(activity, "", "gdt-inter-1", "", "B8", recorder(later));
        facebook.preload(activity, "fb-app-1", "", "", "B8", recorder(later));
        assertTrue(Host.waitFor(() -> later.size() == 2, 5000));
        assertEquals(Arrays.asList("failed B8", "failed B8"), later);
        assertEquals(2, first.size());
    }

    @Test
    public void anOppoAdReadyOnAnActivityThatIsGoneShowsOnTheNewOne() {
        ActivityController<GameActivity> gone = Robolectric.buildActivity(GameActivity.class).setup();
        OppoInterstitial oppo = new OppoInterstitial();
        // The adapter reaches status code 2 on an activity that is then destroyed. Showing on a
        // new activity must attach the close button to that new activity's context.
        oppo.preload(gone.get(), "oppo-app-1", "oppo-slot-1", "", "B7", null);
        assertTrue(Host.waitFor(() -> oppo.getStatusCode("B7") == 2, 5000));
        gone.pause().stop().destroy();

        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        oppo.show(activity, "oppo-slot-1", "B7");
        assertTrue(Host.waitFor(() -> Host.closeButton(activity) != null, 5000));
        assertSame(activity, Host.closeButton(activity).getContext());
    }

    /** An adapter listener that notes each ready ("ready B7") and failure ("failed B7") with its block id. */
    static InterstitialAggregationAdEventListener recorder(List<String> heard) {
        return new InterstitialAggregationAdEventListener() {
            @Override
            public void onCacheReady(Activity activity, String blockId) {
                heard.add("ready " + blockId);
            }

            @Override
            public void onAdFailed(Activity activity, String blockId) {
                heard.add("failed " + blockId);
            }

            @Override
            public void onAdShow(Activity activity, String blockId) {
            }

            @Override
            public void onAdClose(Activity activity, String blockId) {
            }

            @Override
            public void onAdClick(Activity activity, String blockId) {
            }
        };
    }

    private static boolean sameSize(Bitmap a, Bitmap b) {
        // A null shown bitmap counts as a mismatch; the served bitmap a is decoded from a file and
        // is expected to exist.
        return b != null && a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    /**
     * Returns B1's GDT_YS status code, or 0 while the list, the network or its platform is still
     * missing, so the wait can start polling before init has finished.
     */
    private int gdtYsStatus() {
        ThirdPartyInfoBean ys = manager.getBlockConfigBeanList() == null ? null
                : InterstitialLimitTest.network("B1", "GDT_YS");
        return ys == null || ys.basePlatform == null ? 0 : ys.basePlatform.getStatusCode("B1");
    }

    /**
     * Builds a block with its rate and showLimit strings and a mutable copy of the networks, so a
     * test can remove entries, as the second-init test does.
     */
    private static BlockConfigBean block(String id, String rate, String showLimit, ThirdPartyInfoBean... configs) {
        BlockConfigBean block = new BlockConfigBean();
        block.blockId = id;
        block.rate = rate;
        block.showLimit = showLimit;
        block.configs = new ArrayList<>(Arrays.asList(configs));
        return block;
    }

    /**
     * Builds a network with the given weight string. Its platform does nothing on preload or show
     * and always returns the fixed status code, so choice and readiness depend on status alone.
     */
    private static ThirdPartyInfoBean network(String name, String rate, int status) {
        ThirdPartyInfoBean bean = new ThirdPartyInfoBean();
        bean.thirdPartyName = name;
        bean.rate = rate;
        bean.basePlatform = new BasePlatform() {
            @Override
            public void preload(Activity activity, String appKey, String blockId, String appSecret,
                                String ourBlockId, InterstitialAggregationAdEventListener listener) {
            }

            @Override
            public void show(Activity activity, String blockId, String ourBlockId) {
            }

            @Override
            public int getStatusCode(String ourBlockId) {
                return status;
            }
        };
        return bean;
    }
}
