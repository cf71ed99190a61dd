/*
 * STAND-IN for the house-ad video SDK (com.talvetro.ad.video.housead.HouseAdVideoSDK): only the
 * members this SDK calls; plain local behaviour.
 */
package com.talvetro.ad.video.housead;

import android.app.Activity;

import com.talvetro.ad.video.housead.listener.HouseAdListener;

import standin.StandInAd;

public class HouseAdVideoSDK {

    /** Same codes as the interstitial house-ad SDK: no activity, empty block id, empty app key. */
    public static final int ERROR_ACTIVITY = 103;
    public static final int ERROR_BLOCK_ID = 108;
    public static final int ERROR_APPKEY = 109;

    private static HouseAdVideoSDK sInstance;

    private Activity mActivity;
    private String mAppkey;
    private String mBlockId;
    private HouseAdListener mListener;
    private boolean mDebugLog;
    private volatile boolean mCacheReady;

    public static synchronized HouseAdVideoSDK getInstance() {
        if (sInstance == null) {
            sInstance = new HouseAdVideoSDK();
        }
        return sInstance;
    }

    /** Records the arguments and loads a video by itself: onAdLoaded once cached, else onAdFailed. */
    public void init(Activity activity, String appkey, String blockId, HouseAdListener listener) {
        mActivity = activity;
        mAppkey = appkey;
        mBlockId = blockId;
        mListener = listener;
        if (activity == null) {
            fail(ERROR_ACTIVITY);
        } else if (!StandInAd.hasIds(blockId)) {
            fail(ERROR_BLOCK_ID);
        } else if (!StandInAd.hasIds(appkey)) {
            fail(ERROR_APPKEY);
        } else {
            load();
        }
    }

    public void setDebugLog(boolean debug) {
        mDebugLog = debug;
    }

    public boolean getCacheReady(Activity activity) {
        return mCacheReady;
    }

    /** Plays the cached video full screen; after the close the next video is loaded by itself. */
    public void show(final Activity activity) {
        final HouseAdListener listener = mListener;
        final String blockId = mBlockId;
        if (!mCacheReady || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayFailed(activity, blockId);
                    }
                }
            });
            return;
        }
        mCacheReady = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Valretix", true, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onAdShow(activity, blockId);
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (listener != null) {
                            listener.onAdClick(activity, blockId);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onAdReward(activity, blockId);
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onAdClose(activity, blockId);
                        }
                        if (mListener == listener) {
                            load();
                        }
                    }
                });
            }
        });
    }

    public void onDestory() {
        mCacheReady = false;
        mListener = null;
        mActivity = null;
    }

    private void load() {
        final HouseAdListener listener = mListener;
        final Activity activity = mActivity;
        final String blockId = mBlockId;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != mListener) {
                    return;
                }
                mCacheReady = true;
                if (listener != null) {
                    listener.onAdLoaded(activity, blockId);
                }
            }
        });
    }

    private void fail(final int errorCode) {
        final HouseAdListener listener = mListener;
        final Activity activity = mActivity;
        final String blockId = mBlockId;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(activity, blockId, errorCode);
                }
            }
        });
    }
}
