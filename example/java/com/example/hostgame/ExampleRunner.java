package com.example.hostgame;

import android.app.Activity;
import android.widget.Button;

import com.valretix.aggregationad.InterstitalAggregationSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: hosts the SDK under Robolectric as an app does, against the stand-in ad server, and
 * prints what comes back. Start: mvn test -Dtest=ExampleRunner [-Dexample.job=J1]
 * [-Dexample.data=stubs/data] [-Dexample.appkey=KEY] (the app key of the picked job).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    private Host host;

    @Test
    public void run() throws Exception {
        String job = System.getProperty("example.job", "all");
        host = Host.start();
        Host.say("stand-in ad server at " + host.server.baseUrl() + ", job " + job);
        if (picked(job, "J1")) {
            interstitial(appkey(job, "J1", "sample-interstitial"));
        }
        host.server.stop();
    }

    private static boolean picked(String job, String name) {
        return "all".equals(job) || name.equals(job);
    }

    private static String appkey(String job, String name, String sample) {
        return name.equals(job) ? System.getProperty("example.appkey", sample) : sample;
    }

    /** J1: init, wait for the configuration and the preloads, then getCacheReady, show and Close. */
    private void interstitial(String appkey) {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        Host.say("J1 init(activity, " + appkey + ")");
        sdk.init(activity, appkey);
        boolean configured = host.waitForStat("12", 1, 10000);
        Host.say("J1 configuration done (event 12): " + configured);
        String blockId = "B1";
        Host.waitFor(() -> host.stats("13") > 0, configured ? 10000 : 0);
        boolean ready = configured ? Host.waitFor(() -> sdk.getCacheReady(blockId), 10000) : sdk.getCacheReady(blockId);
        Host.say("J1 getCacheReady(" + blockId + ") = " + ready);
        if (!ready) {
            return;
        }
        sdk.show(activity, blockId);
        Host.waitFor(() -> Host.closeButton(activity.getWindow().getDecorView()) != null, 5000);
        Button close = Host.closeButton(activity.getWindow().getDecorView());
        Host.say("J1 show(" + blockId + "): ad on screen = " + (close != null));
        if (close != null) {
            close.performClick();
            Host.say("J1 Close pressed; ad gone = "
                    + Host.waitFor(() -> Host.closeButton(activity.getWindow().getDecorView()) == null, 5000));
        }
        Host.waitFor(() -> false, 1000);
        sdk.onDestory();
    }
}
