/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

import standin.StandInAd;

public class InterstitialAd {

    private final String mAdPlaceId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    /**
     * The context is ignored in this stub, while the Baidu SDK needs it to load and show the
     * interstitial.
     */
    public InterstitialAd(Context context, String adPlaceId) {
        mAdPlaceId = adPlaceId;
    }

    public void setListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** Loads with the app id (AdView.setAppSid) and the ad place id; either empty fails. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(AdView.getAppSid(), mAdPlaceId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    if (mListener != null) {
                        mListener.onAdReady();
                    }
                } else if (mListener != null) {
                    mListener.onAdFailed("app sid or ad place id is empty");
                }
            }
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void showAd(Activity activity) {
        if (!mReady) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onAdFailed("no ad ready");
                    }
                }
            });
            return;
        }
        mReady = false;
        StandInAd.show(activity, "Baidu", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onAdPresent();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onAdClick(InterstitialAd.this);
                }
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onAdDismissed();
                }
            }
        });
    }
}
