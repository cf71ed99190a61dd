/*
 * Adapts the Smaato interstitial SDK to the BasePlatform contract. preload checks its inputs,
 * parses the publisher and adspace ids and posts a request report. It then builds one Interstitial
 * with a listener on the UI thread and starts an async load. The listener turns SDK callbacks into
 * statusCode changes, AnalysisBuilder reports and calls on the aggregation listener. show displays
 * the ad only once statusCode is READY, and getStatusCode lets the caller poll that state, so
 * preload has to come first.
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
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

/**
 * Smaato 平台 插屏 广告适配
 */

public class SmaatoInterstitial extends BasePlatform {
    private static final String TAG = "InterstitialAd_Smaato";
    /**
     * One value for the whole adapter, whatever block id a caller passes. preload and the SDK
     * callbacks write it; show and getStatusCode read it.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0: 未调用任何原生接口 ; 1: 已调用Preload; 2: Cache已经成功; 3: 已经成功展示; 4: Cache失败
    /**
     * Created once, on the UI thread, by the first preload that passes validation. Later preloads
     * reuse it and only request a new load.
     */
    private Interstitial mInterstitial;
    /**
     * Replaced only when preload gets a non-null listener, so passing null keeps the earlier one.
     * It can still be null, which is why every callback checks it first.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Application context taken from the activity. It is used only as the context for analytics
     * reports.
     */
    private Context mContext;
    private String mOurBlockId = ""; // 聚合广告的 blockId
    /**
     * -1L marks "not parsed yet". Once a value has been parsed, later preload calls keep it and
     * ignore a different appKey.
     */
    private long mAppkey = -1L;
    /**
     * Adspace id, parsed from blockId under the same -1L rule as mAppkey.
     */
    private long mBlockId = -1L;

    @Override
    public void preload(Activity activity, String appKey, String blockId, String appSecret, String ourBlockId,
                        InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        Log.v(TAG, "Smaato preload");
        // Probing for the SDK class makes preload return quietly when the Smaato SDK is not on the
        // classpath. In that case statusCode and the listener are left untouched.
        try {
            Class<?> smaato = Class.forName("com.smaato.soma.interstitial.Interstitial");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }

        // The listener has already been stored at this point. A null activity, an empty id or an
        // id that is not a decimal long then sets FAILED and returns. This happens before any
        // report or SDK call, and no listener callback fires.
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
            // Example: appKey "1234" sets mAppkey to 1234 on the first call. A later preload with
            // "5678" skips parsing, so the SDK keeps getting 1234. Text such as "12a" throws
            // NumberFormatException and fails the preload.
            if (-1L == mAppkey) {
                try {
                    mAppkey = Long.valueOf(appKey).longValue();
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    return;
                }
            }
        }

        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "blockId error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            if (-1L == mBlockId) {
                try {
                    mBlockId = Long.valueOf(blockId).longValue();
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    return;
                }
            }
        }

        // An empty ourBlockId keeps the block id from an earlier preload or show. Reports
        // therefore carry the last non-empty value.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // 点击率流程 : 请求、填充、展示、点击
        // 触发上报
        AnalysisBuilder.getInstance().postEvent(
                mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                        mOurBlockId,
                        AggregationAdConfiguration.POST_REQUEST_AD,
                        AggregationAdConfiguration.SmaatoVersion,
                        "Smaato",
                        AggregationAdConfiguration.InterstitialAd
                )
        );

        // 调用Cache广告的获取
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first run builds the SDK object and its listener. The listener captures
                // the activity of that run, so later callbacks report that activity even after
                // later preloads pass another one.
                if (mInterstitial == null) {
                    mInterstitial = new Interstitial(activity);
                    mInterstitial.setInterstitialAdListener(new InterstitialAdListener() {
                        @Override
                        public void onReadyToShow() {
                            // This is the only place that sets READY, which is the state show
                            // waits for.
                            Log.v(TAG, "onReadyToShow: " + mOurBlockId);
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY; // 缓存成功
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_CACHE_READY,
                                            AggregationAdConfiguration.SmaatoVersion,
                                            "Smaato",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onWillShow() {
                            // Moving to FINISHED once the ad shows means show will not display it
                            // again. A new preload and ready callback are needed first.
                            Log.v(TAG, "onWillShow");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED; // 展示
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADSHOW,
                                            AggregationAdConfiguration.SmaatoVersion,
                                            "Smaato",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onWillOpenLandingPage() {
                            // Opening the landing page counts as the click, both for the report
                            // and for the listener's onAdClick.
                            Log.v(TAG, "onWillOpenLandingPage");
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADCLICK,
                                            AggregationAdConfiguration.SmaatoVersion,
                                            "Smaato",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                            }
                        }

                        public void onWillClose() {
                            Log.v(TAG, "onWillClose");
                            // 触发上报
                            AnalysisBuilder.getInstance().postEvent(
                                    mContext,
                                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                            mOurBlockId,
                                            AggregationAdConfiguration.POST_ONADCLOSE,
                                            AggregationAdConfiguration.SmaatoVersion,
                                            "Smaato",
                                            AggregationAdConfiguration.InterstitialAd
                                    )
                            );
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onFailedToLoadAd() {
                            // A load failure notifies the listener but posts no analytics report,
                            // unlike the other callbacks.
                            Log.v(TAG, "onFailedToLoadAd: " + mOurBlockId);
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 缓存失败
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }
                    });
                    Log.v(TAG, "设置appkey和广告位： " + mAppkey + "   " + mBlockId);
                    // The ids parsed in preload go into the SDK settings before the load request
                    // starts.
                    mInterstitial.getAdSettings().setPublisherId(mAppkey);
                    mInterstitial.getAdSettings().setAdspaceId(mBlockId);
                    mInterstitial.getAdSettings().setHttpsOnly(false);
                    // LOADING is set before the load call. A poll through getStatusCode then sees
                    // the request in flight until the ready or failed callback.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING; // 已调用Preload
                    mInterstitial.asyncLoadNewBanner();
                } else {
                    // Reuse path: another preload, even after a show or a failure, resets to
                    // LOADING. It then requests a fresh ad on the same instance and listener.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    mInterstitial.asyncLoadNewBanner();
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Smaato show: " + ourBlockId);
        // As in preload, an empty ourBlockId keeps the stored id, which the show-related reports
        // then use.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens, and no callback fires, if the ad was never built or statusCode
                // is anything other than READY. The SDK_SHOW report is posted just before the SDK
                // is asked to show.
                if (mInterstitial != null) {
                    if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                        // 触发上报
                        AnalysisBuilder.getInstance().postEvent(
                                mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                        mOurBlockId,
                                        AggregationAdConfiguration.POST_SDK_SHOW,
                                        AggregationAdConfiguration.SmaatoVersion,
                                        "Smaato",
                                        AggregationAdConfiguration.InterstitialAd
                                )
                        );
                        mInterstitial.show();
                    }
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // Returns the shared state, regardless of ourBlockId.
        Log.v(TAG, "Smaato getStatusCode: " + statusCode);
        return statusCode;
    }
}
