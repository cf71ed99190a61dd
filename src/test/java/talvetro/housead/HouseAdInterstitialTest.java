/*
 * Runs the interstitial house ad end to end through InterstitialHouseAdSDK on a Robolectric
 * GameActivity, with the host's server supplying the config, image and APK. The first test follows
 * init, show, a click on the ad view and a click on Close, checking listener calls, stat events
 * seen by the host, the downloaded APK and its notification. The second test shows and closes an
 * ad, destroys the activity and requires the garbage collector to reclaim it, so nothing may still
 * hold a strong reference to that activity.
 */
package talvetro.housead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.example.hostgame.HouseAdJob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import talvetro.housead.apk.download.DownloadUtils;
import talvetro.housead.listener.InterstitialHouseAdListener;

/**
 * J6 against the stand-in server: init, show, the click that downloads the APK, Close; an activity
 * destroyed after its ad closed is let go.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdInterstitialTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void initShowsClickDownloadsTheApkAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        InterstitialHouseAdSDK sdk = InterstitialHouseAdSDK.getInstance();
        sdk.init(activity, "sample-housead", "HB1", new InterstitialHouseAdListener() {
            public void onAdLoaded(Activity a, String b) { calls.add("loaded"); }
            public void onAdFailed(Activity a, String b, int code) { calls.add("failed " + code); }
            public void onAdShow(Activity a, String b) { calls.add("show"); }
            public void onAdClick(Activity a, String b) { calls.add("click"); }
            public void onAdClose(Activity a, String b) { calls.add("close"); }
        });
        // Robolectric records startService calls without running them, so the started services are
        // run by hand here and again after the click.
        HouseAdJob.runStartedServices(app);
        assertTrue(Host.waitFor(() -> calls.contains("loaded"), 10000));
        // Besides onAdLoaded, stat event 02 must reach the host once within five seconds, and the
        // SDK must then report its cache ready.
        assertTrue(HouseAdJob.waitForStat(host, "02", 1, 5000));
        assertTrue(sdk.getCacheReady(activity));

        sdk.show(activity);
        View root = activity.getWindow().getDecorView();
        // The ad view and, later, the Close button are looked up in the decor view by the labels
        // ad and Close.
        View ad = HouseAdJob.find(root, "ad");
        assertNotNull(ad);
        assertTrue(HouseAdJob.waitForStat(host, "05", 1, 5000) && calls.contains("show"));

        // The click must reach the listener at once and send stat 06; the download it starts must
        // then produce events 41, 42 and 43, each allowed ten seconds.
        ad.performClick();
        HouseAdJob.runStartedServices(app);
        assertTrue(calls.contains("click") && HouseAdJob.waitForStat(host, "06", 1, 5000));
        for (String event : new String[] {"41", "42", "43"}) {
            assertTrue(event, HouseAdJob.waitForStat(host, event, 1, 10000));
        }
        // The first config entry's jumpUrl is the address whose download path must hold the served
        // APK byte for byte.
        String jumpUrl = BlockConfigManager.adConfigBeanList.get(0).jumpUrl;
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/housead-sample.apk")),
                Files.readAllBytes(Paths.get(DownloadUtils.getApkPath(jumpUrl))));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected after the APK download.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        HouseAdJob.find(root, "Close").performClick();
        assertTrue(HouseAdJob.waitForStat(host, "07", 1, 5000) && calls.contains("close"));
        // After Close the ad view must be gone from the window.
        assertNull(HouseAdJob.find(root, "ad"));
    }

    @Test
    public void anActivityDestroyedAfterItsAdClosedIsNotKeptBySdk() throws Exception {
        WeakReference<Activity> destroyed = showCloseAndDestroy();
        // System.gc is only a request, so it is repeated up to 20 times with 50 ms pauses, about
        // one second in all, until the reference clears.
        for (int i = 0; i < 20 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(destroyed.get());
    }

    /**
     * Kept in its own method so the controller and activity references end with this frame; the
     * weak reference is taken only after pause, stop and destroy.
     */
    private WeakReference<Activity> showCloseAndDestroy() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        List<String> calls = new ArrayList<>();
        InterstitialHouseAdSDK.getInstance().init(controller.get(), "sample-housead", "HB1", new InterstitialHouseAdListener() {
            public void onAdLoaded(Activity a, String b) { calls.add("loaded"); }
            public void onAdFailed(Activity a, String b, int code) { calls.add("failed " + code); }
            public void onAdShow(Activity a, String b) { }
            public void onAdClick(Activity a, String b) { }
            public void onAdClose(Activity a, String b) { calls.add("close"); }
        });
        assertTrue(Host.waitFor(() -> calls.contains("loaded"), 10000));
        InterstitialHouseAdSDK.getInstance().show(controller.get());
        HouseAdJob.find(controller.get().getWindow().getDecorView(), "Close").performClick();
        // onAdClose must arrive during performClick, before the activity is torn down.
        assertTrue(calls.contains("close"));
        controller.pause().stop().destroy();
        return new WeakReference<>(controller.get());
    }
}
