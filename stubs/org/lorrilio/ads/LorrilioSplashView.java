/* STAND-IN for the Lorrilio ad SDK (org.lorrilio.ads): only the members this SDK calls; plain local behaviour. */
package org.lorrilio.ads;

import android.app.Activity;
import android.view.ViewGroup;

import standin.StandInAd;

/**
 * Building a splash view loads the ad and shows it inside the container; the work starts on the main
 * looper, after the constructor has returned.
 */
public class LorrilioSplashView {

    public LorrilioSplashView(Activity activity, String slotId, final ViewGroup container,
                              final LorrilioAdListener listener) {
        final boolean ok = StandInAd.hasIds(slotId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    listener.onNoAd();
                    return;
                }
                listener.onAdPreDraw();
                StandInAd.show(container, "Lorrilio", false, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        listener.onAdPlay();
                        listener.onAdExposured();
                    }

                    @Override
                    public void onClicked() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onClosed() {
                        listener.onAdClosed();
                    }
                });
            }
        });
    }
}
