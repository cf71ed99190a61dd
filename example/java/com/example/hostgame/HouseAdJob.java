/*
 * Drives the house-ad job (J6) through a fixed sequence. It inits and loads the ad, shows it, and
 * clicks it to download the APK, then checks the notifications, the pinned shortcut and the
 * installer. It then announces the package as installed, presses Close and waits for the reload,
 * tries two init calls that fail, and last shows the same ad as block B4 of the aggregation SDK.
 * The listener records each callback string in callbacks, and the waits poll that list. stats
 * reads the house-ad statistics lines, whose format differs from the one Host.stats reads.
 * Robolectric only records started services, so runStartedServices is called after init and after
 * the click, feeding each recorded intent to one HouseAdService controller kept in a static field.
 */
package com.example.hostgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;

import com.valretix.aggregationad.InterstitalAggregationSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import talvetro.housead.BlockConfigManager;
import talvetro.housead.InterstitialHouseAdSDK;
import talvetro.housead.apk.download.DownloadUtils;
import talvetro.housead.listener.InterstitialHouseAdListener;
import talvetro.housead.service.HouseAdService;

/**
 * J6 (house-ad interstitial) in the example: init, getCacheReady, show, the click that downloads the
 * APK, Close, two failures; then the same ad as the Housead network of block B4 of the interstitial
 * configuration. Robolectric only records started services, so each one is run here as Android would.
 */
public class HouseAdJob {

    /** The house-ad answer of this app key names an image the server lacks. */
    public static final String NO_IMAGE_APPKEY = "sample-housead-noimage";

    public static void run(Host host, String appkey) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        InterstitialHouseAdSDK sdk = InterstitialHouseAdSDK.getInstance();
        // Waits match entries such as onAdLoaded(), which appear only when the callback's blockId
        // is empty. The list is cleared before steps whose wait looks for a given entry, so an
        // older entry cannot satisfy it.
        List<String> callbacks = new ArrayList<>();
        InterstitialHouseAdListener listener = new InterstitialHouseAdListener() {
            @Override
            public void onAdLoaded(Activity a, String blockId) {
                said(callbacks, "onAdLoaded(" + blockId + ")");
            }

            @Override
            public void onAdFailed(Activity a, String blockId, int code) {
                said(callbacks, "onAdFailed(" + blockId + ", " + code + ")");
            }

            @Override
            public void onAdShow(Activity a, String blockId) {
                said(callbacks, "onAdShow(" + blockId + ")");
            }

            @Override
            public void onAdClick(Activity a, String blockId) {
                said(callbacks, "onAdClick(" + blockId + ")");
            }

            @Override
            public void onAdClose(Activity a, String blockId) {
                said(callbacks, "onAdClose(" + blockId + ")");
            }
        };

        Host.say("J6 init(activity, " + appkey + ", HB1)");
        sdk.init(activity, appkey, "HB1", listener);
        // Runs the service that init started, so its work can happen during the wait for
        // onAdLoaded.
        runStartedServices(app);
        Host.say("J6 loaded: " + Host.waitFor(() -> callbacks.contains("onAdLoaded()"), 10000)
                + ", event 02: " + waitForStat(host, "02", 1, 5000));
        Host.say("J6 getCacheReady = " + sdk.getCacheReady(activity));

        sdk.show(activity);
        Host.waitFor(() -> callbacks.contains("onAdShow()"), 5000);
        // The house ad is looked up in the activity's decor view by its content description ad. If
        // show put nothing there, the job stops, and the aggregation part is skipped too.
        View root = activity.getWindow().getDecorView();
        View ad = find(root, "ad");
        Host.say("J6 show: house ad on screen = " + (ad != null) + ", event 05: " + waitForStat(host, "05", 1, 5000));
        if (ad == null) {
            return;
        }

        // Read before the click from the first loaded configuration. jumpUrl gives the local APK
        // path, and its last path segment names the served file to compare sizes with (for example
        // .../files/x.apk gives files/x.apk).
        String jumpUrl = BlockConfigManager.adConfigBeanList.get(0).jumpUrl;
        ad.performClick();
        Host.say("J6 click: event 06: " + waitForStat(host, "06", 1, 5000));
        // The click starts the download service, which must also be run by hand.
        runStartedServices(app);
        // Event 42 is the only sign of a finished download the job waits on for long; events 41
        // and 43 are only reported.
        boolean downloaded = waitForStat(host, "42", 1, 10000);
        File apk = new File(DownloadUtils.getApkPath(jumpUrl));
        File served = new File(System.getProperty("example.data", "stubs/data"), "files/" + new File(jumpUrl).getName());
        Host.say("J6 APK downloaded: " + downloaded + ", " + apk + " (" + apk.length() + " bytes, served "
                + served.length() + "), events 41/42/43: " + waitForStat(host, "41", 1, 5000) + "/" + downloaded
                + "/" + waitForStat(host, "43", 1, 5000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Host.say("J6 notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The shortcut may be pinned after the download, so this waits up to 5 s before listing
        // what is there.
        Host.waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty(), 5000);
        for (ShortcutInfo shortcut : shortcuts.getPinnedShortcuts()) {
            Host.say("J6 install shortcut: " + shortcut.getShortLabel() + " -> " + shortcut.getIntent().getData());
        }
        // Returns the next activity intent that Robolectric recorded, or null when none was
        // started.
        Intent installer = shadowOf(app).getNextStartedActivity();
        Host.say("J6 installer opened: " + (installer == null ? "none" : installer.getAction() + " " + installer.getData()
                + " " + installer.getType()));
        // the user installs the app: Android announces the new package
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:"
                + BlockConfigManager.adConfigBeanList.get(0).packageName)));
        // The broadcast goes out through the application, and the wait looks for event 44 in
        // reaction to it.
        Host.say("J6 package installed: event 44: " + waitForStat(host, "44", 1, 5000));

        callbacks.clear();
        // Close is found by its content description here, unlike Host.closeButton, which matches
        // the text.
        find(root, "Close").performClick();
        Host.waitFor(() -> callbacks.contains("onAdClose()"), 5000);
        Host.say("J6 Close: house ad on screen = " + (find(root, "ad") != null) + ", event 07: "
                + waitForStat(host, "07", 1, 5000));
        // after a close the SDK fetches its configuration again
        Host.say("J6 loaded again: " + Host.waitFor(() -> callbacks.contains("onAdLoaded()"), 10000));

        callbacks.clear();
        Host.say("J6 init(activity, " + appkey + ", \"\")");
        // An empty block id is the first failing call.
        sdk.init(activity, appkey, "", listener);
        callbacks.clear();
        Host.say("J6 init(activity, " + NO_IMAGE_APPKEY + ", HB1)");
        // This key's answer names an image the server lacks, giving the second failure; the wait
        // ends at the first callback of any kind.
        sdk.init(activity, NO_IMAGE_APPKEY, "HB1", listener);
        Host.waitFor(() -> !callbacks.isEmpty(), 10000);

        aggregation(host, activity);
    }

    /** The house ad as the Housead network of block B4 of sample-interstitial. */
    private static void aggregation(Host host, Activity activity) {
        InterstitalAggregationSDK sdk = InterstitalAggregationSDK.getInstance();
        // A null application context is taken to mean the aggregation SDK is not initialised yet.
        // When J1 ran earlier in the same run, its init is reused.
        if (sdk.getApplicationContext() == null) {
            Host.say("J6 InterstitalAggregationSDK init(activity, sample-interstitial)");
            sdk.init(activity, "sample-interstitial");
        }
        boolean ready = Host.waitFor(() -> sdk.getCacheReady("B4"), 10000);
        Host.say("J6 InterstitalAggregationSDK getCacheReady(B4) = " + ready);
        // Both counts are taken before show, house-ad event 05 with this class's stats and
        // aggregation event 8 with Host.stats, because the two kinds of lines differ in format;
        // the wait needs both to rise.
        int shown = stats(host, "05");
        int shownAggregation = host.stats("8");
        sdk.show(activity, "B4");
        boolean events = Host.waitFor(() -> stats(host, "05") > shown && host.stats("8") > shownAggregation, 5000);
        View root = activity.getWindow().getDecorView();
        Host.say("J6 InterstitalAggregationSDK show(B4): house ad on screen = " + (find(root, "ad") != null)
                + ", events 05 and aggregation 8: " + events);
        View close = find(root, "Close");
        if (close != null) {
            // The same pairing for Close: house-ad event 07 and aggregation event 9 must both
            // rise.
            int closed = stats(host, "07");
            int closedAggregation = host.stats("9");
            close.performClick();
            Host.say("J6 Close: events 07 and aggregation 9: "
                    + Host.waitFor(() -> stats(host, "07") > closed && host.stats("9") > closedAggregation, 5000)
                    + ", house ad on screen = " + (find(root, "ad") != null));
        }
    }

    private static void said(List<String> callbacks, String callback) {
        callbacks.add(callback);
        Host.say("J6 " + callback);
    }

    /**
     * One controller for the whole run, created on the first intent and reused by later calls, as
     * one running service would be.
     */
    private static ServiceController<HouseAdService> service;

    /** Runs each service the SDK started, in order, as Android would: one service, created once. */
    public static void runStartedServices(Application app) {
        Intent intent;
        // startId starts again at 1 on each call, counting only the intents handled in that call.
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HouseAdService.class, intent).create();
            }
            // Each intent is handed to the same instance through startCommand, in the order it was
            // recorded.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** House-ad statistics lines (eventType is their 4th field) of this event type. */
    public static int stats(Host host, String eventType) {
        // A house-ad line must have exactly 14 fields; for example a|b|c|05 followed by ten more
        // fields counts for 05. The limit -1 keeps empty trailing fields, so such a line still
        // splits into 14 parts.
        int count = 0;
        for (String line : host.server.statLines()) {
            String[] fields = line.split("\\|", -1);
            if (fields.length == 14 && fields[3].equals(eventType)) {
                count++;
            }
        }
        return count;
    }

    public static boolean waitForStat(Host host, String eventType, int count, long millis) {
        return Host.waitFor(() -> stats(host, eventType) >= count, millis);
    }

    /** The view with this content description, or null. */
    public static View find(View root, String description) {
        // String.valueOf turns a missing description into the text null, so views without a
        // description never match ad or Close.
        return Host.find(root, view -> description.contentEquals(String.valueOf(view.getContentDescription())));
    }
}
