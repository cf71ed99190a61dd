/* STAND-IN for the Dianjoy ad SDK (com.dianjoy.video): only the members this SDK calls; plain local behaviour. */
package com.dianjoy.video;

import android.app.Activity;
import android.content.Context;

import standin.StandInAd;

/** One rewarded-video position: each load fetches one video. */
public class DianViewVideo {

    private final String mAppId;
    private final String mPosId;
    private DianViewVideoListener mListener;
    private boolean mReady;

    /**
     * The context is ignored in this stub, while the Dianjoy SDK needs it to load and play the
     * video.
     */
    public DianViewVideo(Context context, String appId, String posId) {
        mAppId = appId;
        mPosId = posId;
    }

    public void setVideoListener(DianViewVideoListener listener) {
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
                    mListener.onVideoReady();
                } else {
                    mListener.onVideoFailed("app id or position id is empty");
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
                        mListener.onVideoPlayFailed("no video ready");
                    }
                }
            });
            return;
        }
        mReady = false;
        StandInAd.show(activity, "Dianjoy", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onVideoStart();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onVideoClick();
                }
            }

            @Override
            public void onCompleted() {
                if (mListener != null) {
                    mListener.onVideoComplete();
                }
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onVideoClose();
                }
            }
        });
    }
}
