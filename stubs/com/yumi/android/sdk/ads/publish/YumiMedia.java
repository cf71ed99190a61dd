/* STAND-IN for the Yumi ad SDK (com.yumi.android.sdk.ads.publish): only the members this SDK calls; plain local behaviour. */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

import standin.StandInAd;

/** One rewarded-video (media) slot: each request loads one video. */
public class YumiMedia {

    private final Activity mActivity;
    private final String mSlotId;
    private IYumiMediaListener mListener;
    private boolean mPrepared;

    public YumiMedia(Activity activity, String slotId) {
        mActivity = activity;
        mSlotId = slotId;
    }

    public void setMediaEventListener(IYumiMediaListener listener) {
        mListener = listener;
    }

    public void requestYumiMedia() {
        // Readiness here depends only on the slot id being non-empty, with no download; the real
        // Yumi SDK fetches the video over the network, so preparing can also fail for other
        // reasons.
        final boolean ok = StandInAd.hasIds(mSlotId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mPrepared = ok;
                if (mListener == null) {
                    return;
                }
                if (ok) {
                    mListener.onMediaPrepared();
                } else {
                    mListener.onMediaPreparedFailed(LayerErrorCode.ERROR_INVALID);
                }
            }
        });
    }

    public boolean isMediaPrepared() {
        return mPrepared;
    }

    /** Plays the prepared video; with none prepared nothing is played. */
    public void showMedia() {
        if (!mPrepared) {
            return;
        }
        mPrepared = false;
        StandInAd.show(mActivity, "Yumi", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (mListener != null) {
                    mListener.onMediaExposure();
                }
            }

            @Override
            public void onClicked() {
                if (mListener != null) {
                    mListener.onMediaClicked();
                }
            }

            @Override
            public void onCompleted() {
                // In this stub a video's completion is reported right before every close, so the
                // reward is granted even when the video is closed at once; the real SDK rewards
                // only a video watched to its end.
                if (mListener != null) {
                    mListener.onMediaIncentived();
                }
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onMediaClosed();
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops the listener: no event reaches the app after this. */
    public void onDestory() {
        mListener = null;
    }
}
