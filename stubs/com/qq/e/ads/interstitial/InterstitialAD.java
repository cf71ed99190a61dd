/* STAND-IN for the GDT ad SDK (com.qq.e.ads.interstitial): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.interstitial;

import android.app.Activity;

import standin.StandInAd;

/**
 * A GDT interstitial for one app id and position id. loadAD() reports onADReceive when both ids
 * are non-empty, onNoAD otherwise; show(Activity) puts the loaded ad on the activity once.
 * The project calls these by reflection, so each is public and declared here.
 */
public class InterstitialAD {

    /** Error code reported when the app id or the position id is empty. */
    private static final int ERROR_MISSING_ID = 1;

    private final String appId;
    private final String posId;
    private InterstitialADListener listener;
    private boolean loaded;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (StandInAd.hasIds(appId, posId)) {
                    loaded = true;
                    if (listener != null) {
                        listener.onADReceive();
                    }
                } else {
                    loaded = false;
                    if (listener != null) {
                        listener.onNoAD(ERROR_MISSING_ID);
                    }
                }
            }
        });
    }

    public void show(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAd.show(activity, "GDT", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onADOpened();
                    listener.onADExposure();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onADClicked();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onADClosed();
                }
            }
        });
    }
}
