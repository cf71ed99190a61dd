/* STAND-IN for the Adview ad SDK (com.kuaiyou.adbid): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.adbid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kuaiyou.interfaces.OnAdViewListener;

import standin.StandInAd;

/**
 * An Adview interstitial for one app key. The request starts when the listener is set: it reports
 * onAdRecieved with a non-empty key, onAdRecieveFailed otherwise. showInstl puts the received ad
 * on the activity once. The project calls these by reflection, so each is public.
 */
public class AdInstlBIDView {

    private final String appKey;
    private OnAdViewListener listener;
    private boolean received;

    public AdInstlBIDView(Context context, String appKey, boolean bid) {
        this.appKey = appKey;
    }

    public void setOnAdInstlListener(OnAdViewListener onAdViewListener) {
        listener = onAdViewListener;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (StandInAd.hasIds(appKey)) {
                    received = true;
                    listener.onAdRecieved(null);
                } else {
                    received = false;
                    listener.onAdRecieveFailed(null, "empty app key");
                }
            }
        });
    }

    public void showInstl(Activity activity) {
        if (!received) {
            return;
        }
        received = false;
        final View[] ad = new View[1];
        ad[0] = StandInAd.show(activity, "Adview", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.onAdDisplayed(ad[0]);
            }

            @Override
            public void onClicked() {
                listener.onAdClicked(ad[0]);
            }

            @Override
            public void onClosed() {
                listener.onAdClosedAd(ad[0]);
            }
        });
    }

    /** Takes a shown ad view off the screen (a no-op once it is gone). */
    public void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
