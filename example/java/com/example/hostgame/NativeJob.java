/*
 * Drives the native-ad part of the example under Robolectric. It first initialises the SDK and
 * waits for the server to record event 42; the job stops if that never comes. It then builds two
 * controllers that share one listener, whose callbacks go into CALLBACKS and are printed. count()
 * over that list decides when each later step may go on, and statuses() reads the SDK's block
 * configuration to print each network's adapter status. Three takes from N1 are each drawn into
 * the activity's content view, reported as shown, clicked and closed, then removed. Last, a take
 * from N2 must start a fresh request that fails again.
 */
package com.example.hostgame;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.BlockConfigManager;
import com.valretix.aggregationad.NativeAdController;
import com.valretix.aggregationad.NativeAggregationSDK;
import com.valretix.aggregationad.bean.BlockNativeConfigBean;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;
import com.valretix.aggregationad.listener.NativeAggregationAdEventListener;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J3 (native ads) in the example: init as an app does, a controller for block N1 (GDT, Adview,
 * Inmobi) and one for N2 (an Adview ad whose image the server lacks); then three times
 * getNativeBean(N1), drawing the bean and reporting its show, click and close.
 */
public class NativeJob {

    /** Every callback the app received, in order, as printed. */
    public static final List<String> CALLBACKS = new ArrayList<>();

    public static void run(Host host, String appkey) throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.say("J3 init(context, " + appkey + ")");
        NativeAggregationSDK.getInstance().init(activity, appkey);
        // Stops the job when event 42 never reaches the server within 10000 ms, because the
        // controllers below rely on the served configuration.
        boolean configured = host.waitForStat("42", 1, 10000);
        Host.say("J3 configuration done (event 42): " + configured);
        if (!configured) {
            return;
        }
        // One listener serves both controllers, and each callback text carries its block id so
        // count() can tell N1 entries from N2 entries.
        NativeAggregationAdEventListener listener = new NativeAggregationAdEventListener() {
            @Override
            public void onCacheReady(Activity a, String blockId) {
                callback("onCacheReady(" + blockId + ")");
            }

            @Override
            public void onAdFailed(Activity a, String blockId) {
                callback("onAdFailed(" + blockId + ")");
            }

            @Override
            public void onAdShow(Activity a, String blockId) {
                callback("onAdShow(" + blockId + ")");
            }

            @Override
            public void onAdClick(Activity a, String blockId) {
                callback("onAdClick(" + blockId + ")");
            }
        };
        Host.say("J3 new NativeAdController(activity, N1, listener)");
        NativeAdController n1 = new NativeAdController(activity, "N1", listener);
        Host.say("J3 new NativeAdController(activity, N2, listener)");
        NativeAdController n2 = new NativeAdController(activity, "N2", listener);
        // Waits for three onCacheReady(N1) and one onAdFailed(N2). The wait ends at the timeout
        // either way, so the prints below show whatever state was reached.
        Host.waitFor(() -> count("onCacheReady(N1)") >= 3 && count("onAdFailed(N2)") >= 1, 15000);
        Host.say("J3   N1 network status:" + statuses("N1") + ", N2:" + statuses("N2"));
        // listFiles returns null when the picture folder does not exist, which is printed as
        // "none".
        File[] files = new File(AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL).listFiles();
        Host.say("J3   local files: " + (files == null ? "none" : files.length + " in "
                + AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL));

        // Three takes. A null bean is printed and skipped rather than ending the loop, so fewer
        // than three shows can reach the server.
        for (int i = 0; i < 3; i++) {
            NativeAdBean bean = n1.getNativeBean("N1");
            if (bean == null) {
                Host.say("J3 getNativeBean(N1) = null");
                continue;
            }
            Host.say("J3 getNativeBean(N1) = " + bean.platformName + " \"" + bean.title + "\" / \"" + bean.desc
                    + "\", icon " + describe(bean.iconUrl) + ", image " + describe(bean.imageUrl));
            // The bean is drawn and attached before onNativeShow because show, click and close are
            // all reported with that view.
            View view = draw(activity, bean);
            Host.say("J3 onNativeShow / onNativeClick / onNativeClose (" + bean.platformName + ")");
            // Show, click and close are reported in that order for the same view and bean. The
            // view is then detached from its parent, so each take starts on an empty content view.
            n1.onNativeShow(view, bean);
            n1.onNativeClick(view, bean);
            n1.onNativeClose(view, bean);
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Expects at least three show (45) and three click (46) stats, one pair for each bean
        // drawn above.
        Host.waitFor(() -> host.stats("45") >= 3 && host.stats("46") >= 3, 5000);
        Host.say("J3 server got show (45) " + host.stats("45") + "x, click (46) " + host.stats("46") + "x");

        // N2: its failed network is not left loading; the next take asks it again and it fails again.
        int requests = host.stats("43");
        // requests was read before this take, so a rise in event 43 afterwards shows that the take
        // started a new request for N2.
        Host.say("J3 getNativeBean(N2) = " + n2.getNativeBean("N2"));
        // Waits for a second onAdFailed(N2); the first one came from the controller's initial load
        // above.
        Host.waitFor(() -> count("onAdFailed(N2)") >= 2 && host.stats("43") > requests, 10000);
        Host.say("J3   N2 asked again: " + (host.stats("43") > requests) + ", onAdFailed(N2) "
                + count("onAdFailed(N2)") + "x, N2 network status:" + statuses("N2"));
    }

    /** The app's view for the ad: its icon, title, description and image from the local files. */
    private static View draw(Activity activity, NativeAdBean bean) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(activity);
        // iconUrl and imageUrl are used as local file paths here. decodeFile returns null for a
        // missing or undecodable file, which leaves the ImageView empty instead of failing.
        icon.setImageBitmap(BitmapFactory.decodeFile(bean.iconUrl));
        view.addView(icon);
        TextView title = new TextView(activity);
        title.setText(bean.title);
        view.addView(title);
        TextView desc = new TextView(activity);
        desc.setText(bean.desc);
        view.addView(desc);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(BitmapFactory.decodeFile(bean.imageUrl));
        view.addView(image);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // The view is already attached to android.R.id.content, and run() relies on that parent
        // when it casts getParent() to remove the view.
        return view;
    }

    private static String describe(String path) {
        File file = new File(path);
        // Gives the file name with its size, e.g. "a.png (2048 bytes)", or "(missing)" when the
        // path is not a regular file.
        return file.getName() + (file.isFile() ? " (" + file.length() + " bytes)" : " (missing)");
    }

    private static void callback(String text) {
        CALLBACKS.add(text);
        Host.say("J3 listener " + text);
    }

    /**
     * Matches exactly, so "onAdFailed(N2)" is never counted from an entry for another block.
     */
    private static int count(String text) {
        int n = 0;
        for (String c : CALLBACKS) {
            if (c.equals(text)) {
                n++;
            }
        }
        return n;
    }

    /** " GDT=2 Adview=2 ..." for the networks of the block (status: 1 loading, 2 ready, 3 shown, 4 failed). */
    private static String statuses(String blockId) {
        StringBuilder s = new StringBuilder();
        List<BlockNativeConfigBean> blocks = BlockConfigManager.getInstance().getNativeBlockConfigBeanList();
        // A null list from the config manager gives an empty result instead of an exception.
        for (BlockNativeConfigBean block : blocks == null ? Arrays.<BlockNativeConfigBean>asList() : blocks) {
            if (blockId.equals(block.blockId)) {
                for (ThirdPartyNativeBean network : block.configs) {
                    // A network whose platform adapter was never created prints "-". Otherwise the
                    // status code is asked for this block id, since the adapter takes the block id
                    // as an argument.
                    s.append(' ').append(network.thirdPartyName).append('=')
                            .append(network.baseNativePlatform == null ? "-" : network.baseNativePlatform.getStatusCode(blockId));
                }
            }
        }
        return s.toString();
    }
}
