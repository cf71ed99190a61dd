/* STAND-IN for the Smaato SDK (com.smaato.soma): only the members this SDK calls; plain local behaviour. */
package com.smaato.soma.interstitial;

import android.app.Activity;

import com.smaato.soma.AdSettings;

import standin.StandInAd;

/** An interstitial on one activity; callbacks come on the main looper. */
public class Interstitial {

    private final Activity mActivity;
    private final AdSettings mAdSettings = new AdSettings();
    private InterstitialAdListener mListener;
    private boolean mReady;

    public Interstitial(Activity activity) {
        mActivity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    /** onReadyToShow when the publisher and adspace ids are positive numbers, onFailedToLoadAd otherwise. */
    public void asyncLoadNewBanner() {
        final boolean ok = mAdSettings.getPublisherId() > 0 && mAdSettings.getAdspaceId() > 0;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    mListener.onReadyToShow();
                } else {
                    mListener.onFailedToLoadAd();
                }
            }
        });
    }

    /** Shows the ready ad once; without one nothing happens. */
    public void show() {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandInAd.show(mActivity, "Smaato", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onWillShow();
            }

            @Override
            public void onClicked() {
                mListener.onWillOpenLandingPage();
            }

            @Override
            public void onClosed() {
                mListener.onWillClose();
            }
        });
    }
}
