/*
 * Checks two failure paths of the HTTP layer against the Host server. A POST to a missing path
 * must return no connection and pass the server's error body to the callback as a RuntimeException
 * message. Fetching an image file through RequestQueue with a JsonCallback must end in the ad
 * listener's onLoadAdFailed and never in onResult. Results go into a concurrent map, which the
 * second test polls.
 */
package org.lorrilio.adcore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.hostgame.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrilio.adcore.net.callback.ByteArrayCallback;
import org.lorrilio.adcore.net.callback.JsonCallback;
import org.lorrilio.ads.LorrilioAdListener;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The error paths J7 rests on: an error status and a body that is no JSON object. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerRulesTest {

    @Rule
    public final Host host = new Host();
    private final Map<String, Object> answers = new ConcurrentHashMap<>();

    @Test
    public void anErrorStatusGivesNoConnectionAndHandsTheErrorBodyToTheCallback() {
        // The error is read right after this call with no wait, so requestConnection must report
        // it before returning.
        Object conn = HttpUtils.getInstance().requestConnection(host.server.baseUrl() + "no/such/path", "ping",
                HttpUtils.HTTP_METHOD.POST, new ByteArrayCallback(null) {
                    @Override
                    public void onResult(byte[] response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        answers.put("error", e);
                    }
                });
        assertNull(conn);
        Exception error = (Exception) answers.get("error");
        // The check is on the exact class, so a subclass of RuntimeException would fail it. The
        // message must be the server's body for the missing path.
        assertEquals(RuntimeException.class, error.getClass());
        assertEquals("not found", error.getMessage());
    }

    @Test
    public void aBodyThatIsNoJsonObjectReachesOnLoadAdFailed() {
        LorrilioAdListener listener = (LorrilioAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LorrilioAdListener.class}, (proxy, method, args) -> answers.put(method.getName(), true));
        RequestQueue.getInstance().fetch(host.server.baseUrl() + "files/icon.png", new JsonCallback(listener, null) {
            @Override
            public void onResult(Object response) {
                answers.put("result", response);
            }
        });
        // Waits for the first entry of any kind. The map equality below then proves onLoadAdFailed
        // was the only call, with no onResult and no other listener method.
        assertTrue(Host.waitFor(() -> !answers.isEmpty(), 10000));
        assertEquals(Map.of("onLoadAdFailed", true), answers);
    }
}
