/*
 * Robolectric test that runs the interstitial SDK from init to close against Host's server. Init
 * must send a GET to getPicAdList carrying the app key and adIntegrationType=1, store block B1 in
 * the database, and report stats "12", "15" and "11". Once B1's cache is ready, show must report
 * stat "8" and put up a close button. Clicking that button must raise the count of stat "14".
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.database.AdInfoDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J1 against the stand-in server: init, getCacheReady, show and Close. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAggregationTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void initPreloadsShowsAndPreloadsAgainAfterClose() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        sdk.init(activity, "sample-interstitial");

        assertTrue(host.waitForStat("12", 1, 10000));
        assertTrue(host.stats("15") >= 1 && host.stats("11") >= 1);
        assertTrue(host.requests().stream().anyMatch(r -> r.startsWith("GET /VideoAds/getPicAdList")
                && r.contains("appKey=sample-interstitial") && r.contains("adIntegrationType=1")));
        List<BlockConfigBean> stored = AdInfoDB.queryBlockConfig();
        assertNotNull(stored);
        assertEquals("B1", stored.get(0).blockId);

        assertTrue(Host.waitFor(() -> sdk.getCacheReady("B1"), 10000));
        sdk.show(activity, "B1");
        assertTrue(host.waitForStat("8", 1, 5000));
        TextView close = Host.closeButton(activity);
        assertNotNull(close);
        // The stat "14" count before the click, so a later rise shows that closing the ad led to
        // another report of that stat.
        int preloads = host.stats("14");
        close.performClick();
        assertTrue(Host.waitFor(() -> host.stats("14") > preloads, 5000));
    }
}
