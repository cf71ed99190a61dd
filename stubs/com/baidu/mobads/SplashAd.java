/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads;

import android.content.Context;
import android.view.ViewGroup;

import standin.StandInAd;

/**
 * Building a splash loads it and shows it inside the container; the work starts on the main looper,
 * after the constructor has returned.
 */
public class SplashAd {

    public SplashAd(Context context, final ViewGroup container, final SplashAdListener listener,
                    String adPlaceId, final boolean canClick) {
        final boolean ok = StandInAd.hasIds(AdView.getAppSid(), adPlaceId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    listener.onAdFailed("app sid or ad place id is empty");
                    return;
                }
                StandInAd.show(container, "Baidu", false, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        listener.onAdPresent();
                    }

                    @Override
                    public void onClicked() {
                        if (canClick) {
                            listener.onAdClick();
                        }
                    }

                    @Override
                    public void onClosed() {
                        listener.onAdDismissed();
                    }
                });
            }
        });
    }
}
