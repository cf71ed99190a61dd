/* STAND-IN for the Yulong (CoolPad) ad SDK (com.yulong.sdk.ad.ssp_sdk): only the members this SDK calls; plain local behaviour. */
package com.yulong.sdk.ad.ssp_sdk;

import android.content.Context;

/** Start-up of the SDK: init records what it is given, onDestroy drops it. */
public class HjAdManager {

    private static Context sContext;
    private static String sAppId;

    public static void init(Context context, String appId) {
        sContext = context;
        sAppId = appId;
    }

    public static void onDestroy() {
        sContext = null;
        sAppId = null;
    }
}
