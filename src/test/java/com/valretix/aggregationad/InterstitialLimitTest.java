/*
 * Robolectric test of block B2 from the served configuration. One network must end at status code
 * 4, while the block still becomes ready through the other. After one show and a close, the block
 * must report not ready, and a second show must add no stat "8".
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1 block B2 (showLimit 1): a network with an empty id fails, the other serves once a day. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialLimitTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void failingNetworkLeavesTheOthersAndTheDailyLimitRefusesASecondShow() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        sdk.init(activity, "sample-interstitial");
        assertTrue(Host.waitFor(() -> sdk.getCacheReady("B2"), 15000));
        ThirdPartyInfoBean facebook = network("B2", "Facebook");
        // Waiting for status code 4 ensures the failed network has settled before the show, so the
        // show can only come from the other network.
        assertTrue(Host.waitFor(() -> facebook.basePlatform.getStatusCode("B2") == 4, 5000));

        int shows = host.stats("8");
        sdk.show(activity, "B2");
        assertTrue(host.waitForStat("8", shows + 1, 5000));
        Host.closeButton(activity).performClick();
        assertTrue(Host.waitFor(() -> network("B2", "AdMob").basePlatform.getStatusCode("B2") == 2, 5000));

        assertFalse(sdk.getCacheReady("B2"));
        sdk.show(activity, "B2");
        // Waits 500 ms on a condition that never holds, giving a second show that was wrongly
        // accepted time to report before the count is compared.
        Host.waitFor(() -> false, 500);
        assertEquals(shows + 1, host.stats("8"));
    }

    /**
     * Searches the shared BlockConfigManager list for the named network inside the given block,
     * and returns null when either is absent. InterstitialRulesTest reuses it.
     */
    static ThirdPartyInfoBean network(String blockId, String name) {
        for (BlockConfigBean block : BlockConfigManager.getInstance().getBlockConfigBeanList()) {
            for (ThirdPartyInfoBean config : block.configs) {
                if (blockId.equals(block.blockId) && name.equals(config.thirdPartyName)) {
                    return config;
                }
            }
        }
        return null;
    }
}
