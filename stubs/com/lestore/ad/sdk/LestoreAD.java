/* STAND-IN for the Lenovo ad SDK (com.lestore.ad.sdk): only the members this SDK calls; plain local behaviour. */
package com.lestore.ad.sdk;

import android.content.Context;

/** Start-up of the SDK: init only records the context it is given. */
public class LestoreAD {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    /** True once init has run; read by the video ad before it loads. */
    static boolean isInitialized() {
        return sContext != null;
    }
}
