/*
 * Launches the host app twice, through the package's launch intent as the system would. With
 * nothing stored, the first launch opens the game at once and fetches the configuration. The
 * second launch shows a splash ad, is closed, and then opens the game. Server stats mark each
 * step, and stat "33" must be counted once across both launches.
 */
package com.valretix.aggregationad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J4 as the host starts it: SplashActivity is the launcher of the host manifest. */
@RunWith(RobolectricTestRunner.class)
public class SplashAggregationTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void firstLaunchFetchesTheConfigurationSecondShowsAnAdThenOpensTheGame() throws Exception {
        Activity first = launch();
        // With nothing stored, the first launch hands straight over to the game and finishes.
        assertEquals(GameActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertTrue(host.waitForStat("32", 1, 10000));
        // The fetch is recognised by its path and by its query, which carries the app key
        // sample-splash and adIntegrationType=3.
        assertTrue(host.requests().stream().anyMatch(r -> r.startsWith("GET /VideoAds/getPicAdList")
                && r.contains("appKey=sample-splash") && r.contains("adIntegrationType=3")));

        Activity second = launch();
        assertTrue(host.waitForStat("35", 1, 10000));
        // The second launch stays open while the ad is shown.
        assertFalse(second.isFinishing());
        TextView close = Host.closeButton(second);
        if (close != null) {
            close.performClick();
        } else {
            // the Inmobi splash is an image without a Close button; it closes itself after 5 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        }
        assertTrue(Host.waitFor(second::isFinishing, 5000));
        assertEquals(GameActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.waitForStat("37", 1, 5000));
        // Exactly one "33" across both launches, since the first launch showed no ad.
        assertEquals(1, host.stats("33"));
    }

    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by the name in the launch intent, so the test follows
        // whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }
}
