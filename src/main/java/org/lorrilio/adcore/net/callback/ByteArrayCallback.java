/*
 * Reads the whole response body into a byte array for onResult, keeping the connection and stream
 * so close() can release them.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;

public abstract class ByteArrayCallback extends NetCallback<byte[]> {


    @Override
    public final byte[] parseResponse(URLConnection connection) throws Exception {
        this.connection = connection;
        stream = connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = stream.read(buf)) != -1) baos.write(buf, 0, len);
        byte[] data = baos.toByteArray();
        baos.close();
        return data;
    }

    public ByteArrayCallback(Activity activity) {
        super(activity);
    }

}
