package com.example.hostgame;

import android.app.Activity;

import com.pc.android.core.api.Pingcoo;
import com.pc.android.core.cache.ResourceCache;
import com.pc.android.core.listener.DownloadListener;
import com.pc.android.core.params.ParamBuilder;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * J8 (Pingcoo resource cache) in the example: calls the job's public calls as a host does and prints
 * what comes back. ResourceCache is called on the main thread (its downloads are AsyncTasks).
 */
public class CacheJob {

    /** Final answers (onComplete, onError, onCancel) so far. */
    private static final AtomicInteger answers = new AtomicInteger();

    public static void run(Host host, String appkey) throws Exception {
        // Builds and sets up an activity under Robolectric; it is the context for init,
        // ParamBuilder and ResourceCache below.
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.say("J8 Pingcoo.init(activity, " + appkey + ", sample-secret, null, null)");
        Pingcoo.getInstance().init(activity, appkey, "sample-secret", null, null);
        ParamBuilder params = ParamBuilder.getInstance(activity);
        Host.say("J8 ParamBuilder uid = " + params.getParams().get("uid") + ", uuid = " + params.getUuid());
        Host.say("J8 ParamBuilder params " + new TreeMap<>(params.getParams()));

        ResourceCache cache = ResourceCache.getInstance(activity);
        String base = host.server.baseUrl();
        String splash = base + "files/splash.png";
        byte[] served = Files.readAllBytes(new File(System.getProperty("example.data", "stubs/data"),
                "files/splash.png").toPath());

        // Asked before any fetch, so it shows the state from a fresh start.
        Host.say("J8 isCached(" + splash + ") = " + cache.isCached(splash));
        fetch(cache, splash, served);
        Host.say("J8 isCached(" + splash + "): on a hit it also answers the last fetch's listener");
        Host.say("J8   isCached = " + cache.isCached(splash));
        // The request count is taken just before the repeat fetch, so the printed difference
        // covers only that fetch; 0 means no request reached the server.
        int requests = host.requests().size();
        fetch(cache, splash, served);
        Host.say("J8   requests sent to the server for it: " + (host.requests().size() - requests));
        // A file the server lacks; onError counts as the answer just as onComplete would, so the
        // wait still ends.
        fetch(cache, base + "files/missing.png", served);

        String image = base + "files/image.png";
        Host.say("J8 prefetch(" + image + ")");
        cache.prefetch(image);
        // prefetch takes no listener, so the job polls isCached itself for up to 10 s instead of
        // waiting on answers.
        Host.say("J8   isCached(" + image + ") = " + Host.waitFor(() -> cache.isCached(image), 10000));

        String icon = base + "files/icon.png";
        String video = base + "files/video.mp4";
        String apk = base + "files/housead-sample.apk";
        // seen is read once for both cancel steps: the icon wait needs one more answer, and the
        // later wait needs answers > seen + 2, i.e. three in total with video and apk.
        int seen = answers.get();
        Host.say("J8 fetch(" + icon + "), then cancel(" + icon + ")");
        // These listeners get null for served, so onComplete skips the byte comparison.
        cache.fetch(icon, listener(icon, null));
        // cancel comes right after fetch, before the main looper has run; whichever final callback
        // arrives is counted.
        cache.cancel(icon);
        Host.waitFor(() -> answers.get() > seen, 10000);
        Host.say("J8 fetch(" + video + "), fetch(" + apk + "), then cancelAll()");
        cache.fetch(video, listener(video, null));
        cache.fetch(apk, listener(apk, null));
        cache.cancelAll();
        Host.waitFor(() -> answers.get() > seen + 2, 10000);
        // Printed after the cancellations, so any file that still finished shows as cached.
        Host.say("J8   isCached: " + cache.isCached(icon) + ", " + cache.isCached(video) + ", " + cache.isCached(apk));
    }

    /**
     * Runs one fetch and waits up to 10 s for its final answer. seen is read before the call, so
     * an answer given during the call itself is counted too. On timeout it only prints no answer,
     * and run goes on.
     */
    private static void fetch(ResourceCache cache, String url, byte[] served) {
        int seen = answers.get();
        Host.say("J8 fetch(" + url + ")");
        cache.fetch(url, listener(url, served));
        if (!Host.waitFor(() -> answers.get() > seen, 10000)) {
            Host.say("J8   no answer");
        }
    }

    /**
     * onStart and onProgress only print; only the three final callbacks increment answers, so
     * waits end only on completion, error or cancel.
     */
    private static DownloadListener listener(String url, byte[] served) {
        return new DownloadListener() {
            @Override
            public void onStart() {
                Host.say("J8   onStart " + url);
            }

            @Override
            public void onProgress(int percent) {
                Host.say("J8   onProgress " + percent);
            }

            @Override
            public void onComplete(String url, File file, boolean fromCache) {
                // The url parameter hides the one given to listener, so the url printed here is
                // the one the cache reports.
                String bytes = "";
                if (served != null) {
                    try {
                        // Reads the whole delivered file and compares it with the served bytes; a
                        // read failure is printed, not thrown, so the answer is still counted.
                        bytes = ", same bytes as served: " + Arrays.equals(served, Files.readAllBytes(file.toPath()));
                    } catch (IOException e) {
                        bytes = ", unreadable: " + e;
                    }
                }
                Host.say("J8   onComplete(" + url + ", " + file + ", " + fromCache + ")" + bytes);
                answers.incrementAndGet();
            }

            @Override
            public void onError(IOException e) {
                Host.say("J8   onError " + e);
                answers.incrementAndGet();
            }

            @Override
            public void onCancel() {
                Host.say("J8   onCancel " + url);
                answers.incrementAndGet();
            }
        };
    }
}
