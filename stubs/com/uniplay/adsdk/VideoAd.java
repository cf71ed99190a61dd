/* STAND-IN for the Uniplay ad SDK (com.uniplay.adsdk): only the members this SDK calls; plain local behaviour. */
package com.uniplay.adsdk;

import android.app.Activity;

import standin.StandInAd;

/**
 * The process-wide rewarded video, set up by init with an activity, app id and listener;
 * callbacks come on the main looper. Playing reports start, then completion (the reward) and
 * close when the viewer closes it.
 */
public class VideoAd {

    private static VideoAd sInstance;

    private Activity mActivity;
    private String mAppId;
    private VideoAdListener mListener;
    private boolean mReady;

    private VideoAd() {
    }

    public static synchronized VideoAd getInstance() {
        if (sInstance == null) {
            sInstance = new VideoAd();
        }
        return sInstance;
    }

    public VideoAd init(Activity activity, String appId, VideoAdListener listener) {
        mActivity = activity;
        mAppId = appId;
        mListener = listener;
        return this;
    }

    /** onVideoAdReady for a non-empty app id, onVideoAdFailed for an empty one. */
    public void loadVideoAd() {
        final boolean ok = StandInAd.hasIds(mAppId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mReady = true;
                    mListener.onVideoAdReady();
                } else {
                    mListener.onVideoAdFailed("empty app id");
                }
            }
        });
    }

    /** Plays the ready video once; without one nothing happens. */
    public void playVideoAd() {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandInAd.show(mActivity, "Uniplay", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onVideoAdStart();
            }

            @Override
            public void onCompleted() {
                mListener.onVideoAdComplete();
            }

            @Override
            public void onClosed() {
                mListener.onVideoAdClose();
            }
        });
    }
}
