/* STAND-IN for the Lenovo ad SDK (com.lestore.ad.sdk): only the members this SDK calls; plain local behaviour. */
package com.lestore.ad.sdk;

import android.app.Activity;

import com.lestore.ad.sdk.listener.InterstitialListener;

import standin.StandInAd;

/**
 * An interstitial that requests and shows itself: once created it puts the ad on the activity
 * (from the main looper) for a non-empty position id, or reports onInterstitialRequestFailed for
 * an empty one.
 */
public class Interstitial {

    public Interstitial(final Activity activity, final String posId, final InterstitialListener listener) {
        final boolean ok = StandInAd.hasIds(posId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    listener.onInterstitialRequestFailed("empty position id");
                    return;
                }
                StandInAd.show(activity, "Lenovo", false, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        listener.onInterstitialShowSuccess(posId);
                    }

                    @Override
                    public void onClosed() {
                        listener.onInterstitialDismiss();
                    }
                });
            }
        });
    }
}
