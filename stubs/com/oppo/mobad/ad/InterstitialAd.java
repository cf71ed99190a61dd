/* STAND-IN for the Oppo ad SDK (com.oppo.mobad): only the members this SDK calls; plain local behaviour. */
package com.oppo.mobad.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.oppo.mobad.listener.IInterstitialAdListener;

import standin.StandInAd;

/** An interstitial for one position id; callbacks come on the main looper. */
public class InterstitialAd {

    private final String mPosId;
    private final IInterstitialAdListener mListener;
    private boolean mReady;

    public InterstitialAd(Activity activity, String posId, IInterstitialAdListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    /** onAdReady for a non-empty position id, onAdFailed for an empty one. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mPosId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    mListener.onAdReady();
                } else {
                    mListener.onAdFailed("empty position id");
                }
            }
        });
    }

    /** Shows the ready ad once inside the container the app hands over; without one nothing happens. */
    public void showAd(ViewGroup container) {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandInAd.show(container, "Oppo", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onAdShow();
            }

            @Override
            public void onClicked() {
                mListener.onAdClick();
            }

            @Override
            public void onClosed() {
                mListener.onAdDismissed();
            }
        });
    }
}
