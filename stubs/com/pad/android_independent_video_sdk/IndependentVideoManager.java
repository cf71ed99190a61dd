/*
 * STAND-IN for the Domob video SDK (com.pad.android_independent_video_sdk.IndependentVideoManager):
 * only the members its adapter (DomobVideo) calls; plain local behaviour.
 */
package com.pad.android_independent_video_sdk;

import android.app.Activity;

import standin.StandInAd;

public class IndependentVideoManager {

    private final Activity mActivity;
    private final String mPublisherId;
    private final String mPlacementId;
    private IndependentVideoListener mListener;
    private volatile boolean mReady;
    private volatile boolean mDestroyed;

    public IndependentVideoManager(Activity activity, String publisherId, String placementId) {
        mActivity = activity;
        mPublisherId = publisherId;
        mPlacementId = placementId;
    }

    public void setVideoListener(IndependentVideoListener listener) {
        mListener = listener;
    }

    /** Loads a video: onVideoLoaded, or onVideoLoadFailed when the publisher or placement id is empty. */
    public void loadVideo() {
        final boolean valid = mActivity != null && StandInAd.hasIds(mPublisherId, mPlacementId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (valid) {
                    mReady = true;
                }
                IndependentVideoListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (valid) {
                    listener.onVideoLoaded();
                } else {
                    listener.onVideoLoadFailed("empty publisher id or placement id");
                }
            }
        });
    }

    /** Plays the loaded video: onVideoStart, onVideoClick on a click, onVideoComplete, onVideoClose. */
    public void showVideo(final Activity activity) {
        final IndependentVideoListener listener = mListener;
        if (!mReady || mDestroyed || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoPlayFailed("no video loaded");
                    }
                }
            });
            return;
        }
        mReady = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Domob", true, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onVideoStart();
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (listener != null) {
                            listener.onVideoClick();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onVideoComplete();
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onVideoClose();
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }
}
