/*
 * Runs the native flow end to end through the public SDK: init, two controllers whose preloads
 * report to one recording listener, then taking a bean from N1, showing it and clicking it. Each
 * listener callback lands in heard as its name plus block id, and the waits poll that list. The
 * server's stat lines are then searched for the show and click reports of the platform that served
 * the bean.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.NativeAggregationAdEventListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J3 against the stand-in server: init, preload of N1 (GDT, Adview, Inmobi) and N2 (image missing), take, show, click. */
@RunWith(RobolectricTestRunner.class)
public class NativeAggregationTest {

    @Rule
    public final Host host = new Host();
    /**
     * Shared by both controllers' listeners and filled in callback order, so it can hold several
     * entries for one block.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void preloadsEachNetworkHandsOutABeanWithFilesAndReportsShowAndClick() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NativeAggregationSDK.getInstance().init(activity, "sample-native");
        // Controllers are made only once the server has seen stat "42", so their preloads start
        // from the served configuration.
        assertTrue(host.waitForStat("42", 1, 10000));

        NativeAdController n1 = new NativeAdController(activity, "N1", listener());
        NativeAdController n2 = new NativeAdController(activity, "N2", listener());
        // Three "onCacheReady N1" entries stand for N1's three networks each finishing a preload;
        // N2 needs only one failure.
        boolean preloaded = Host.waitFor(() -> Collections.frequency(heard, "onCacheReady N1") >= 3
                && heard.contains("onAdFailed N2"), 15000);
        // The message prints every callback heard, so a timeout shows which preload never
        // reported.
        assertTrue(heard.toString(), preloaded);

        NativeAdBean bean = n1.getNativeBean("N1");
        assertNotNull(bean);
        // Both picture fields must name files on disk, so the bean handed out points at local
        // copies.
        assertTrue(new File(bean.iconUrl).isFile() && new File(bean.imageUrl).isFile());
        View view = new View(activity);
        n1.onNativeShow(view, bean);
        n1.onNativeClick(view, bean);
        assertTrue(heard.contains("onAdShow N1") && heard.contains("onAdClick N1"));
        // The platform is taken from the bean, so the stats must come from the network that
        // actually served it.
        assertTrue(Host.waitFor(() -> reported("45", bean.platformName) && reported("46", bean.platformName), 5000));

        // the network whose image is missing failed and is asked again, not left loading
        assertNull(n2.getNativeBean("N2"));
        // A second failure for N2 shows that its load was started again after the first one.
        assertTrue(Host.waitFor(() -> Collections.frequency(heard, "onAdFailed N2") >= 2, 10000));
    }

    private boolean reported(String eventType, String platform) {
        return host.server.statLines().stream().map(l -> l.split("\\|", -1))
                .anyMatch(f -> f[4].equals(eventType) && f[13].equals("N1") && f[17].equals(platform));
    }

    private NativeAggregationAdEventListener listener() {
        return new NativeAggregationAdEventListener() {
            @Override
            public void onCacheReady(Activity a, String blockId) {
                heard.add("onCacheReady " + blockId);
            }

            @Override
            public void onAdFailed(Activity a, String blockId) {
                heard.add("onAdFailed " + blockId);
            }

            @Override
            public void onAdShow(Activity a, String blockId) {
                heard.add("onAdShow " + blockId);
            }

            @Override
            public void onAdClick(Activity a, String blockId) {
                heard.add("onAdClick " + blockId);
            }
        };
    }
}
