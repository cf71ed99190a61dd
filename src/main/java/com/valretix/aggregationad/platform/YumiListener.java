/*
 * Receives the Yumi interstitial callbacks, turns them into analytics reports and aggregation
 * listener calls, and writes the load status back into the owning YumiInterstitial. Each callback
 * reads the block id from that owner when it fires, so it carries whatever id the last preload or
 * show stored. The status goes to ready when prepared, failed when preparation fails and finished
 * on exposure; a close leaves it unchanged.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;

public class YumiListener implements IYumiInterstititalListener {
    private static final String TAG = "InterstitialAd_YumiListener";
    private Context mContext = null;
    private Activity mActivity = null;
    /**
     * May be null; callbacks then only report and update the status.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener = null;
    /**
     * Must not be null, because every callback reads or writes through it.
     */
    private YumiInterstitial mYumiInterstitial = null;

    /**
     * Built once per YumiInterstitial in its preload, with that preload's activity and listener.
     */
    public YumiListener(Context pContext, Activity pActivity, InterstitialAggregationAdEventListener pInterstitialAggregationAdEventListener, YumiInterstitial pYumiInterstitial) {
        mContext = pContext;
        mActivity = pActivity;
        mInterstitialAggregationAdEventListener = pInterstitialAggregationAdEventListener;
        mYumiInterstitial = pYumiInterstitial;
    }

    @Override
    public void onInterstitialClicked() {
        Log.v(TAG, "onInterstitialClicked");
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mYumiInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClick(mActivity, mYumiInterstitial.getOurBlockId());
        }

    }

    @Override
    public void onInterstitialPrepared() {
        // From here callers polling getStatusCode see ready; the cache ready report carries an
        // empty block id, like the request report.
        Log.v(TAG, "onInterstitialPrepared");
        //缓存完毕
        mYumiInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        //缓存成功上报
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mYumiInterstitial.getOurBlockId());
        }
    }

    @Override
    public void onInterstitialPreparedFailed(LayerErrorCode layerErrorCode) {
        // layerErrorCode is dereferenced for logging, so the library must pass a non-null code; a
        // failure posts no report.
        Log.v(TAG, "onInterstitialPreparedFailed: " + layerErrorCode.getCode() + " " + layerErrorCode.getMsg());
        mYumiInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mYumiInterstitial.getOurBlockId());
        }

    }

    @Override
    public void onInterstitialExposure() {
        // Exposure moves the status to finished, and only a later prepared callback makes it ready
        // again, since nothing here requests a reload.
        Log.v(TAG, "onInterstitialExposure");
        //展示完毕
        mYumiInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        //展示成功上报
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mYumiInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdShow(mActivity, mYumiInterstitial.getOurBlockId());
        }
    }

    @Override
    public void onInterstitialClosed() {
        Log.v(TAG, "onInterstitialClosed");
        // 广告关闭上报
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mYumiInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
        // 缓存请求上报
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
        // By now a close report and then a fresh request report with an empty block id have been
        // posted, the same request event preload posts before its first load; the status is not
        // changed.
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClose(mActivity, mYumiInterstitial.getOurBlockId());
        }
    }

}
