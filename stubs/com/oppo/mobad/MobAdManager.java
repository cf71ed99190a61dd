/* STAND-IN for the Oppo ad SDK (com.oppo.mobad): only the members this SDK calls; plain local behaviour. */
package com.oppo.mobad;

import android.content.Context;

/** Start-up of the SDK: init and enableDebugLog only record what they are given. */
public class MobAdManager {

    private static MobAdManager sInstance;
    private Context mContext;
    private String mAppId;
    private boolean mDebugLog;

    private MobAdManager() {
    }

    public static synchronized MobAdManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MobAdManager();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void init(String appId) {
        mAppId = appId;
    }

    public void enableDebugLog() {
        mDebugLog = true;
    }
}
