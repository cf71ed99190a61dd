/*
 * STAND-IN for the YouDao ad SDK (com.youdao.sdk.video.YouDaoVideo): only the members this SDK
 * calls; plain local behaviour.
 */
package com.youdao.sdk.video;

import android.app.Activity;

import com.youdao.sdk.nativeads.NativeErrorCode;

import java.util.Map;

import standin.StandInAd;

public class YouDaoVideo {

    public interface YouDaoVideoListener {
        void onSuccess(VideoAd videoAd);

        void onFail(NativeErrorCode errorCode);
    }

    public interface YouDaoVideoEventListener {
        void onReady(VideoAd videoAd);

        void onError(VideoAd videoAd, NativeErrorCode errorCode);

        void onPlayStart(VideoAd videoAd);

        void onPlayStop(VideoAd videoAd);

        void onPlayEnd(VideoAd videoAd, String userId);

        void onImpression(VideoAd videoAd);

        void onClick(VideoAd videoAd);

        void onClosed(VideoAd videoAd);
    }

    private final String mAppKey;
    private final String mPosId;
    private final Activity mActivity;
    private YouDaoVideoListener mListener;
    private YouDaoVideoEventListener mEventListener;
    private Map<String, String> mParams;
    private volatile VideoAd mReadyAd;
    private volatile boolean mDestroyed;

    public YouDaoVideo(String appKey, String posId, Activity activity, YouDaoVideoListener listener) {
        mAppKey = appKey;
        mPosId = posId;
        mActivity = activity;
        mListener = listener;
    }

    public void setmYouDaoVideoEventListener(YouDaoVideoEventListener eventListener) {
        mEventListener = eventListener;
    }

    /** Loads a video: onSuccess then onReady, or onFail when the app key or position id is empty. */
    public void loadAd(Map<String, String> params) {
        mParams = params;
        final boolean valid = mActivity != null && StandInAd.hasIds(mAppKey, mPosId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (!valid) {
                    if (mListener != null) {
                        mListener.onFail(NativeErrorCode.INVALID_ARGUMENT);
                    }
                    return;
                }
                VideoAd videoAd = new VideoAd();
                if (mListener != null) {
                    mListener.onSuccess(videoAd);
                }
                mReadyAd = videoAd;
                if (mEventListener != null) {
                    mEventListener.onReady(videoAd);
                }
            }
        });
    }

    public boolean isReady() {
        return mReadyAd != null && !mDestroyed;
    }

    /** Plays the loaded video: onImpression, onPlayStart, onClick on a click, onPlayEnd, onClosed. */
    public void play() {
        final VideoAd videoAd = mReadyAd;
        if (videoAd == null || mDestroyed) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventListener != null && !mDestroyed) {
                        mEventListener.onError(videoAd, NativeErrorCode.NO_AD_READY);
                    }
                }
            });
            return;
        }
        mReadyAd = null;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(mActivity, "YouDao", true, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        if (mEventListener != null) {
                            mEventListener.onImpression(videoAd);
                            mEventListener.onPlayStart(videoAd);
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (mEventListener != null) {
                            mEventListener.onClick(videoAd);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (mEventListener != null) {
                            mEventListener.onPlayEnd(videoAd, "");
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (mEventListener != null) {
                            mEventListener.onClosed(videoAd);
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mReadyAd = null;
        mListener = null;
        mEventListener = null;
    }
}
