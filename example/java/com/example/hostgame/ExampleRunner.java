package com.example.hostgame;

import android.app.Activity;
import android.widget.TextView;

import com.valretix.aggregationad.BlockConfigManager;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The example: hosts the SDK under Robolectric as an app does, against the stand-in ad server, and
 * prints what comes back. Start: mvn test -Dtest=ExampleRunner [-Dexample.job=J1]
 * [-Dexample.data=stubs/data] [-Dexample.appkey=KEY] (the app key of the picked job).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /**
     * Set at the start of run and read by interstitial for its statistics counts.
     */
    private Host host;

    @Test
    public void run() throws Exception {
        String job = System.getProperty("example.job", "all");
        host = Host.start();
        Host.say("stand-in ad server at " + host.server.baseUrl() + ", job " + job);
        if (picked(job, "J1")) {
            interstitial(appkey(job, "J1", "sample-interstitial"));
        }
        if (picked(job, "J2")) {
            VideoJob.run(host, appkey(job, "J2", "sample-video"));
        }
        if (picked(job, "J3")) {
            NativeJob.run(host, appkey(job, "J3", "sample-native"));
        }
        if (picked(job, "J4")) {
            SplashJob.run(host, appkey(job, "J4", "sample-splash"));
        }
        if (picked(job, "J5")) {
            UnityJob.run(host, appkey(job, "J5", "sample-video"));
        }
        if (picked(job, "J6")) {
            HouseAdJob.run(host, appkey(job, "J6", "sample-housead"));
        }
        if (picked(job, "J7")) {
            // HttpJob.run does not read its app key, so the sample here is empty.
            HttpJob.run(host, appkey(job, "J7", ""));
        }
        if (picked(job, "J8")) {
            CacheJob.run(host, appkey(job, "J8", "sample-pingcoo"));
        }
        // The condition never holds, so this just runs the main looper for half a second, letting
        // posted work finish before the server stops.
        Host.waitFor(() -> false, 500);
        host.server.stop();
    }

    private static boolean picked(String job, String name) {
        // Example: job J3 picks only J3; job all picks every job in turn.
        return "all".equals(job) || name.equals(job);
    }

    private static String appkey(String job, String name, String sample) {
        // With job J2 and -Dexample.appkey=K, J2 gets K. With job all, every job keeps its sample
        // key even when example.appkey is set.
        return name.equals(job) ? System.getProperty("example.appkey", sample) : sample;
    }

    /**
     * J1: registerAliyun (as Application.onCreate does), init, then for each block of the sample
     * configuration getCacheReady, show and the ad's Close; B2 allows one show a day.
     */
    private void interstitial(String appkey) {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        sdk.registerAliyun(activity.getApplication(), GameActivity.class, "aliyun-app-1");
        Host.say("J1 init(activity, " + appkey + ")");
        sdk.init(activity, appkey);
        // Everything below needs the configuration. If no event 12 line arrives within 10 s, the
        // job prints B1's readiness once and stops.
        boolean configured = host.waitForStat("12", 1, 10000);
        Host.say("J1 configuration done (event 12): " + configured);
        if (!configured) {
            Host.say("J1 getCacheReady(B1) = " + sdk.getCacheReady("B1"));
            return;
        }
        // B2 is listed twice, so its limit of one show a day is exercised by the second pass.
        for (String blockId : new String[] {"B1", "B2", "B2", "B3"}) {
            boolean ready = Host.waitFor(() -> sdk.getCacheReady(blockId), 10000);
            Host.say("J1 getCacheReady(" + blockId + ") = " + ready);
            // the block's other networks end their loads (some start theirs after a delay)
            Host.waitFor(() -> networks(blockId).stream().noneMatch(network -> network.basePlatform != null
                    && network.basePlatform.getStatusCode(blockId) < 2), 5000);
            // Prints each network's status, or - for a network that has no platform object.
            for (ThirdPartyInfoBean network : networks(blockId)) {
                Host.say("J1   " + network.thirdPartyName + " status "
                        + (network.basePlatform == null ? "-" : network.basePlatform.getStatusCode(blockId)));
            }
            // The job counts event 8 lines before show and takes a rise within 3 s as the sign
            // that an ad went up; only then does it look for a Close control.
            int shown = host.stats("8");
            sdk.show(activity, blockId);
            TextView close = null;
            if (Host.waitFor(() -> host.stats("8") > shown, 3000)) {
                close = Host.closeButton(activity);
            }
            Host.say("J1 show(" + blockId + "): ad on screen = " + (close == null ? "none" : Host.adName(close)));
            if (close != null) {
                // A rise in event 14 lines after Close is printed as a new preload.
                int preloads = host.stats("14");
                close.performClick();
                Host.say("J1 Close pressed; new preload = " + Host.waitFor(() -> host.stats("14") > preloads, 5000));
            }
        }
        // Called once, after every block has been shown.
        sdk.onDestory();
    }

    /**
     * Looks the block up in BlockConfigManager's block list; an unknown block gives an empty list,
     * so the wait and print loops above do nothing.
     */
    private static List<ThirdPartyInfoBean> networks(String blockId) {
        for (BlockConfigBean block : BlockConfigManager.getInstance().getBlockConfigBeanList()) {
            if (blockId.equals(block.blockId)) {
                return block.configs;
            }
        }
        return new ArrayList<>();
    }
}
