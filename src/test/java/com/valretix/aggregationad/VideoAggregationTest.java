/*
 * Drives the video SDK end to end in a Robolectric activity, with a Host rule whose server records
 * each request. Init must report success and fetch the ad list for the app key. Yumi or Domob must
 * then become ready, and a show of V2 must open an ad whose close button reports a finished close.
 * A second show of V2 must fail. Last, a block whose only network is never preloaded replaces the
 * configuration, and its show must add exactly one onPlayFailed. Every callback lands in one
 * shared list that the later waits poll.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.valretix.aggregationad.bean.BlockConfig;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.listener.VideoAggregationAdInitListener;
import com.valretix.aggregationad.listener.VideoAggregationEventListener;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J2 against the stand-in server: init, getCacheReady, show, Close, block V2's daily limit of one, and a
 * show with no ad ready.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAggregationTest {

    /**
     * Callbacks may add to this list while the Host.waitFor lambdas iterate over it. A
     * copy-on-write list lets those reads run without a concurrent-modification failure.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    @Rule
    public final Host host = new Host();

    @Test
    public void preloadsShowsOneReadyNetworkClosesRewardedAndKeepsTheDailyLimit() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        VideoAdControlSdk sdk = VideoAdControlSdk.getInstance(activity, "sample-video", new VideoAggregationAdInitListener() {
            @Override
            public void onInitFinished() {
                calls.add("onInitFinished");
            }

            @Override
            public void onInitFailed() {
                calls.add("onInitFailed");
            }
        });
        sdk.init(activity, new VideoAggregationEventListener() {
            @Override
            public void onVideoReady() {
                calls.add("onVideoReady");
            }

            @Override
            public void onRequestSuccess() {
                calls.add("onRequestSuccess");
            }

            @Override
            public void onPlayFailed() {
                calls.add("onPlayFailed");
            }

            @Override
            public void onAdClose(Activity a, String blockId, boolean finished) {
                calls.add("onAdClose " + blockId + " " + finished);
            }
        });
        // There is no wait before this check, so onInitFinished must already have been called when
        // getInstance returns.
        assertTrue(calls.contains("onInitFinished"));
        assertTrue(Host.waitFor(() -> calls.contains("onRequestSuccess") && calls.contains("onVideoReady"), 10000));
        assertTrue(host.requests().stream().anyMatch(r -> r.startsWith("GET /VideoAds/getPicAdList")
                && r.contains("appKey=sample-video") && r.contains("adIntegrationType=0")));

        VideoFactory factory = VideoFactory.getInstance();
        // Either network is enough, because show chooses among whichever networks are ready. The
        // check on the ad name below accepts both for the same reason.
        assertTrue(Host.waitFor(() -> factory.getCacheReady("Yumi") || factory.getCacheReady("Domob"), 5000));
        assertTrue(sdk.getCacheReady(activity, "V2"));
        sdk.show(activity, "V2");
        TextView[] close = new TextView[1];
        assertTrue(Host.waitFor(() -> (close[0] = Host.closeButton(activity)) != null, 5000));
        String ad = String.valueOf(Host.adName(close[0]));
        assertTrue(ad, ad.equals("Yumi video ad") || ad.equals("Domob video ad"));
        // Takes a snapshot of the server's count under key "6" before the click, so the wait below
        // proves the close causes that count to grow.
        int preloads = host.stats("6");
        close[0].performClick();
        assertTrue(Host.waitFor(() -> calls.contains("onAdClose V2 true"), 5000));
        assertTrue(Host.waitFor(() -> host.stats("6") > preloads, 5000));

        // Block V2 allows one show a day, so after one show it stops reporting ready even if a
        // network has reloaded.
        assertFalse(sdk.getCacheReady(activity, "V2"));
        sdk.show(activity, "V2");
        assertTrue(Host.waitFor(() -> calls.contains("onPlayFailed"), 3000));
        // A failed show must not open any ad view.
        assertNull(Host.closeButton(activity));

        // a block whose networks have no ad ready fails its show too
        BlockConfig none = new BlockConfig();
        // org.json accepts unquoted names and values. Block E's only network, Oneway, is never
        // preloaded in this test, so nothing in the block can be ready.
        none.decode(new JSONObject("{blockId: E, rate: 1, configs: [{thirdPartyName: Oneway, rate: 1}]}"));
        BlockConfigManager.getInstance().setBlockConfigs(new ArrayList<>(Arrays.asList(none)));
        // The list already holds onPlayFailed from the second V2 show, so the test counts
        // occurrences. There is no wait, so the failure must be reported before show returns.
        int failed = Collections.frequency(calls, "onPlayFailed");
        sdk.show(activity, "E");
        assertEquals(failed + 1, Collections.frequency(calls, "onPlayFailed"));
    }
}
