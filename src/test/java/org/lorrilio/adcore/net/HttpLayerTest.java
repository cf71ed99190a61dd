/*
 * Drives RequestQueue.fetch against the host's server and checks what reaches each callback: a
 * JSON body parsed into a JSONObject, an unknown path reported to the listener instead of
 * onResult, and a file written into AdUtils.cacheDirPath byte for byte. Every callback records
 * into the shared answers map, and the test thread polls that map because results arrive
 * asynchronously. A second fetch of the same file with a cache name must be answered from disk, so
 * the host's request count must stay the same.
 */
package org.lorrilio.adcore.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrilio.adcore.ads.LorrilioController;
import org.lorrilio.adcore.net.callback.FileCallback;
import org.lorrilio.adcore.net.callback.JsonCallback;
import org.lorrilio.adcore.utils.AdUtils;
import org.lorrilio.ads.LorrilioAdListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** J7 against the stand-in server: JSON and file fetches, an unknown path, a file answered from the cache. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    @Rule
    public final Host host = new Host();
    /**
     * Written by callbacks that may run off the test thread, hence the concurrent map;
     * ConcurrentHashMap rejects null values, so a null response would throw inside the callback
     * instead of being recorded.
     */
    private final Map<String, Object> answers = new ConcurrentHashMap<>();

    @Test
    public void fetchesJsonAndFilesAndAnswersAFileFromTheCache() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        LorrilioController.init(activity, false);
        String base = host.server.baseUrl();
        // The dynamic proxy implements every LorrilioAdListener method at once and records the
        // called method's name, so any listener event becomes a key such as onLoadAdFailed.
        LorrilioAdListener listener = (LorrilioAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LorrilioAdListener.class}, (proxy, method, args) -> answers.put(method.getName(), true));
        RequestQueue.getInstance().fetch(base + "files/sample.json", new JsonCallback(listener, activity) {
            @Override
            public void onResult(Object response) {
                answers.put("json", response);
            }
        });
        RequestQueue.getInstance().fetch(base + "no/such/path", new JsonCallback(listener, activity) {
            @Override
            public void onResult(Object response) {
                answers.put("unexpected", response);
            }
        });
        RequestQueue.getInstance().fetch(base + "files/video.mp4", file("file", activity, null));
        // Three keys are expected: json, onLoadAdFailed from the unknown path, and file; the wait
        // counts keys of any name.
        assertTrue(Host.waitFor(() -> answers.size() >= 3, 10000));
        assertEquals("sample", ((JSONObject) answers.get("json")).getString("name"));
        assertTrue(answers.containsKey("onLoadAdFailed"));
        File stored = (File) answers.get("file");
        // With a null name the file is expected under the cache directory, named after the URL's
        // last segment, video.mp4.
        assertEquals(new File(AdUtils.cacheDirPath, "video.mp4"), stored);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/video.mp4").toPath()),
                Files.readAllBytes(stored.toPath()));

        // Request count taken before the second fetch; an equal count afterwards means this fetch
        // never reached the server.
        int requests = host.requests().size();
        RequestQueue.getInstance().fetch(base + "files/video.mp4", file("cached", activity, "video.mp4"));
        assertTrue(Host.waitFor(() -> answers.containsKey("cached"), 10000));
        assertEquals(stored, answers.get("cached"));
        assertEquals(requests, host.requests().size());
    }

    /**
     * Success and error go under the same key, so a failed download still ends the wait and then
     * fails the File cast that reads it.
     */
    private FileCallback file(String key, Activity activity, String name) {
        return new FileCallback(activity, name) {
            @Override
            public void onResult(Object response) {
                answers.put(key, response);
            }

            @Override
            public void onError(Exception e) {
                answers.put(key, e);
            }
        };
    }
}
