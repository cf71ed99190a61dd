package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.database.AdInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J1's start: init fetches the served configuration, posts 15/11/12 and stores the blocks. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialInitTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void initFetchesConfigurationAndStoresBlocks() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK.getInstance().init(activity, "sample-interstitial");

        assertTrue(host.waitForStat("12", 1, 10000));
        assertTrue(host.stats("15") >= 1);
        assertTrue(host.stats("11") >= 1);
        assertTrue(host.requests().stream().anyMatch(r -> r.startsWith("GET /VideoAds/getPicAdList")
                && r.contains("appKey=sample-interstitial") && r.contains("adIntegrationType=1")));
        List<BlockConfigBean> blocks = AdInfoDB.queryBlockConfig();
        assertNotNull(blocks);
        assertEquals("B1", blocks.get(0).blockId);
    }
}
