/* STAND-IN for the Gionee (Jinli) ad SDK (com.gionee.ad.sspsdk): only the members this SDK calls; plain local behaviour. */
package com.gionee.ad.sspsdk;

import android.content.Context;

/** Start-up of the SDK: init only records what it is given. */
public class HjAdManager {

    private static Context sContext;
    private static String sAppId;
    private static boolean sLog;

    public static void init(Context context, String appId, boolean log) {
        sContext = context;
        sAppId = appId;
        sLog = log;
    }
}
