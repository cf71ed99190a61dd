/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads;

import android.content.Context;

public class AdView {

    private static String sAppSid;

    /** Keeps the app id that the interstitial and splash loads need. */
    public static void setAppSid(Context context, String appSid) {
        sAppSid = appSid;
    }

    static String getAppSid() {
        return sAppSid;
    }
}
