/*
 * Runs the splash flow by launching the package's launcher activity under Robolectric the way the
 * system would, editing the host's meta-data in place between launches. launch() builds the
 * activity and waits for a network-choice stat. It then handles that network's ad, either the
 * clickable image path or a Close button, prints which activity the splash started, and tears the
 * controller down. run() begins with a launch that only fetches and keeps the configuration. It
 * relaunches until six distinct networks have shown, a launch shows none, or 59 launches pass.
 * Last, it removes splashappkey, then points splashactivityname at a missing class, restoring each
 * value afterwards.
 */
package com.example.hostgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * J4 (splash) in the example: Android launches the host's launcher activity (SplashActivity, from
 * the host manifest with its splash meta-data); a first launch fetches the configuration and opens
 * the app's activity, later launches show the chosen network's splash ad until the user closes it
 * (or clicks it), then the app's activity opens. Last, hosts whose meta-data lacks splashappkey or
 * names no loadable splashactivityname.
 */
public class SplashJob {

    /**
     * Only the length is used: the relaunch loop stops once this many distinct networks have been
     * seen.
     */
    private static final String[] NETWORKS = {"GDT", "Adview", "Baidu", "Inmobi", "CentrixLink", "Innotech"};

    public static void run(Host host, String appkey) throws Exception {
        // This bundle is edited in place below, and each edit is undone after its launch so later
        // steps see the original values.
        Bundle metaData = metaData();
        // Makes the meta-data key equal to this run's appkey when the two differ.
        if (!appkey.equals(metaData.getString("splashappkey"))) {
            metaData.putString("splashappkey", appkey);
        }
        Host.say("J4 host meta-data: splashappkey=" + metaData.getString("splashappkey")
                + ", splashactivityname=" + metaData.getString("splashactivityname"));

        Host.say("J4 first launch");
        launch(host, false);
        Host.say("J4 configuration saved (event 32): " + host.waitForStat("32", 1, 10000));
        SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("splashad", Context.MODE_PRIVATE);
        // Reads back what was kept in the "splashad" preferences. A missing "configs" entry parses
        // as an empty array and prints no networks.
        JSONArray configs = new JSONArray(kept.getString("configs", "[]"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < configs.length(); i++) {
            names.append(i == 0 ? "" : ",").append(configs.getJSONObject(i).getString("thirdPartyName"))
                    .append(':').append(configs.getJSONObject(i).getString("rate"));
        }
        Host.say("J4 configuration kept: block " + kept.getString("blockId", "") + ", lifeCycle "
                + kept.getString("lifeCycle", "") + " ms, networks " + names);

        // Each launch picks a network by weight; launch again until every network has shown once.
        Set<String> seen = new LinkedHashSet<>();
        // Numbering starts at 2 because the first launch was above, so at most 59 more launches
        // are tried. A click is asked for when an odd number of networks has been seen: after the
        // first network shows, the next launch clicks, and after the second it does not.
        for (int i = 2; i <= 60 && seen.size() < NETWORKS.length; i++) {
            Host.say("J4 launch " + i);
            String network = launch(host, seen.size() % 2 == 1);
            // A launch with no chosen network ends the loop instead of being retried.
            if (network == null) {
                break;
            }
            seen.add(network);
        }
        Host.say("J4 networks shown: " + seen);

        Host.say("J4 host without splashappkey");
        // The key is saved first so it can be put back after the launch, and the next case still
        // has it.
        String key = metaData.getString("splashappkey");
        metaData.remove("splashappkey");
        launch(host, false);
        metaData.putString("splashappkey", key);

        Host.say("J4 host whose splashactivityname does not load");
        String game = metaData.getString("splashactivityname");
        metaData.putString("splashactivityname", "com.example.hostgame.NoSuchActivity");
        launch(host, false);
        metaData.putString("splashactivityname", game);
    }

    /**
     * Launches the launcher activity as Android does and, when an ad comes up, clicks it (if asked)
     * and closes it. Returns the network whose ad was shown, or null.
     */
    private static String launch(Host host, boolean click) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent, so the same code serves
        // whichever activity the host declares.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The event 33 count before this launch; a rise above it marks the network choice made by
        // this launch.
        int requests = host.stats("33");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).create();
        Activity splash = controller.get();
        // A splash that finishes inside onCreate is never started or resumed. started also picks
        // the teardown path at the end.
        boolean started = !splash.isFinishing();
        if (started) {
            controller.start().postCreate(null).resume().visible();
        }
        Host.say("J4   " + launcher.getSimpleName() + " created; finishing at once = " + splash.isFinishing());

        String network = null;
        // If no choice stat arrives within 2000 ms, no ad is handled and the launch only reports
        // which activity followed.
        if (Host.waitFor(() -> host.stats("33") > requests, 2000)) {
            network = lastPlatform(host, "33");
            Host.say("J4   chosen network (event 33): " + network);
            // This network's splash has its own clickable image and a timed close, so it takes a
            // separate path; the others are handled through a Close button.
            if ("Inmobi".equals(network)) {
                inmobi(host, controller);
            } else {
                TextView close = waitForClose(splash);
                Host.say("J4   ad on screen: " + (close == null ? "none" : Host.adName(close)));
                if (close != null && click) {
                    int clicks = host.stats("36");
                    ((View) close.getParent()).performClick();
                    Host.say("J4   ad clicked; click reported (event 36) = "
                            + Host.waitFor(() -> host.stats("36") > clicks, 3000));
                }
                if (close != null) {
                    close.performClick();
                    Host.say("J4   Close pressed");
                }
            }
            Host.waitFor(splash::isFinishing, 3000);
        }
        // Whether or not an ad was handled, this reports the first explicit activity the splash
        // started.
        Intent next = nextStarted(splash);
        Host.say("J4   app's activity started: " + (next == null ? "none" : next.getComponent().getClassName())
                + "; splash finishing = " + splash.isFinishing());
        // Only a finishing splash is torn down. A started one goes through pause and stop first;
        // one that never started is destroyed straight from the created state.
        if (splash.isFinishing()) {
            (started ? controller.pause().stop() : controller).destroy();
        }
        return network;
    }

    /** The Inmobi splash is its downloaded image; a click opens the landing page; it closes after 5 s. */
    private static void inmobi(Host host, ActivityController<? extends Activity> controller) {
        Activity splash = controller.get();
        ImageView[] found = new ImageView[1];
        Host.waitFor(() -> {
            // Searches every window of the activity and keeps the first image found across polls.
            for (View window : Host.windows(splash)) {
                found[0] = found[0] == null ? findImage(window) : found[0];
            }
            return found[0] != null;
        }, 5000);
        ImageView image = found[0];
        // The cast relies on findImage, which only accepts a BitmapDrawable.
        Host.say("J4   ad on screen: " + (image != null
                ? "Inmobi image " + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() : "none"));
        if (image != null) {
            int clicks = host.stats("36");
            image.performClick();
            Host.say("J4   ad clicked; click reported (event 36) = "
                    + Host.waitFor(() -> host.stats("36") > clicks, 3000));
            // The click is expected to start the landing page, whose intent data is printed.
            Intent landing = shadowOf(splash).getNextStartedActivity();
            Host.say("J4   landing page opened: " + (landing == null ? "none" : landing.getData()));
            // Pauses the splash as Android would when the landing page comes to the front.
            controller.pause();
        }
        int closes = host.stats("37");
        // Advances the main looper by 5000 ms so the timed close runs without real waiting. A rise
        // in event 37 is then expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Host.say("J4   5 s later: close reported (event 37) = " + Host.waitFor(() -> host.stats("37") > closes, 3000));
        if (image != null) {
            // Resumes only if it was paused above.
            controller.resume();
            Host.say("J4   back from the landing page");
        }
    }

    private static TextView waitForClose(Activity splash) {
        TextView[] found = new TextView[1];
        // The assignment inside the condition keeps the last lookup, so found[0] is null when no
        // Close appears within 3000 ms.
        Host.waitFor(() -> (found[0] = Host.closeButton(splash)) != null, 3000);
        return found[0];
    }

    private static ImageView findImage(View root) {
        return (ImageView) Host.find(root, view -> view instanceof ImageView
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable && view.hasOnClickListeners());
    }

    private static Intent nextStarted(Activity splash) {
        Intent next;
        // Drains the started intents, skipping any without a component, and returns the first
        // explicit one. Every intent read is consumed.
        while ((next = shadowOf(splash).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static String lastPlatform(Host host, String eventType) {
        String platform = null;
        for (String line : host.server.statLines()) {
            String[] fields = line.split("\\|", -1);
            // Lines are split on "|" keeping trailing empty fields. A line counts only when it has
            // more than 17 fields and field 4 equals the event type, and the last such line wins.
            if (fields.length > 17 && fields[4].equals(eventType)) {
                platform = fields[17];
            }
        }
        return platform;
    }

    /** The meta-data of the host app, as SplashActivity reads it through the package manager. */
    private static Bundle metaData() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The internal mutable package info is what Robolectric's package manager holds, so edits
        // to this bundle reach later lookups.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }
}
