/*
 * Makes a request whose response is ignored: parseResponse returns a fresh placeholder object
 * without reading the body, and onResult and onError do nothing.
 */
package org.lorrilio.adcore.net.callback;

import android.app.Activity;

import java.net.URLConnection;

public final class EmptyCallback extends NetCallback<Object> {

    public EmptyCallback(Activity activity) {
        super(activity);
    }

    @Override
    public final Object parseResponse(URLConnection connection) throws Exception {
        return new Object();
    }

    @Override
    public final void onResult(Object response) {

    }

    @Override
    public final void onError(Exception e) {

    }
}
