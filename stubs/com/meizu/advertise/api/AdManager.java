/* STAND-IN for the Meizu ad SDK (com.meizu.advertise.api): only the members this SDK calls; plain local behaviour. */
package com.meizu.advertise.api;

import android.content.Context;

/** Start-up of the SDK: init only records the app id and context it is given. */
public class AdManager {

    private static AdManager sInstance;
    private static Context sContext;
    private static String sAppId;

    private AdManager() {
    }

    public static synchronized AdManager get() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    public static void init(Context context, String appId) {
        sContext = context;
        sAppId = appId;
    }
}
