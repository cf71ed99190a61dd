/*
 * Robolectric test of ResourceCache through one sequence. After init, the request params carry
 * "sample-pingcoo" as uid. A first fetch then downloads the served file with progress ending at
 * 100. A second fetch answers from the cache with the same file and sends no request. Finally, a
 * URL the server lacks ends with an error and no file. The Host rule starts the server and records
 * requests.
 */
package com.pc.android.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.pc.android.core.api.Pingcoo;
import com.pc.android.core.params.ParamBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J8 against the stand-in server: params with the app id, a download, the cache hit, a missing URL. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void downloadsOnceAndAnswersFromTheCacheThereafter() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Pingcoo.getInstance().init(activity, "sample-pingcoo", "sample-secret", null, null);
        assertEquals("sample-pingcoo", ParamBuilder.getInstance(activity).getParams().get("uid"));

        ResourceCache cache = ResourceCache.getInstance(activity);
        String url = host.server.baseUrl() + "files/splash.png";
        Recorder first = new Recorder();
        cache.fetch(url, first);
        assertTrue(Host.waitFor(first::answered, 10000));
        assertNull(first.error);
        assertFalse(first.fromCache);
        assertEquals(100, (int) first.progress.get(first.progress.size() - 1));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/splash.png").toPath()),
                Files.readAllBytes(first.file.toPath()));
        assertTrue(cache.isCached(url));

        // The request count before the second fetch. An equal count afterwards proves the cache
        // hit sent nothing.
        int requests = host.requests().size();
        Recorder second = new Recorder();
        cache.fetch(url, second);
        // No wait comes before this check, so the test requires a cached answer to arrive before
        // fetch returns.
        assertTrue(second.fromCache);
        assertEquals(first.file, second.file);
        assertEquals(requests, host.requests().size());

        Recorder missing = new Recorder();
        cache.fetch(host.server.baseUrl() + "files/missing.png", missing);
        assertTrue(Host.waitFor(missing::answered, 10000));
        assertNull(missing.file);
        assertTrue(missing.error != null);
    }
}
