/* STAND-IN for the GDT ad SDK (com.qq.e.ads.splash): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import standin.StandInAd;

/**
 * A GDT splash: creating it fetches and shows the ad in the given container (posted to the main
 * looper). With both ids non-empty the ad reports onADPresent, onADClicked on a click and
 * onADDismissed on Close; with an empty id it reports onNoAD.
 */
public class SplashAD {

    /** Error code reported when the app id or the position id is empty. */
    private static final int ERROR_MISSING_ID = 1;

    public SplashAD(Activity activity, final ViewGroup container, final String appId, final String posId,
                    final SplashADListener listener, int fetchDelay) {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(appId, posId)) {
                    listener.onNoAD(ERROR_MISSING_ID);
                    return;
                }
                StandInAd.show(container, "GDT", false, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        listener.onADPresent();
                    }

                    @Override
                    public void onClicked() {
                        listener.onADClicked();
                    }

                    @Override
                    public void onClosed() {
                        listener.onADDismissed();
                    }
                });
            }
        });
    }
}
