/*
 * STAND-IN for the Yezi ad SDK (com.afk.client.ads.ADSDK): only the members this SDK calls;
 * plain local behaviour.
 */
package com.afk.client.ads;

import android.app.Activity;

import standin.StandInAd;

/**
 * Keeps one shared ADSDK. When the app key and block id are non-empty, init posts a locally cached
 * video through onAdExist and onVideoCached. showAdVideo plays that video through StandInAd and,
 * after the close, caches the next one, unless the listener has since been replaced or cleared by
 * release.
 */
public class ADSDK {

    private static ADSDK sInstance;

    private Activity mActivity;
    private String mAppKey;
    private String mBlockId;
    private AdEventListener mListener;
    private boolean mResumed;
    private volatile boolean mCached;

    public static synchronized ADSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ADSDK();
        }
        return sInstance;
    }

    /** Records the arguments and caches a video by itself: onAdExist + onVideoCached, or onNetRequestError. */
    public void init(Activity activity, String appKey, String blockId, AdEventListener listener) {
        mActivity = activity;
        mAppKey = appKey;
        mBlockId = blockId;
        mListener = listener;
        if (StandInAd.hasIds(appKey, blockId)) {
            cache();
        } else {
            final AdEventListener target = listener;
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onNetRequestError("empty appKey or blockId");
                    }
                }
            });
        }
    }

    /**
     * Plays the cached video: onVideoStart, onDownloadStart on a click, onVideoCompletion, then
     * onLandingPageClose and onVideoClose; the next video is cached afterwards.
     */
    public void showAdVideo(final Activity activity) {
        final AdEventListener listener = mListener;
        if (!mCached || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoError("no video cached");
                    }
                }
            });
            return;
        }
        mCached = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Yezi", true, new StandInAd.Listener() {
                    private boolean mCompleted;

                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onVideoStart();
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (listener != null) {
                            listener.onDownloadStart();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        mCompleted = true;
                        if (listener != null) {
                            listener.onVideoCompletion(false);
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onLandingPageClose(mCompleted);
                            listener.onVideoClose(0);
                        }
                        if (listener == mListener) {
                            cache();
                        }
                    }
                });
            }
        });
    }

    public void onResume(Activity activity) {
        mResumed = true;
    }

    public void onPause(Activity activity) {
        mResumed = false;
    }

    public void release(Activity activity) {
        mCached = false;
        mListener = null;
        mActivity = null;
    }

    private void cache() {
        final AdEventListener listener = mListener;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != mListener) {
                    return;
                }
                mCached = true;
                if (listener != null) {
                    listener.onAdExist(true, 0);
                    listener.onVideoCached(true);
                }
            }
        });
    }
}
