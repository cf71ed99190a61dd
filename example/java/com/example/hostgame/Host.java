package com.example.hostgame;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.aggregationad.AggregationAdConfiguration;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.server.StandInAdServer;
import talvetro.housead.InterstitialHouseAdConfiguration;

/**
 * The host's side of the example under Robolectric: the stand-in ad server, the SDK's host settings
 * pointed at it, storage mounted and the runtime permissions granted as a user grants them. Tests
 * take it as a JUnit rule.
 */
public class Host extends ExternalResource {

    public StandInAdServer server;

    /** Starts the stand-in server on the data folder of the property example.data (default stubs/data). */
    public static Host start() throws Exception {
        Host host = new Host();
        host.before();
        return host;
    }

    @Override
    protected void before() throws IOException {
        server = StandInAdServer.start(0, new File(System.getProperty("example.data", "stubs/data")));
        AggregationAdConfiguration.HOST = server.baseUrl();
        AggregationAdConfiguration.POST_HOST = server.baseUrl();
        InterstitialHouseAdConfiguration.HOST = server.baseUrl();
        InterstitialHouseAdConfiguration.POST_HOST = server.baseUrl();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    /** As a JUnit rule the server stops after each test. */
    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds or the time is up. The looper's clock goes on
     * as real time passes, so work the SDK posts with a delay runs as it would on a phone.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** How many statistics lines of this event type (field 5) the server received. */
    public int stats(String eventType) {
        int count = 0;
        for (String line : server.statLines()) {
            String[] fields = line.split("\\|", -1);
            if (fields.length > 4 && fields[4].equals(eventType)) {
                count++;
            }
        }
        return count;
    }

    public boolean waitForStat(String eventType, int count, long millis) {
        return waitFor(() -> stats(eventType) >= count, millis);
    }

    public List<String> requests() {
        return server.requests();
    }

    /**
     * The close control of the ad on screen (a stand-in's Close button, the house ad's Close), wherever
     * the SDK put it: in any window of the activity's WindowManager, the activity's own or one the SDK
     * added; null when no ad is shown.
     */
    public static TextView closeButton(Activity activity) {
        for (View root : windows(activity)) {
            View close = find(root, view -> view instanceof TextView && "Close".contentEquals(((TextView) view).getText()));
            if (close != null) {
                return (TextView) close;
            }
        }
        return null;
    }

    /**
     * The name of the ad this close control belongs to: a stand-in's description ("Oppo ad"), the
     * title that an SDK's own view shows (GDT_YS), or "house ad" (only an image and its Close).
     */
    public static CharSequence adName(View close) {
        View ad = (View) close.getParent();
        if (ad.getContentDescription() != null) {
            return ad.getContentDescription();
        }
        View title = find(ad, view -> view != close && view instanceof TextView);
        return title == null ? "house ad" : ((TextView) title).getText().toString().replace("\n", " / ");
    }

    /** Every window the activity's WindowManager holds: its own and the overlays the SDK adds. */
    public static List<View> windows(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        return new ArrayList<>(windowManager.getViews());
    }

    /** The first view of the tree (depth first) that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void say(String text) {
        System.out.println("[host] " + text);
    }
}
