/* STAND-IN for the Uniplay ad SDK (com.uniplay.adsdk): only the members this SDK calls; plain local behaviour. */
package com.uniplay.adsdk;

import android.app.Activity;
import android.content.Context;

import standin.StandInAd;

/** An interstitial for one app id; callbacks come on the main looper. */
public class InterstitialAd {

    private final String mAppId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public InterstitialAd(Context context, String appId) {
        mAppId = appId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** onInterstitialAdReady for a non-empty app id, onInterstitialAdFailed for an empty one. */
    public void loadInterstitialAd() {
        final boolean ok = StandInAd.hasIds(mAppId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    mListener.onInterstitialAdReady();
                } else {
                    mListener.onInterstitialAdFailed("empty app id");
                }
            }
        });
    }

    public boolean isInterstitialAdReady() {
        return mReady;
    }

    /** Shows the ready ad once; without one nothing happens. */
    public void showInterstitialAd(Activity activity) {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandInAd.show(activity, "Uniplay", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onInterstitialAdShow();
            }

            @Override
            public void onClicked() {
                mListener.onInterstitialAdClick();
            }

            @Override
            public void onClosed() {
                mListener.onInterstitialAdClose();
            }
        });
    }
}
