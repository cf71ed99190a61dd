/*
 * Adapts the dianjoy InterstitialAd SDK to the BasePlatform contract. preload records the context
 * and ids, marks the status as loading and reports a request. It then creates the ad on the UI
 * thread the first time, or reloads the existing one. Readiness is tracked by isCacheReady, which
 * is set by the listener's onAdReady and also by getStatusCode when it polls isAdReady. show
 * consumes that flag, marks the status finished and displays the ad. The inner listener forwards
 * present, click, dismiss and failure events to the developer listener and to analytics.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dianjoy.video.InterstitialAd;
import com.dianjoy.video.InterstitialAdListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class DianviewInterstitial extends BasePlatform {

    private final static String TAG = "InterstitialAd_Dianview";
    private Activity mActivity;
    private InterstitialAggregationAdEventListener mAdEventListener;

    private InterstitialAd mInterstitialAd;
    /**
     * True once a loaded ad is known to exist; show and onAdPresent clear it, and getStatusCode
     * uses it to post the cache-ready event once per ready cycle.
     */
    private boolean isCacheReady = false;
    private DianviewInterstitialListener mDianviewListener;
    //聚合板块ID
    private String mOurBlockId;
    private Context mContext;
    private String mBlockId;
    /**
     * Status returned by getStatusCode: loading after preload, ready after a successful poll,
     * finished on show or present, and failed on error.
     */
    private int mStatusCode;

    /**
     * Polls the SDK instead of relying only on callbacks. Example: on the first poll after
     * loading, isAdReady is true and the flag is false, so CACHE_READY is posted, the status
     * becomes ready and the flag is set; a second poll skips the report. If the SDK reports not
     * ready, or no ad exists yet, the previous mStatusCode is returned unchanged.
     */
    @Override
    public int getStatusCode(String ourBlockId) {

        if (mInterstitialAd != null) {
            boolean canShow = mInterstitialAd.isAdReady();
            Log.d(TAG, "getStatusCode canShow-->" + canShow);
            if (canShow) {
                if (!isCacheReady) {
                    //上报聚合广告事件 平台广告拉取到可用的广告
                    Log.d(TAG, "DianView AnalysisBuilder CACHE_READY");
                    AnalysisBuilder.getInstance()
                            .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));
                }
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                isCacheReady = true;
            }
        }
        return mStatusCode;
    }


    @Override
    public void preload(Activity pActivity, final String pAppkey, final String pBlockId, String appSecret, String ourBlockId,
            InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        // Activity, context and block id are stored before validation, so a call that later
        // returns on an empty key or id still overwrites them.
        mActivity = pActivity;
        mContext = pActivity.getApplicationContext();
        mBlockId = pBlockId;
        Log.d(TAG, "preload appkey-->" + pAppkey);
        Log.d(TAG, "preload blockId-->" + pBlockId);

        // Empty key or block id only logs and returns, leaving the listener, status and ad
        // untouched.
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "Dianview appkey must not be null");
            return;
        }

        if (TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "Dianview blockId must not be null");
            return;
        }
        //给mAdEventListener指定广告状态回调监听器
        mAdEventListener = interstitialAggregationAdEventListener;
        mOurBlockId = ourBlockId;
        // Marks loading so that polls made before the SDK is ready report an in-progress state.
        mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        //上报聚合广告事件 平台广告请求
        AnalysisBuilder.getInstance()
                .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                        .generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));

        // First call builds the ad and attaches the listener on the UI thread; later calls reload
        // the existing ad directly on the calling thread.
        if (null == mInterstitialAd) {
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAd = new InterstitialAd(pActivity, pAppkey, pBlockId);
                    mDianviewListener = new DianviewInterstitialListener();
                    mInterstitialAd.setAdListener(mDianviewListener);
                    mInterstitialAd.loadAd();
                }
            });
        } else {
            mInterstitialAd.loadAd();
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        mOurBlockId = pOurBlockId;
        if (mDianviewListener == null) {
            mDianviewListener = new DianviewInterstitialListener();
        }
        Log.d(TAG, "Dianview show isCacheReady-->" + isCacheReady);
        // The flag is cleared and the status set to finished before the display is posted, so a
        // repeated show is ignored unless a poll or onAdReady sets the flag again.
        if (isCacheReady) {
            isCacheReady = false;
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //上报聚合广告事件 聚合调用平台SDK广告展示
                    AnalysisBuilder.getInstance()
                            .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));
                    // Uses the activity passed to show, not the one stored at preload.
                    mInterstitialAd.showAd(pActivity);
                }
            });

        } else {
            Log.e(TAG, "Dianview is not fetch");
        }
    }


    private class DianviewInterstitialListener implements InterstitialAdListener {
        @Override
        public void onAdReady() {
            Log.d(TAG, "Dianview Interstitial onAdReady");
            // Only the flag is set here; mStatusCode becomes ready only when getStatusCode polls.
            isCacheReady = true;
        }

        @Override
        public void onAdPresent() {
            Log.d(TAG, "Dianview Interstitial onAdPresent");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            if (mAdEventListener != null) {
                mAdEventListener.onAdShow(mActivity, mOurBlockId);
            }
            //聚合广告事件 平台广告展示
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));
            // Clearing the flag after presentation keeps show from replaying the same ad.
            isCacheReady = false;
        }

        @Override
        public void onAdClick() {
            Log.d(TAG, "Dianview Interstitial onAdClick");
            if (mAdEventListener != null) {
                mAdEventListener.onAdClick(mActivity, mOurBlockId);
            }
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));
        }

        @Override
        public void onAdDismissed() {
            // Dismissal forwards a close without changing the status or the flag.
            Log.d(TAG, "Dianview Interstitial onAdDismissed");
            if (mAdEventListener != null) {
                mAdEventListener.onAdClose(mActivity, mOurBlockId);
            }
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.DianviewVersion, "Dianview", AggregationAdConfiguration.InterstitialAd));
        }

        @Override
        public void onAdFailed(String msg) {
            Log.d(TAG, "Dianview Interstitial onAdFailed："+msg);
            // Failure sets the status and notifies the developer listener but posts no analytics
            // event.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(mActivity, mOurBlockId);
            }
        }
    }
}
