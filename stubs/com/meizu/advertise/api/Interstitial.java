/* STAND-IN for the Meizu ad SDK (com.meizu.advertise.api): only the members this SDK calls; plain local behaviour. */
package com.meizu.advertise.api;

import android.app.Activity;

import standin.StandInAd;

/**
 * An interstitial for one position id. Creating it starts the load: the result comes later on the
 * main looper (onLoadFinished for a non-empty position id, onError for an empty one).
 */
public class Interstitial {

    private final Activity mActivity;
    private final ClosableAdListener mListener;
    private boolean mLoaded;

    public Interstitial(Activity activity, String posId, ClosableAdListener listener) {
        mActivity = activity;
        mListener = listener;
        final boolean ok = StandInAd.hasIds(posId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mLoaded = true;
                    mListener.onLoadFinished();
                } else {
                    mListener.onError("empty position id");
                }
            }
        });
    }

    /** Shows the loaded ad once; without a loaded ad nothing happens. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        StandInAd.show(mActivity, "Meizu", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onExposure();
            }

            @Override
            public void onClicked() {
                mListener.onClick();
            }

            @Override
            public void onClosed() {
                mListener.onClose();
            }
        });
    }
}
