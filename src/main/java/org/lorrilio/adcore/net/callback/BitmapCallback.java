/*
 * Decodes the response body into a Bitmap with BitmapFactory, which yields null when the data
 * can't be decoded; the connection and stream are kept so close() can release them after onResult.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;
import android.graphics.BitmapFactory;

import java.net.URLConnection;

public abstract class BitmapCallback extends NetCallback {
    @Override
    public final Object parseResponse(URLConnection connection) throws Exception {
        this.connection = connection;
        stream = connection.getInputStream();
        return BitmapFactory.decodeStream(stream);
    }

    public BitmapCallback(Activity activity) {
        super(activity);
    }

}
