/* STAND-IN for the Yumi ad SDK (com.yumi.android.sdk.ads.publish): only the members this SDK calls; plain local behaviour. */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;

import standin.StandInAd;

/**
 * One interstitial slot. In auto-load mode the next ad is requested by itself after each close.
 */
public class YumiInterstitial {

    private final Activity mActivity;
    private final String mSlotId;
    private final boolean mAutoLoad;
    private IYumiInterstititalListener mListener;
    private boolean mPrepared;

    public YumiInterstitial(Activity activity, String slotId, boolean autoLoad) {
        mActivity = activity;
        mSlotId = slotId;
        mAutoLoad = autoLoad;
    }

    public void setInterstitialEventListener(IYumiInterstititalListener listener) {
        mListener = listener;
    }

    public void requestYumiInterstitial() {
        // Readiness here depends only on the slot id being non-empty, and the answer comes on the
        // next main-looper turn; the real Yumi SDK requests an ad over the network, so it can also
        // fail for other reasons.
        final boolean ok = StandInAd.hasIds(mSlotId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mPrepared = ok;
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mListener.onInterstitialPrepared();
                } else {
                    mListener.onInterstitialPreparedFailed(LayerErrorCode.ERROR_INVALID);
                }
            }
        });
    }

    /** Shows the prepared ad; with none prepared nothing is shown. */
    public void showInterstitial(boolean delayed) {
        if (!mPrepared) {
            return;
        }
        mPrepared = false;
        StandInAd.show(mActivity, "Yumi", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onInterstitialExposure();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onInterstitialClicked();
                }
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onInterstitialClosed();
                }
                if (mAutoLoad) {
                    requestYumiInterstitial();
                }
            }
        });
    }
}
