/*
 * Base for the request callbacks: subclasses turn the connection into a result in parseResponse,
 * and fetch calls checkNetwork, isCached, parseResponse, then onResult or onError. The
 * package-private connection and stream are filled by parseResponse so that close can release
 * them.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.lorrilio.adcore.utils.AdUtils;

public abstract class NetCallback<T> {
    URLConnection connection;
    InputStream stream;
    private Activity activity;

    public NetCallback(Activity activity) {
        this.activity = activity;
    }

    public abstract T parseResponse(URLConnection connection) throws Exception;

    public abstract void onResult(T response);

    public abstract void onError(Exception e);

    public final void checkNetwork() throws Exception{
        if(!AdUtils.isNetworkAvailable(activity)) {
            throw new Exception("currently no available network");
        }
    }
    public boolean isCached() {
        return false;
    }

    /**
     * Releases whatever parseResponse stored, swallowing any failure; the fields are nulled so a
     * second call does nothing.
     */
    public final void close() {
        try {
            if(connection != null) {
                ((HttpURLConnection) connection).disconnect();
                connection = null;
            }
            if(stream != null) {
                stream.close();
                stream = null;
            }
        } catch(Exception e) {
        }
    }
}
