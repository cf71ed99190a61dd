/*
 * Checks the rules behind show one piece at a time. Each test builds its own activity, and tests
 * whose networks load over the wire start a Host server and stop it at the end. Tests that need
 * blocks replace the singleton BlockConfigManager's list through setBlockConfigs, so they do not
 * inherit another test's blocks. Adapter tests pass a recording proxy listener to preload. They
 * then either click the rendered close button or use reflection to take the adapter's private SDK
 * listener and call it directly.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.afk.client.ads.AdEventListener;
import com.centrixlink.SDK.CentrixlinkVideoADListener;
import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.hy.changxianandroidsdk.listener.CXSdkListener;
import com.kuaiyou.video.AdViewVideoInterface;
import com.valretix.aggregationad.bean.BlockConfig;
import com.valretix.aggregationad.bean.ShowLimitHelper;
import com.valretix.aggregationad.bean.ThirdPartyVideoPlatformInfo;
import com.valretix.aggregationad.database.VideoAggregationInfoDB;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.listener.VideoAggregationAdInitListener;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.valretix.aggregationad.platform.AdviewVideo;
import com.valretix.aggregationad.platform.CentrixLinkVideo;
import com.valretix.aggregationad.platform.ChangxianVideo;
import com.valretix.aggregationad.platform.LenovoVideo;
import com.valretix.aggregationad.platform.YeziVideo;
import com.valretix.aggregationad.utility.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules VideoAdControlSdk.show rests on: weighted choice among ready networks, the daily limit, the
 * block rate; a block configuration's encoding; the first init's failure; and what the network
 * adapters report (start, reward, close, failures).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    /**
     * Gives the database test a fresh file on every run, so block configs stored by earlier runs
     * cannot leak in.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is a shared singleton, and setBlockConfigs overwrites whatever an earlier test stored
     * in it.
     */
    private final BlockConfigManager manager = BlockConfigManager.getInstance();

    @Test
    public void choosesByWeightAmongReadyNetworksOnly() throws Exception {
        Host host = Host.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        VideoFactory factory = VideoFactory.getInstance();
        // Pingcoo's preload must end at status code 4 rather than being ready, and Vungle is never
        // preloaded. Both still carry weight in block W, and the loop must never choose either of
        // them.
        factory.createAdPlatform("Yumi").preload(activity, "yumi-slot", "", "", null);
        factory.createAdPlatform("Domob").preload(activity, "domob-publisher", "domob-slot", "", null);
        factory.createAdPlatform("Pingcoo").preload(activity, "pingcoo-app", "", "", null);
        assertTrue(Host.waitFor(() -> factory.getCacheReady("Yumi") && factory.getCacheReady("Domob")
                && factory.getPlatform("Pingcoo").getStatusCode() == 4, 5000));
        manager.setBlockConfigs(new ArrayList<>(Arrays.asList(block("W", 1, 0,
                "{thirdPartyName: Yumi, rate: 0.3}", "{thirdPartyName: Domob, rate: 0.1}",
                "{thirdPartyName: Pingcoo, rate: 1}", "{thirdPartyName: Vungle, rate: 1}"))));

        // Only Yumi (0.3) and Domob (0.1) are eligible, so Yumi's expected share is 0.3 / 0.4 =
        // 75%, about 1500 of 2000 picks. The 1300 to 1700 window allows for sampling noise.
        int yumiPicks = 0;
        for (int i = 0; i < 2000; i++) {
            String chosen = manager.choseLuckyVideoPlatform("W").thirdPartyName;
            assertTrue(chosen, chosen.equals("Yumi") || chosen.equals("Domob"));
            yumiPicks += chosen.equals("Yumi") ? 1 : 0;
        }
        assertTrue("Yumi picked " + yumiPicks, yumiPicks > 1300 && yumiPicks < 1700);
        // Host.start is used here instead of the rule, so this test stops the server itself.
        host.server.stop();
    }

    @Test
    public void dailyLimitCountsShowsPerBlockAndRestartsOnANewDay() throws Exception {
        // Sets up PreferenceUtil on the application context under "rules.ad". The limit helpers
        // below store their per-block records through it.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication(), "rules.ad");
        // Block L allows one show a day. U's showLimit of 0 is treated by the asserts below as no
        // limit.
        manager.setBlockConfigs(new ArrayList<>(Arrays.asList(block("L", 1, 1), block("U", 1, 0))));

        assertTrue(manager.impressionVideoLimit("L"));
        ShowLimitHelper.updateShowLimit("L");
        ShowLimitHelper.updateShowLimit("U");
        // After one recorded show, L is at its limit, while U stays allowed after the same update.
        assertFalse(manager.impressionVideoLimit("L"));
        assertTrue(manager.impressionVideoLimit("U"));

        // Overwrites L's stored record with impression 3 and a zero_point of 86400000 ms, one day
        // after the epoch, so the record belongs to a past day. L must be allowed again, and the
        // next update restarts the count at 1 instead of going to 4.
        PreferenceUtil.putString("L", "{\"blockId\":\"L\",\"impression\":3,\"zero_point\":86400000}");
        assertTrue(manager.impressionVideoLimit("L"));
        ShowLimitHelper.updateShowLimit("L");
        assertEquals(1, ShowLimitHelper.getShowLimit("L").getImpression());
        assertFalse(manager.impressionVideoLimit("L"));
    }

    @Test
    public void blockRateGatesShowsAlsoFromTheStoredConfiguration() throws Exception {
        // Constructs the database helper on a file in the temporary folder, with version 4, before
        // the static store and query calls that follow.
        new VideoAggregationInfoDB(new File(folder.getRoot(), "video.db").getPath(), null, 4);
        VideoAggregationInfoDB.insertOrUpdateBlockConfig(Arrays.asList(block("Off", 0, 0), block("On", 1, 0),
                block("Half", 0.5, 0)));
        List<BlockConfig> stored = VideoAggregationInfoDB.queryBlockConfigConfig();
        // Missing has a NaN rate and is added only to the in-memory list, never stored.
        stored.add(block("Missing", Double.NaN, 0));
        manager.setBlockConfigs(stored);

        int halfPassed = 0;
        // Off (rate 0) and On (rate 1) are checked every round, to show they never vary. Half is
        // expected to pass about 500 of 1000 times and is accepted anywhere between 400 and 600.
        for (int i = 0; i < 1000; i++) {
            assertFalse(manager.judgeVideoBlockIsAllow("Off"));
            assertTrue(manager.judgeVideoBlockIsAllow("On"));
            halfPassed += manager.judgeVideoBlockIsAllow("Half") ? 1 : 0;
        }
        // A NaN rate and an id with no config both deny the show.
        assertFalse(manager.judgeVideoBlockIsAllow("Missing"));
        assertFalse(manager.judgeVideoBlockIsAllow("Unknown"));
        assertTrue("half passed " + halfPassed, halfPassed > 400 && halfPassed < 600);
    }

    @Test
    public void aBlockWithoutARateKeepsItsLimitAndNetworksThroughEncodeAndDecode() throws Exception {
        // The rate is NaN, and the round trip through encode(null) and decode must keep it NaN,
        // along with the limit of 2 and the Yumi entry.
        BlockConfig block = block("R", Double.NaN, 2, "{thirdPartyName: Yumi, rate: 1}");
        BlockConfig decoded = new BlockConfig();
        decoded.decode(block.encode(null));
        assertTrue(Double.isNaN(decoded.rate));
        assertEquals(2, decoded.showLimit);
        assertEquals("Yumi", decoded.configs.get(0).thirdPartyName);
    }

    @Test
    public void initWithStorageUnmountedReportsOnlyItsFailure() {
        // With external storage unmounted, the first init must call onInitFailed and never
        // onInitFinished. The check runs right after getInstance returns, with no wait.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        VideoAdControlSdk.getInstance(activity, "sample-video", new VideoAggregationAdInitListener() {
            @Override
            public void onInitFinished() {
                heard.add("onInitFinished");
            }

            @Override
            public void onInitFailed() {
                heard.add("onInitFailed");
            }
        });
        assertEquals(Arrays.asList("onInitFailed"), heard);
    }

    @Test
    public void adviewReportsTheStartWhenPlayBeginsAndRewardsOnlyAVideoPlayedToItsEnd() throws Exception {
        Host host = Host.start();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        AdviewVideo adview = new AdviewVideo();
        adview.preload(activity, "adview-app", "adview-position", "", recorder(calls));
        // Waits until the adapter's status code reaches 2, the same value the other adapter tests
        // wait for after a preload.
        assertTrue(Host.waitFor(() -> adview.getStatusCode() == 2, 5000));
        adview.show(activity, "adview-position", "R");
        TextView[] close = new TextView[1];
        assertTrue(Host.waitFor(() -> (close[0] = Host.closeButton(activity)) != null, 5000));
        // The start is reported only once playback has begun, so the test waits for it after the
        // ad view appears.
        assertTrue(Host.waitFor(() -> calls.contains("onVideoStarted"), 3000));
        close[0].performClick();
        assertTrue(Host.waitFor(() -> calls.contains("onVideoFinished true"), 5000));

        // Reads the adapter's private SDK listener and replays events on it. A start followed by a
        // close, with no completion event in between, must end in onVideoFinished false.
        AdViewVideoInterface sdkListener = NativeRulesTest.field(adview, "mAdViewListener");
        sdkListener.onVideoStartPlayed();
        sdkListener.onVideoClosed();
        assertEquals("onVideoFinished false", calls.get(calls.size() - 1));
        host.server.stop();
    }

    @Test
    public void lenovoLoadsTheGivenPositionAndReportsAFailedLoadAsAFailedPreload() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        LenovoVideo lenovo = new LenovoVideo();
        // With a position, the preload reaches status code 2 and reports nothing to the recorder.
        // With an empty position, it ends at 4 with exactly one onVideoFailed, as the list
        // equality shows.
        lenovo.preload(activity, "lenovo-app", "lenovo-position", "", recorder(calls));
        assertTrue(Host.waitFor(() -> lenovo.getStatusCode() == 2, 5000));

        LenovoVideo withoutPosition = new LenovoVideo();
        withoutPosition.preload(activity, "lenovo-app", "", "", recorder(calls));
        assertTrue(Host.waitFor(() -> withoutPosition.getStatusCode() == 4, 5000));
        assertEquals(Arrays.asList("onVideoFailed"), calls);
    }

    @Test
    public void yeziReportsACloseWithoutLandingPageAndAFailedCache() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        YeziVideo yezi = new YeziVideo();
        yezi.preload(activity, "yezi-app", "yezi-block", "", recorder(calls));
        assertTrue(Host.waitFor(() -> yezi.getStatusCode() == 2, 5000));

        AdEventListener sdkListener = NativeRulesTest.field(yezi, "mListener");
        // Start, then completion with false, then close with 0 must still end in onVideoFinished
        // true.
        sdkListener.onVideoStart();
        sdkListener.onVideoCompletion(false);
        sdkListener.onVideoClose(0);
        assertEquals("onVideoFinished true", calls.get(calls.size() - 1));
        // A cache callback of false moves the status code to 4 and reports onVideoFailed.
        sdkListener.onVideoCached(false);
        assertEquals(4, yezi.getStatusCode());
        assertEquals("onVideoFailed", calls.get(calls.size() - 1));
    }

    @Test
    public void centrixLinkPlaysOnTheShowsActivityReportsAFailedShowAndAnswersAgainAfterOnDestroy() throws Exception {
        Host host = Host.start();
        // The preload runs on one activity, which is then destroyed, and show is given a second
        // activity. The close button is looked up on the second activity, so playback must happen
        // there.
        ActivityController<GameActivity> preloading = Robolectric.buildActivity(GameActivity.class).setup();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        CentrixLinkVideo centrixLink = new CentrixLinkVideo();
        centrixLink.preload(preloading.get(), "centrixlink-app", "", "centrixlink-secret", recorder(calls));
        assertTrue(Host.waitFor(() -> centrixLink.getStatusCode() == 2, 5000));
        preloading.pause().stop().destroy();
        centrixLink.show(activity, "", "R");
        TextView[] close = new TextView[1];
        assertTrue(Host.waitFor(() -> (close[0] = Host.closeButton(activity)) != null, 5000));
        close[0].performClick();
        assertTrue(Host.waitFor(() -> calls.contains("onVideoFinished true"), 5000));

        // After onDestroy, the same adapter instance can preload again and reports ready to the
        // new recorder. Its SDK listener, read by reflection, then turns a show failure into
        // onPlayFailed.
        centrixLink.onDestroy();
        List<String> again = new CopyOnWriteArrayList<>();
        centrixLink.preload(activity, "centrixlink-app", "", "centrixlink-secret", recorder(again));
        assertTrue(Host.waitFor(() -> again.contains("onVideoReady"), 5000));
        CentrixlinkVideoADListener sdkListener = NativeRulesTest.field(centrixLink, "mCentrixLinkListener");
        sdkListener.centrixLinkVideoADShowFail(new HashMap<String, Object>());
        assertEquals("onPlayFailed", again.get(again.size() - 1));
        host.server.stop();
    }

    @Test
    public void changxianRewardsOnlyTheShowWatchedPastTwentySeconds() throws Exception {
        // The Changxian adapter is given a PreferenceUtil set up the same way as the limit test's.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication(), "rules.ad");
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        ChangxianVideo changxian = new ChangxianVideo();
        changxian.preload(activity, "changxian-app", "changxian-position", "", recorder(calls));
        // ChangxianListener is a private inner class whose constructor takes the enclosing
        // adapter, so reflection builds one bound to changxian. Two rounds follow: a pause at
        // 25000 ms must yield true, and a pause at 5000 ms must yield false.
        Constructor<?> listener = Class.forName(ChangxianVideo.class.getName() + "$ChangxianListener")
                .getDeclaredConstructor(ChangxianVideo.class);
        listener.setAccessible(true);
        CXSdkListener sdkListener = (CXSdkListener) listener.newInstance(changxian);
        for (long watched : new long[] {25000, 5000}) {
            sdkListener.onStart();
            sdkListener.onPause(watched);
            sdkListener.onStop();
        }
        assertEquals(Arrays.asList("onVideoStarted", "onVideoFinished true", "onVideoStarted", "onVideoFinished false"),
                calls);
    }

    /** Records each call of an adapter's listener by name; onVideoFinished with its reward flag. */
    private static VideoEventListener recorder(List<String> calls) {
        // Calls with two or fewer arguments are recorded by name alone, for example onVideoFailed.
        // The third argument of a longer call is appended after a space.
        return (VideoEventListener) Proxy.newProxyInstance(VideoEventListener.class.getClassLoader(),
                new Class<?>[] {VideoEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args != null && args.length > 2 ? " " + args[2] : ""));
                    return null;
                });
    }

    /**
     * Sets the fields directly, skipping decode. The network entries are decoded in order into
     * configs, and with no entries configs is an empty list rather than null.
     */
    private static BlockConfig block(String id, double rate, int showLimit, String... configs) throws Exception {
        BlockConfig block = new BlockConfig();
        block.blockId = id;
        block.rate = rate;
        block.showLimit = showLimit;
        block.configs = new ArrayList<>();
        for (String config : configs) {
            ThirdPartyVideoPlatformInfo info = new ThirdPartyVideoPlatformInfo();
            info.decode(new JSONObject(config));
            block.configs.add(info);
        }
        return block;
    }
}
