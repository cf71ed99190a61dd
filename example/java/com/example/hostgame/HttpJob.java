/*
 * Drives the HTTP-layer job (J7). After LorrilioController.init it fetches a JSON file and an
 * unknown path with JsonCallback, an image with BitmapCallback, the icon as bytes, the video twice
 * with FileCallback (unnamed, then named), then sends an EmptyCallback fetch and two direct
 * requestConnection calls. Every callback ends in answered, which prints the current thread and
 * increments the shared answers counter. fetch waits for that counter to pass the value read
 * before the call, so the steps run one at a time. Served files are read from the same data folder
 * the server uses, so results can be compared byte for byte.
 */
package com.example.hostgame;

import android.app.Activity;
import android.graphics.Bitmap;

import org.lorrilio.adcore.ads.LorrilioController;
import org.lorrilio.adcore.net.HttpUtils;
import org.lorrilio.adcore.net.RequestQueue;
import org.lorrilio.adcore.net.callback.BitmapCallback;
import org.lorrilio.adcore.net.callback.ByteArrayCallback;
import org.lorrilio.adcore.net.callback.EmptyCallback;
import org.lorrilio.adcore.net.callback.FileCallback;
import org.lorrilio.adcore.net.callback.JsonCallback;
import org.lorrilio.adcore.net.callback.NetCallback;
import org.lorrilio.adcore.utils.AdUtils;
import org.lorrilio.ads.LorrilioAdListener;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * J7 (Lorrilio HTTP layer) in the example: calls the job's public calls as a host does and prints what
 * comes back. fetch answers on the main looper, except a FileCallback cache hit and a failed request,
 * which answer on the queue's pool thread (each answer prints its thread).
 */
public class HttpJob {

    /** Callbacks answered so far; the job waits for each fetch's answer before the next. */
    private static final AtomicInteger answers = new AtomicInteger();

    public static void run(Host host, String appkey) throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        LorrilioController.init(activity, false);
        // AdUtils.cacheDirPath is printed after init; later it is the folder FileCallback results
        // are checked against.
        Host.say("J7 LorrilioController.init: cache folder " + AdUtils.cacheDirPath);
        String base = host.server.baseUrl();

        for (String url : new String[] {base + "files/sample.json", base + "lorrilio/unknown"}) {
            Host.say("J7 fetch(" + url + ", JsonCallback)");
            // Each JSON fetch gets a fresh callback built on listener(), whose methods also count
            // as answers; only onResult is overridden here.
            fetch(url, new JsonCallback(listener(), activity) {
                @Override
                public void onResult(Object response) {
                    // The simple class name shows which type the JSON answer arrived as.
                    answered("JsonCallback.onResult " + response.getClass().getSimpleName() + " " + response);
                }
            });
        }

        Host.say("J7 fetch(" + base + "files/image.png, BitmapCallback)");
        fetch(base + "files/image.png", new BitmapCallback(activity) {
            @Override
            public void onResult(Object response) {
                Bitmap bitmap = (Bitmap) response;
                // The result is cast without a check; a null bitmap prints as null.
                answered("BitmapCallback.onResult " + (bitmap == null ? "null"
                        : bitmap.getWidth() + "x" + bitmap.getHeight()));
            }

            @Override
            public void onError(Exception e) {
                answered("BitmapCallback.onError " + e);
            }
        });

        // Read before the fetch so onResult can compare the received bytes with what the server
        // sends.
        byte[] icon = served("icon.png");
        Host.say("J7 fetch(" + base + "files/icon.png, ByteArrayCallback)");
        fetch(base + "files/icon.png", new ByteArrayCallback(activity) {
            @Override
            public void onResult(byte[] response) {
                answered("ByteArrayCallback.onResult " + response.length + " bytes, same as served: "
                        + Arrays.equals(icon, response));
            }

            @Override
            public void onError(Exception e) {
                answered("ByteArrayCallback.onError " + e);
            }
        });

        byte[] video = served("video.mp4");
        // The video is fetched twice, first with no file name and then named video.mp4. Each pass
        // prints how many requests reached the server, so the second line shows whether the second
        // fetch was served without a request.
        for (String name : new String[] {null, "video.mp4"}) {
            int requests = host.requests().size();
            Host.say("J7 fetch(" + base + "files/video.mp4, FileCallback" + (name == null ? "" : " named " + name) + ")");
            FileCallback callback = new FileCallback(activity, name) {
                @Override
                public void onResult(Object response) {
                    File file = (File) response;
                    // Reports whether the file landed directly in the cache folder and whether its
                    // bytes match the served video.
                    answered("FileCallback.onResult " + file + " (in cache folder: "
                            + new File(AdUtils.cacheDirPath).equals(file.getParentFile()) + ", same bytes: "
                            + same(video, file) + ")");
                }

                @Override
                public void onError(Exception e) {
                    answered("FileCallback.onError " + e);
                }
            };
            fetch(base + "files/video.mp4", callback);
            Host.say("J7   requests sent to the server for it: " + (host.requests().size() - requests));
        }

        int requests = host.requests().size();
        Host.say("J7 fetch(" + base + "files/splash.png, EmptyCallback)");
        // EmptyCallback gives this job nothing to wait on, so the job waits for the server's
        // request list to grow and prints the last request it received.
        RequestQueue.getInstance().fetch(base + "files/splash.png", new EmptyCallback(activity));
        Host.waitFor(() -> host.requests().size() > requests, 5000);
        Host.say("J7   server got: " + host.requests().get(host.requests().size() - 1));

        // A GET with no body to a served file, then a POST with body ping to an unknown path.
        request(base + "files/sample.json", null, HttpUtils.HTTP_METHOD.GET, activity);
        request(base + "lorrilio/unknown", "ping", HttpUtils.HTTP_METHOD.POST, activity);
    }

    /** requestConnection is synchronous: a host calls it off the main thread, as here. */
    private static void request(String url, String content, HttpUtils.HTTP_METHOD method, Activity activity)
            throws Exception {
        Host.say("J7 HttpUtils.requestConnection(" + url + ", " + content + ", " + method + ")");
        // The synchronous call runs on a new thread and join waits for it, so the steps stay in
        // order and the request is not made on the main thread.
        Thread worker = new Thread(() -> {
            HttpURLConnection conn = (HttpURLConnection) HttpUtils.getInstance().requestConnection(url, content, method,
                    new ByteArrayCallback(activity) {
                        @Override
                        public void onResult(byte[] response) {
                        }

                        @Override
                        public void onError(Exception e) {
                            Host.say("J7   callback.onError " + e);
                        }
                    });
            // A null connection is printed as the answer, with nothing more read.
            if (conn == null) {
                Host.say("J7   answer: null");
                return;
            }
            // try-with-resources closes the stream, and finally disconnects even when reading
            // fails.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Prints the status code and the body read as UTF-8, with surrounding whitespace
                // trimmed.
                Host.say("J7   answer: " + conn.getResponseCode() + " " + body.toString("UTF-8").trim());
            } catch (Exception e) {
                Host.say("J7   reading the answer failed: " + e);
            } finally {
                conn.disconnect();
            }
        });
        worker.start();
        worker.join();
    }

    private static LorrilioAdListener listener() {
        return new LorrilioAdListener() {
            // Every ad event is printed and counted, so any of them ends a JSON fetch's wait.
            @Override public void onLoadAdFailed() { answered("LorrilioAdListener.onLoadAdFailed"); }
            @Override public void onAdPreDraw() { answered("LorrilioAdListener.onAdPreDraw"); }
            @Override public void onAdExposured() { answered("LorrilioAdListener.onAdExposured"); }
            @Override public void onAdClosed() { answered("LorrilioAdListener.onAdClosed"); }
            @Override public void onAdClicked() { answered("LorrilioAdListener.onAdClicked"); }
            @Override public void onLandingPageOpened() { answered("LorrilioAdListener.onLandingPageOpened"); }
            @Override public void onAdTimeout() { answered("LorrilioAdListener.onAdTimeout"); }
            @Override public void onNoAd() { answered("LorrilioAdListener.onNoAd"); }
            @Override public void onAdPlay() { answered("LorrilioAdListener.onAdPlay"); }
        };
    }

    private static void answered(String text) {
        // The thread name shows whether an answer came on the main looper or on the queue's pool
        // thread.
        Host.say("J7   " + text + " [" + Thread.currentThread().getName() + "]");
        answers.incrementAndGet();
    }

    /** fetch, then wait for its answer (counted from before the call: some answer off the main looper). */
    private static void fetch(String url, NetCallback callback) {
        int seen = answers.get();
        RequestQueue.getInstance().fetch(url, callback);
        // Gives up after 10 s and prints no answer, so one silent request cannot hold up the rest
        // of the job.
        if (!Host.waitFor(() -> answers.get() > seen, 10000)) {
            Host.say("J7   no answer");
        }
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("example.data", "stubs/data"), "files/" + name).toPath());
    }

    /**
     * Any read failure gives false instead of an exception, so onResult still reaches answered.
     */
    private static boolean same(byte[] served, File file) {
        try {
            return Arrays.equals(served, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }
}
