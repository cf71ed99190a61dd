/*
 * Adapts the Uniplay video SDK to VideoBasePlatform. preload checks for the SDK, stores the
 * activity and app key and reports a cache start. On the UI thread it initialises the VideoAd
 * singleton once with a listener and loads a video. The listener updates statusCode, posts
 * analytics events and forwards to the VideoEventListener, while isReward carries completion from
 * the complete callback to the close callback. show plays only when statusCode is READY;
 * getStatusCode and getPlatformName let the caller poll the adapter and identify it.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.uniplay.adsdk.VideoAd;
import com.uniplay.adsdk.VideoAdListener;

/**
 * 平台: Uniplay
 */

public class UniplayVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_Uniplay";
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0: 未调用任何原生接口 ; 1: 已调用Preload; 2: Cache已经成功; 3: 已经成功展示; 4: Cache失败
    /**
     * Replaced on every valid preload. The callbacks read this field, so they report the activity
     * of the most recent preload, not the one that created the listener.
     */
    private Activity mActivity;
    private VideoEventListener mVideoEventListener;
    /**
     * Obtained from VideoAd.getInstance().init the first time the UI-thread task runs. Later
     * preloads only call loadVideoAd on it.
     */
    private VideoAd mVideoAd;
    private Context mContext;
    /**
     * preload takes no block id, so only show sets this. Callbacks that fire before any show pass
     * the initial value.
     */
    private String mOurBlockId = ""; // 聚合广告的 blockId
    private String mAppkey;

    /**
     * Set by onVideoAdComplete, then read and cleared by onVideoAdClose. Each close therefore
     * reports the outcome of the video just played.
     */
    private boolean isReward = false; // 数据置是否奖励标志为默认值

    @Override
    public void preload(Activity pActivity, String pAppkey, String pBlockId, String pAppSecret,
                        VideoEventListener pVideoEventListener) {
        Log.v(TAG, "Uniplay preload: " + pAppkey);
        // If the class is missing, preload returns without changing statusCode or calling the
        // listener.
        try {
            Class.forName("com.uniplay.adsdk.VideoAd");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }

        // The listener is stored before this check. A null activity or an empty key then sets
        // FAILED and returns, before any report, SDK call or listener callback.
        if (pActivity == null) {
            Log.v(TAG, "activity error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mActivity = pActivity;
            mContext = mActivity.getApplicationContext();
        }

        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "pAppkey error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mAppkey = pAppkey;
        }

        // 触发上报
        AnalysisBuilder.getInstance().postEvent(
                mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                        "",
                        AggregationAdConfiguration.POST_CACHE_START,
                        AggregationAdConfiguration.UniplayVersion,
                        "Uniplay",
                        AggregationAdConfiguration.VideoAd
                )
        );

        // 调用Cache广告的获取
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first run builds the SDK object and its listener; later runs reuse
                // both.
                if (mVideoAd == null) {
                    mVideoAd = VideoAd.getInstance().init(mActivity, mAppkey, new VideoAdListener() {
                        @Override
                        public void onVideoAdReady() {
                            // This is the only place that sets READY, which is the state show
                            // waits for.
                            Log.v(TAG, "onVideoAdReady");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY; // 缓存成功
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            "",
                                            AggregationAdConfiguration.POST_VIDEO_READY,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.VideoAd
                                    )
                            );
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onVideoAdStart() {
                            // FINISHED at start keeps show from playing the same ad twice. A new
                            // preload and ready callback are needed first.
                            Log.v(TAG, "onVideoAdStart");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED; // 展示
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_START_VIDEO,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.VideoAd
                                    )
                            );
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                            }
                        }

                        // Progress updates are ignored.
                        @Override
                        public void onVideoAdProgress(int position, int duration) {

                        }

                        @Override
                        public void onVideoAdFailed(String message) {
                            // A failure notifies the listener but posts no analytics event.
                            Log.v(TAG, "onVideoAdFailed: " + message);
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 缓存失败
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onVideoAdComplete() {
                            // Completion posts END_VIDEO and arms the reward flag but does not
                            // call the listener. The listener only learns the outcome on close.
                            Log.v(TAG, "onVideoAdComplete");
                            // 置是否奖励标志
                            isReward = true;
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_END_VIDEO,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.VideoAd
                                    )
                            );
                        }

                        @Override
                        public void onVideoAdClose() {
                            Log.v(TAG, "onVideoAdClose");
                            // Example: complete then close posts END_VIDEO, then the reward
                            // report, then onVideoFinished with true. Closing without completion
                            // posts no reward report and passes false.
                            if (isReward) {
                                AnalysisBuilder.getInstance().postEvent(
                                        mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                                mOurBlockId,
                                                AggregationAdConfiguration.POST_TYPE_REWARD,
                                                AggregationAdConfiguration.UniplayVersion,
                                                "Uniplay",
                                                AggregationAdConfiguration.VideoAd
                                        )
                                );
                            }
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
                            }
                            // 置是否奖励标志初始值False
                            isReward = false;
                        }
                    });
                    // LOADING is set before loading, so a poll sees the request in flight until
                    // the ready or failed callback.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING; // 已调用Preload
                    mVideoAd.loadVideoAd();
                } else {
                    // A repeat preload, even after a play or a failure, resets to LOADING and
                    // loads again. There is no interval check on this path.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING; // 已调用Preload
                    mVideoAd.loadVideoAd();
                }
            }
        });

    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Uniplay show: " + pOurBlockId);
        // Sets mOurBlockId, which the play-related reports and callbacks then use; an empty value
        // keeps the stored one.
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoAd != null) {
                    // Nothing happens unless the ad exists and statusCode is READY. The SDK_SHOW
                    // report precedes playVideoAd.
                    if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                        // 触发上报
                        AnalysisBuilder.getInstance().postEvent(
                                mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                        mOurBlockId,
                                        AggregationAdConfiguration.POST_SDK_SHOW,
                                        AggregationAdConfiguration.UniplayVersion,
                                        "Uniplay",
                                        AggregationAdConfiguration.VideoAd
                                )
                        );
                        mVideoAd.playVideoAd();
                    }
                }
            }
        });
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Uniplay getStatusCode: " + statusCode);
        return statusCode;
    }

    @Override
    public String getPlatformName() {
        // A fixed name that matches the platform string used in every report.
        return "Uniplay";
    }
}
