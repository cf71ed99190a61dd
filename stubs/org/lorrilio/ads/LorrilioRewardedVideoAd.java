/* STAND-IN for the Lorrilio ad SDK (org.lorrilio.ads): only the members this SDK calls; plain local behaviour. */
package org.lorrilio.ads;

import android.app.Activity;

import standin.StandInAd;

public class LorrilioRewardedVideoAd {

    private final Activity mActivity;
    private final String mSlotId;
    private LorrilioRewardedVideoAdListener mListener;
    private boolean mInitialized;
    private boolean mLoaded;

    public LorrilioRewardedVideoAd(Activity activity, String slotId) {
        mActivity = activity;
        mSlotId = slotId;
    }

    public void setAdListener(LorrilioRewardedVideoAdListener listener) {
        mListener = listener;
    }

    /** The first load initialises the video player; a load then reports loaded, or fails for an empty slot id. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mSlotId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!mInitialized) {
                    mInitialized = true;
                    if (mListener != null) {
                        mListener.onInitializationSucceeded();
                    }
                }
                mLoaded = ok;
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mListener.onAdLoaded();
                } else {
                    mListener.onAdFailedToLoad();
                }
            }
        });
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isVideoLoaded() {
        return mLoaded;
    }

    public void showVideo() {
        if (!mLoaded) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onVideoError();
                    }
                }
            });
            return;
        }
        mLoaded = false;
        StandInAd.show(mActivity, "Lorrilio", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onAdOpened();
                    mListener.onVideoStarted();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onAdClicked();
                }
            }

            @Override
            public void onCompleted() {
                if (mListener != null) {
                    mListener.onRewarded();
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
