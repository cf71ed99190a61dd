/*
 * Builds the Unity activity under Robolectric and calls its bridge methods as a game script would.
 * Each step checks the returned string and also the messages UnityPlayer records, each entry
 * holding object, method and message. Interstitial init is checked through B1's readiness, and
 * video init through the onVideoReady and onRequestSuccess messages. Cache queries for V9 and V1
 * are compared, and a rewarded show of V1 must end in an onAdClose message of "V1/true".
 */
package com.valretix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.hostgame.Host;
import com.unity3d.player.UnityPlayer;
import com.valretix.aggregationad.InterstitalAggregationSDK;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J5: the game's activity answers its script's interstitial and video calls through UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void answersCacheReadyAndTheRewardedCloseThroughUnitySendMessage() {
        // The activity class name is used exactly as it is declared.
        UntiyAndroidAdActivity game = Robolectric.buildActivity(UntiyAndroidAdActivity.class).setup().get();

        game.initInterstitialAd("sample-interstitial");
        assertTrue(Host.waitFor(() -> InterstitalAggregationSDK.getInstance().getCacheReady("B1"), 10000));
        // The query returns "true" and also sends it to the named object and method, which last()
        // confirms.
        assertEquals("true", game.getInterstitialAdCacheReady("AdManager", "onInterstitialReady", "B1"));
        assertArrayEquals(new String[] {"AdManager", "onInterstitialReady", "true"}, last());

        game.initVideoAd("AdManager", "onVideo", "sample-video");
        // Video messages are matched on the AdManager object with the method name repeated as the
        // message.
        assertTrue(Host.waitFor(() -> sent("onVideoReady", "onVideoReady"), 10000));
        assertTrue(sent("onRequestSuccess", "onRequestSuccess"));
        // V9 answers false and V1 answers true, and each answer is also sent as the newest
        // message.
        assertEquals("false", game.getVideoAdCacheReady("AdManager", "onVideoCacheReady", "V9"));
        assertArrayEquals(new String[] {"AdManager", "onVideoCacheReady", "false"}, last());
        assertEquals("true", game.getVideoAdCacheReady("AdManager", "onVideoCacheReady", "V1"));
        assertArrayEquals(new String[] {"AdManager", "onVideoCacheReady", "true"}, last());

        game.showVideoAd("V1");
        TextView[] close = new TextView[1];
        assertTrue(Host.waitFor(() -> (close[0] = Host.closeButton(game)) != null, 5000));
        close[0].performClick();
        // The close message joins the block id and the finished flag with a slash.
        assertTrue(Host.waitFor(() -> sent("onAdClose", "V1/true"), 5000));
    }

    /**
     * Returns the newest recorded message and throws an index error if none has been sent.
     */
    private static String[] last() {
        List<String[]> messages = UnityPlayer.getSentMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Object, method and message must all match for an entry to count.
     */
    private static boolean sent(String method, String message) {
        return UnityPlayer.getSentMessages().stream()
                .anyMatch(m -> m[0].equals("AdManager") && m[1].equals(method) && m[2].equals(message));
    }
}
