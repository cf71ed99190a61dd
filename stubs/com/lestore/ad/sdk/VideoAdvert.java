/* STAND-IN for the Lenovo ad SDK (com.lestore.ad.sdk): only the members this SDK calls; plain local behaviour. */
package com.lestore.ad.sdk;

import android.app.Activity;

import com.lestore.ad.sdk.listener.VideoAdvertListener;

import standin.StandInAd;

/**
 * A rewarded video for one position id; callbacks come on the main looper. A load succeeds for a
 * non-empty position id once LestoreAD.init has run, and fails otherwise. Playing reports
 * onVideoShowSuccess when the video is on screen and onVideoDismiss when it is closed.
 */
public class VideoAdvert {

    private final Activity mActivity;
    private final String mPosId;
    private VideoAdvertListener mListener;
    private boolean mLoaded;

    public VideoAdvert(Activity activity, String posId, VideoAdvertListener listener) {
        mActivity = activity;
        mPosId = posId;
        mListener = listener;
    }

    public void loadVideoAd() {
        final boolean ok = LestoreAD.isInitialized() && StandInAd.hasIds(mPosId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mLoaded = true;
                    mListener.onVideoRequestSuccess();
                } else {
                    mListener.onVideoRequestFailed("LestoreAD not initialized or empty position id");
                }
            }
        });
    }

    /** Plays the loaded video once; without one nothing happens. */
    public void showVideoAd() {
        if (!mLoaded || mListener == null) {
            return;
        }
        mLoaded = false;
        final VideoAdvertListener listener = mListener;
        StandInAd.show(mActivity, "Lenovo", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.onVideoShowSuccess();
            }

            @Override
            public void onClosed() {
                listener.onVideoDismiss();
            }
        });
    }

    /** Drops the loaded video and the listener. */
    public void destroy() {
        mLoaded = false;
        mListener = null;
    }
}
