/* STAND-IN for the Alldk aggregation SDK (com.alldk.juhe_sdk): only the members this SDK calls; plain local behaviour. */
package com.alldk.juhe_sdk.manager;

import android.app.Activity;
import android.content.Context;

import com.alldk.juhe_sdk.SDKConfiguration;
import com.alldk.juhe_sdk.interfaces.AdViewInterListener;

import java.util.HashMap;
import java.util.Map;

import standin.StandInAd;

/** Interstitials per slot key; callbacks come on the main looper. */
public class AdViewInterManager {

    private static AdViewInterManager sInstance;

    private final Map<String, SDKConfiguration> mConfigurations = new HashMap<String, SDKConfiguration>();
    private final Map<String, AdViewInterListener> mListeners = new HashMap<String, AdViewInterListener>();
    private final Map<String, Boolean> mReceived = new HashMap<String, Boolean>();

    private AdViewInterManager() {
    }

    public static synchronized AdViewInterManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdViewInterManager();
        }
        return sInstance;
    }

    /** Only records the configuration for the slot key. */
    public void init(SDKConfiguration configuration, String key) {
        mConfigurations.put(key, configuration);
    }

    /** onAdRecieved for a non-empty slot key, onAdFailed for an empty one. */
    public void requestAd(Context context, final String key, final AdViewInterListener listener) {
        final boolean ok = StandInAd.hasIds(key);
        mListeners.put(key, listener);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReceived.put(key, Boolean.TRUE);
                    listener.onAdRecieved(key);
                } else {
                    listener.onAdFailed(key);
                }
            }
        });
    }

    /** Shows the slot's received ad once; without one nothing happens. */
    public void showAd(Activity activity, final String key) {
        final AdViewInterListener listener = mListeners.get(key);
        if (mReceived.remove(key) == null || listener == null) {
            return;
        }
        StandInAd.show(activity, "Alldk", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.onAdDisplay(key);
            }

            @Override
            public void onClicked() {
                listener.onAdClick(key);
            }

            @Override
            public void onClosed() {
                listener.onAdDismiss(key);
            }
        });
    }
}
