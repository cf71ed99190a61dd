/*
 * Runs the rewarded-video part of the example. After registering and initialising the SDK it waits
 * for onRequestSuccess, giving up when none comes within 10000 ms. It then shows block V1 once and
 * V2 twice through showOnce. Every init and event callback is appended to CALLBACKS and printed,
 * and got() scans only the entries added after a given size, so it can spot the callbacks of one
 * show. statuses() joins the served block configuration with the factory's adapters and is also
 * used to wait until no adapter is loading.
 */
package com.example.hostgame;

import android.app.Activity;
import android.widget.TextView;

import com.valretix.aggregationad.VideoAdControlSdk;
import com.valretix.aggregationad.bean.BlockConfig;
import com.valretix.aggregationad.bean.ThirdPartyVideoPlatformInfo;
import com.valretix.aggregationad.database.VideoAggregationInfoDB;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.listener.VideoAggregationAdInitListener;
import com.valretix.aggregationad.listener.VideoAggregationEventListener;
import com.valretix.aggregationad.platform.VideoBasePlatform;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * J2 (rewarded video) in the example: registerAliyun (as Application.onCreate does), getInstance and
 * init as an app does, then for block V1 (any ready network) and twice for V2 (showLimit 1)
 * getCacheReady, show and the ad's Close; onDestroy at the end.
 */
public class VideoJob {

    /** Every callback the app received, in order, as printed. */
    private static final List<String> CALLBACKS = new ArrayList<>();

    public static void run(Host host, String appkey) throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.say("J2 registerAliyun(application, GameActivity.class, aliyun-app-1)");
        VideoAdControlSdk.registerAliyun(activity.getApplication(), GameActivity.class, "aliyun-app-1");
        Host.say("J2 getInstance(activity, " + appkey + ", initListener)");
        VideoAdControlSdk sdk = VideoAdControlSdk.getInstance(activity, appkey, new VideoAggregationAdInitListener() {
            @Override
            public void onInitFinished() {
                callback("onInitFinished");
            }

            @Override
            public void onInitFailed() {
                callback("onInitFailed");
            }
        });
        Host.say("J2 init(activity, eventListener)");
        sdk.init(activity, new VideoAggregationEventListener() {
            @Override
            public void onVideoReady() {
                callback("onVideoReady");
            }

            @Override
            public void onRequestSuccess() {
                callback("onRequestSuccess");
            }

            @Override
            public void onPlayFailed() {
                callback("onPlayFailed");
            }

            @Override
            public void onAdClose(Activity a, String blockId, boolean finished) {
                callback("onAdClose(" + blockId + ", " + finished + ")");
            }
        });
        // Without onRequestSuccess there is nothing to show. onVideoReady is then awaited for at
        // most 5000 ms but is not required.
        if (!Host.waitFor(() -> CALLBACKS.contains("onRequestSuccess"), 10000)) {
            Host.say("J2 no configuration");
            return;
        }
        Host.waitFor(() -> CALLBACKS.contains("onVideoReady"), 5000);
        showOnce(host, sdk, activity, "V1");
        showOnce(host, sdk, activity, "V2");
        showOnce(host, sdk, activity, "V2");
        Host.say("J2 onDestroy()");
        sdk.onDestroy();
    }

    /** getCacheReady, show, and the Close of the ad on screen; prints what each gives. */
    static void showOnce(Host host, VideoAdControlSdk sdk, Activity activity, String blockId) {
        // Waits until no adapter reports "=1" (loading), so the printed status and getCacheReady
        // see settled adapters.
        Host.waitFor(() -> !statuses().contains("=1"), 5000);
        Host.say("J2   network status:" + statuses());
        Host.say("J2 getCacheReady(activity, " + blockId + ") = " + sdk.getCacheReady(activity, blockId));
        // Callbacks before this index belong to earlier shows, and got() looks only past it.
        int calls = CALLBACKS.size();
        sdk.show(activity, blockId);
        TextView[] close = new TextView[1];
        // The wait ends when either a Close button appears or this show reports onPlayFailed.
        Host.waitFor(() -> (close[0] = Host.closeButton(activity)) != null || got(calls, "onPlayFailed"), 3000);
        Host.say("J2 show(activity, " + blockId + "): ad on screen = "
                + (close[0] == null ? "none" : Host.adName(close[0])));
        if (close[0] != null) {
            // The event 6 count before closing; a rise afterwards is printed as the new preload.
            int preloads = host.stats("6");
            close[0].performClick();
            boolean closed = Host.waitFor(() -> got(calls, "onAdClose"), 5000);
            Host.say("J2 Close pressed; onAdClose = " + closed + ", new preload = "
                    + Host.waitFor(() -> host.stats("6") > preloads, 5000));
        }
    }

    /** Each network of the served configuration and its adapter's status (2 ready, 1 loading, "-" not created). */
    static String statuses() {
        Set<String> networks = new LinkedHashSet<>();
        List<BlockConfig> blocks = VideoAggregationInfoDB.queryBlockConfigConfig();
        // Null lists from the database are treated as empty. The LinkedHashSet keeps first-seen
        // order and lists a network shared by several blocks only once.
        for (BlockConfig block : blocks == null ? new ArrayList<BlockConfig>() : blocks) {
            for (ThirdPartyVideoPlatformInfo network : block.configs == null
                    ? new ArrayList<ThirdPartyVideoPlatformInfo>() : block.configs) {
                networks.add(network.thirdPartyName);
            }
        }
        StringBuilder statuses = new StringBuilder();
        for (String name : networks) {
            // A network without an adapter in the factory prints "-".
            VideoBasePlatform platform = VideoFactory.getInstance().getPlatform(name);
            statuses.append(' ').append(name).append('=').append(platform == null ? "-" : platform.getStatusCode());
        }
        return statuses.toString();
    }

    /** Whether a callback starting with the name came after the first calls ones. */
    static boolean got(int calls, String name) {
        // Scans a copy of the tail, so entries appended during the scan do not disturb the loop.
        // Prefix matching lets "onAdClose" match "onAdClose(V1, true)".
        for (String text : new ArrayList<>(CALLBACKS.subList(calls, CALLBACKS.size()))) {
            if (text.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    private static void callback(String text) {
        CALLBACKS.add(text);
        Host.say("J2 " + text);
    }
}
