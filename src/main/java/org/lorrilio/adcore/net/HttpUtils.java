/*
 * Opens an HTTP connection for a URL, following 301 and 302 redirects by hand, and returns the
 * open connection only for other non-error statuses so the caller can read the body. Error
 * statuses 400–599 and any exception are reported to the callback's onError and give null; the
 * singleton holds no state, so one instance serves all callers.
 */
package org.lorrilio.adcore.net;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.lorrilio.adcore.net.callback.NetCallback;

@SuppressLint("TrulyRandom")
public class HttpUtils {
    private static HttpUtils instance = null;

    public static HttpUtils getInstance() {
        if(instance == null) {
            synchronized (HttpUtils.class) {
                if(instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    private HttpUtils() {
    }

    public enum HTTP_METHOD {
        GET, POST
    }

    /**
     * An empty or null address returns null with no request, so a redirect without a Location
     * header ends there. Every path that opened a connection but does not return it disconnects it
     * first.
     */
    public final URLConnection requestConnection(String address, String content, HTTP_METHOD method, NetCallback callback) {
        if(!TextUtils.isEmpty(address)) {
            URLConnection connection = null;
            InputStream in = null;
            try {
                connection = new URL(address).openConnection();
                HttpURLConnection urlc = (HttpURLConnection) connection;
                // Automatic following is off so the 301/302 branch below can re-issue the same
                // method and content to the new address.
                urlc.setInstanceFollowRedirects(false);
                urlc.setConnectTimeout(5000);
                urlc.setDoInput(true);
                urlc.setUseCaches(false);
                if(method == HTTP_METHOD.POST) {
                    urlc.setRequestMethod("POST");
                    urlc.setDoOutput(true);
                }
                urlc.setRequestProperty("Connection", "Keep-Alive");
                urlc.setRequestProperty("Content-Type","application/xml; charset=UTF-8");

                // Non-empty content is sent as the body with an explicit Content-Length; null or
                // empty content sends none.
                if(!TextUtils.isEmpty(content)) {
                    byte[] postData = content.getBytes("UTF-8");
                    urlc.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    urlc.getOutputStream().write(postData);
                }

                if(method == HTTP_METHOD.POST) {
                    urlc.getOutputStream().flush();
                    urlc.getOutputStream().close();
                }

                int responseCode = urlc.getResponseCode();
                // The error body is read to the end and becomes the message of the
                // RuntimeException given to onError. For example, a 404 whose body is "not found"
                // reaches onError as RuntimeException("not found"); with no error stream the
                // message is empty.
                if (responseCode >= 400 && responseCode <= 599) {
                    in = urlc.getErrorStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while (in != null && (len = in.read(buf)) != -1) baos.write(buf, 0, len);
                    String errStr = baos.toString("UTF-8");
                    baos.close();
                    if(callback != null) {
                        callback.onError(new RuntimeException(errStr));
                    }
                }else if(responseCode == 302 || responseCode == 301) {
                    // redirects are followed manually
                    String redir = urlc.getHeaderField("Location");
                    urlc.disconnect();
                    // Each hop recurses with the same arguments, so the call depth grows by one
                    // per redirect.
                    return requestConnection(redir, content, method, callback);
                }else {
                    return connection;
                }

            } catch(Exception e) {
                // The cast or disconnect fails when openConnection itself threw and connection is
                // still null, so that failure is only printed.
                try {
                    ((HttpURLConnection)connection).disconnect();
                }catch (Exception disconnectError) {
                    disconnectError.printStackTrace();
                }
                if(callback != null) {
                    callback.onError(e);
                }
                return null;
            }
            // error response: release the connection and report no result
            try {
                ((HttpURLConnection)connection).disconnect();
                in.close();
            } catch(Exception e) {
            }
        }
        return null;
    }


}
