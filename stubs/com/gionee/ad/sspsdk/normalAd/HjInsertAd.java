/* STAND-IN for the Gionee (Jinli) ad SDK (com.gionee.ad.sspsdk): only the members this SDK calls; plain local behaviour. */
package com.gionee.ad.sspsdk.normalAd;

import android.app.Activity;

import com.gionee.ad.sspsdk.listener.HjInsertAdListener;

import standin.StandInAd;

/** An interstitial for one position id; callbacks come on the main looper. */
public class HjInsertAd {

    private final Activity mActivity;
    private final String mPosId;
    private HjInsertAdListener mListener;
    private boolean mReady;

    public HjInsertAd(Activity activity, String posId) {
        mActivity = activity;
        mPosId = posId;
    }

    public void setHjAdListener(HjInsertAdListener listener) {
        mListener = listener;
    }

    /** onAdReady for a non-empty position id, onAdError for an empty one. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mPosId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    mListener.onAdReady();
                } else {
                    mListener.onAdError("empty position id", -1);
                }
            }
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    /** Shows the ready ad once; without one nothing happens. */
    public void showAd() {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandInAd.show(mActivity, "Gionee", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onDisplayAd();
            }

            @Override
            public void onClicked() {
                mListener.onClickAd(0);
            }

            @Override
            public void onClosed() {
                mListener.onCloseAd(0);
            }
        });
    }
}
