/* STAND-IN for the AppLovin SDK (com.applovin): only the members this SDK calls; plain local behaviour. */
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import standin.StandInAd;

/**
 * The SDK of one app. As the real SDK does, it takes its SDK key from the app manifest's
 * meta-data "applovin.sdk.key": a load with a key reports adReceived, without one
 * failedToReceiveAd (both on the main looper).
 */
public class AppLovinSdk {

    private static final int ERROR_NO_SDK_KEY = -1;

    private static AppLovinSdk sInstance;

    private final Context mContext;
    private final AppLovinAdService mAdService = new AppLovinAdService() {
        @Override
        public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
            final boolean ok = StandInAd.hasIds(sdkKey());
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        listener.adReceived(new AppLovinAd() {
                        });
                    } else {
                        listener.failedToReceiveAd(ERROR_NO_SDK_KEY);
                    }
                }
            });
        }
    };

    private AppLovinSdk(Context context) {
        mContext = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk(context.getApplicationContext());
        }
        return sInstance;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }

    private String sdkKey() {
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
