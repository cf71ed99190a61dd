/*
 * Adapts the Uniplay interstitial SDK to BasePlatform. preload checks that the SDK is present and
 * that an activity and app key are given, then reports the request. On the UI thread it creates
 * one InterstitialAd with a listener and loads it, throttling repeat loads to one per seven
 * seconds via timeStamp. SDK callbacks update statusCode, post analytics events and forward to the
 * aggregation listener. show displays the ad only when the SDK reports ready and statusCode is
 * READY, and getStatusCode exposes that state for polling.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.uniplay.adsdk.InterstitialAd;
import com.uniplay.adsdk.InterstitialAdListener;

/**
 * Uniplay 平台 插屏 广告适配
 */

public class UniplayInterstitial extends BasePlatform {
    private static final String TAG = "InterstitialAd_Uniplay";
    /**
     * Shared across all block ids. preload and the SDK callbacks set it; show and getStatusCode
     * read it.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0: 未调用任何原生接口 ; 1: 已调用Preload; 2: Cache已经成功; 3: 已经成功展示; 4: Cache失败
    /**
     * Built once, by the first preload that passes validation, using the app key from that call.
     * Later preloads only reload it.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Replaced only by a non-null listener argument, so passing null keeps the previous listener.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    private Context mContext;
    private String mOurBlockId = ""; // 聚合广告的 blockId
    /**
     * Overwritten by each valid preload, but read only when the ad object is first created. Later
     * values therefore never reach the SDK.
     */
    private String mAppkey;
    /**
     * Wall-clock milliseconds of the last load request that went through. It starts at 0 and is
     * set just before each loadInterstitialAd call.
     */
    private long timeStamp; // 上次请求的时刻

    @Override
    public void preload(Activity activity, String appKey, String blockId, String appSecret, String ourBlockId,
                        InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        // If the Uniplay class cannot be loaded, preload returns without changing statusCode or
        // firing callbacks.
        try {
            Class<?> uniplay = Class.forName("com.uniplay.adsdk.InterstitialAd");
            if (uniplay == null) {
                return;
            }
            Log.v(TAG, "Uniplay preload: " + appKey + " " + ourBlockId);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }

        // The listener is already stored here. A null activity or an empty app key then sets
        // FAILED and returns, with no report and no listener callback. blockId and appSecret are
        // not read in this method.
        if (activity == null) {
            Log.v(TAG, "activity error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mContext = activity.getApplicationContext();
        }

        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "appKey error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mAppkey = appKey;
        }

        // An empty ourBlockId keeps the previously stored one.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // 触发上报
        AnalysisBuilder.getInstance().postEvent(
                mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                        "",
                        AggregationAdConfiguration.POST_REQUEST_AD,
                        AggregationAdConfiguration.UniplayVersion,
                        "Uniplay",
                        AggregationAdConfiguration.InterstitialAd
                )
        );

        // 调用Cache广告的获取
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First run only: the listener captures this run's activity. Every later callback
                // reports that activity, even if a later preload passes another.
                if (mInterstitialAd == null) {
                    mInterstitialAd = new InterstitialAd(activity, mAppkey);
                    mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialAdReady() {
                            // This is the only place that sets READY, and show requires READY.
                            Log.v(TAG, "onInterstitialAdReady");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY; // 缓存成功
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            "",
                                            AggregationAdConfiguration.POST_CACHE_READY,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialAdShow() {
                            // FINISHED after display makes show ignore further calls until a new
                            // preload reaches READY.
                            Log.v(TAG, "onInterstitialAdShow");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED; // 展示
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADSHOW,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialAdClick() {
                            Log.v(TAG, "onInterstitialAdClick");
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADCLICK,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialAdFailed(String s) {
                            // A failure sets FAILED and notifies the listener but posts no
                            // analytics event.
                            Log.v(TAG, "onInterstitialAdFailed: " + s);
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 缓存失败
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialAdClose() {
                            Log.v(TAG, "onInterstitialAdClose");
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADCLOSE,
                                            AggregationAdConfiguration.UniplayVersion,
                                            "Uniplay",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }
                    });
                    // LOADING and timeStamp are set right before the load, so the seven-second
                    // window is measured from this request.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING; // 已调用Preload
                    timeStamp = System.currentTimeMillis();
                    mInterstitialAd.loadInterstitialAd();
                } else {
                    // 距离上次请求 7s 才允许请求
                    if (System.currentTimeMillis() - timeStamp > 7000L) {
                        // Example: a load at t=10000 ms stamps 10000. A preload at 15000 gives
                        // 5000, which is not above 7000, so it is refused. One at 17001 gives 7001
                        // and reloads. A gap of exactly 7000 ms is still refused.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING; // 已调用Preload
                        timeStamp = System.currentTimeMillis();
                        mInterstitialAd.loadInterstitialAd();
                    } else {
                        // A refused preload only logs and leaves statusCode unchanged, so an ad
                        // that is already READY can still be shown.
                        Log.w(TAG, "Uniplay must request interval 7 seconds!!!");
                    }
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Uniplay show: " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // A null activity makes show do nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialAd != null) {
                        // Both the SDK's own readiness check and a READY statusCode are required.
                        // Once onInterstitialAdShow sets FINISHED, further show calls are ignored
                        // even while the SDK check passes.
                        if (mInterstitialAd.isInterstitialAdReady()) {
                            if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                                // 触发上报
                                AnalysisBuilder.getInstance().postEvent(
                                        mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                                mOurBlockId,
                                                AggregationAdConfiguration.POST_SDK_SHOW,
                                                AggregationAdConfiguration.UniplayVersion,
                                                "Uniplay",
                                                AggregationAdConfiguration.InterstitialAd
                                        )
                                );
                                // The SDK_SHOW report is posted before the display request,
                                // separately from the later onInterstitialAdShow report.
                                mInterstitialAd.showInterstitialAd(activity);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // Returns the same value for any ourBlockId.
        Log.v(TAG, "Uniplay getStatusCode: " + statusCode);
        return statusCode;
    }
}
