/*
 * Parses the UTF-8 response body as a JSONObject and maps every error to the ad listener; a body
 * that is not a JSON object throws, which fetch reports through onError on the main thread.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.net.URLConnection;

import org.json.JSONObject;
import org.lorrilio.ads.LorrilioAdListener;

public abstract class JsonCallback extends NetCallback {
    private LorrilioAdListener listener;
    @Override
    public final Object parseResponse(URLConnection connection) throws Exception {
        this.connection = connection;
        stream = connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = stream.read(buf)) != -1) baos.write(buf, 0, len);
        String dataStr = baos.toString("UTF-8");
        baos.close();
        return new JSONObject(dataStr);
    }

    public JsonCallback(LorrilioAdListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }


    @Override
    public final void onError(Exception e) {
        e.printStackTrace();
        if(listener != null) {
            // Compares class names exactly, ignoring case, so only a SocketTimeoutException itself
            // counts as a timeout; its subclasses and the RuntimeException built from an HTTP
            // error status go to onLoadAdFailed.
            if (e.getClass().getName().equalsIgnoreCase(SocketTimeoutException.class.getName())) {
                listener.onAdTimeout();
            } else {
                listener.onLoadAdFailed();
            }
        }
    }
}
