/* STAND-IN for the Lorrilio ad SDK (org.lorrilio.ads): only the members this SDK calls; plain local behaviour. */
package org.lorrilio.ads;

import android.app.Activity;

import standin.StandInAd;

public class LorrilioInterstitialView {

    private final Activity mActivity;
    private final String mSlotId;
    private LorrilioAdListener mListener;
    private boolean mLoaded;

    public LorrilioInterstitialView(Activity activity, String slotId) {
        mActivity = activity;
        mSlotId = slotId;
    }

    public void setAdListener(LorrilioAdListener listener) {
        mListener = listener;
    }

    /** Loads one ad for the slot: onAdPreDraw then onAdPlay, or onNoAd for an empty slot id. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mSlotId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = ok;
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mListener.onAdPreDraw();
                    mListener.onAdPlay();
                } else {
                    mListener.onNoAd();
                }
            }
        });
    }

    public void showInterstitial() {
        if (!mLoaded) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onNoAd();
                    }
                }
            });
            return;
        }
        mLoaded = false;
        StandInAd.show(mActivity, "Lorrilio", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onAdExposured();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onAdClicked();
                }
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            }
        });
    }
}
