/* STAND-IN for the Dianjoy ad SDK (com.dianjoy.video): only the members this SDK calls; plain local behaviour. */
package com.dianjoy.video;

import android.app.Activity;
import android.content.Context;

import standin.StandInAd;

public class InterstitialAd {

    private final String mAppId;
    private final String mPosId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public InterstitialAd(Context context, String appId, String posId) {
        mAppId = appId;
        mPosId = posId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mAppId, mPosId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mReady = ok;
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mListener.onAdReady();
                } else {
                    mListener.onAdFailed("app id or position id is empty");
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
        StandInAd.show(activity, "Dianjoy", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onAdPresent();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onAdClick();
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
