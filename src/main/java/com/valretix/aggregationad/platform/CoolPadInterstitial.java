/*
 * Adapts the HjInsertAd interstitial SDK to the BasePlatform contract used by the aggregation
 * layer. preload first checks by reflection that HjAdManager can be loaded and then reports a
 * request event. On the first call it initialises the SDK and creates and loads an HjInsertAd on
 * the UI thread; later calls retry loading on a main-looper Handler. The inner listener writes
 * mStatusCode, which getStatusCode returns and which show checks before displaying. The listener
 * also forwards display, click, close and failure events to the developer listener and to
 * analytics.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.yulong.sdk.ad.ssp_sdk.HjAdManager;
import com.yulong.sdk.ad.ssp_sdk.listener.HjInsertAdListener;
import com.yulong.sdk.ad.ssp_sdk.normalAd.HjInsertAd;

/**
 * 酷派插屏广告
 */
public class CoolPadInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_CoolPad";

    /**
     * Fully qualified SDK manager class name that preload resolves with Class.forName to detect
     * whether the SDK is bundled before any SDK type is touched.
     */
    public final static String CLASS_NAME = "com.yulong.sdk.ad.ssp_sdk.HjAdManager";

    private Activity mActivity;

    //聚合广告给开发者的广告回调接口实例
    private InterstitialAggregationAdEventListener mAdEventListener;

    private Context mContext;

    /**
     * Created on the first preload and bound to the main looper; the retry branch posts to it, and
     * that branch only runs after a first call has already set it.
     */
    private Handler mHandler;

    private HjInsertAd mHjInsertAd;

    /**
     * Last state written by the listener callbacks (ready, finished or failed); it holds the int
     * default 0 until a callback fires.
     */
    private int mStatusCode;

    /**
     * Aggregation block id passed with every report and listener call from the callbacks; it is
     * assigned in show.
     */
    private String mOurBlockId;

    /**
     * The ad is cleared and dropped only when it reports ready, while HjAdManager.onDestroy runs
     * in every case.
     */
    public void onDestroy() {
        if (mHjInsertAd != null && mHjInsertAd.isAdReady()) {
            mHjInsertAd.clearAd();
            mHjInsertAd = null;
        }
        HjAdManager.onDestroy();

    }

    /**
     * ourBlockId is ignored because one instance tracks a single ad, whose state comes only from
     * listener callbacks.
     */
    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity pActivity, final String pAppKey, final String pBlockId, String appSecret,
            String ourBlockId, InterstitialAggregationAdEventListener pListener) {
        // 动态加载广告平台SDK的主要类
        try {
            // If the SDK class cannot be loaded, the exception lands in the catch below, which
            // prints it and abandons preload without throwing.
            Class<?> coolpad = Class.forName(CoolPadInterstitial.CLASS_NAME);
            if (coolpad == null) {//如果不存在coolpad，直接return
                throw new RuntimeException("coolpad is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;//如果不存在coolpad，直接return
        }
        // A missing activity or app key throws to the caller, whereas an empty block id only logs
        // and returns.
        if (pActivity == null) {
            throw new RuntimeException("context must not be null");
        }
        if (TextUtils.isEmpty(pAppKey)) {
            throw new RuntimeException("appKey must not be null");
        }
        if (TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "blockId must not be null");
            return;
        }

        this.mActivity = pActivity;
        // The application context is kept for analytics reports so they do not depend on the
        // activity.
        this.mContext = pActivity.getApplicationContext();
        //给mAdEventListener指定广告状态回调监听器
        this.mAdEventListener = pListener;
        //上报聚合广告事件 平台广告请求
        AnalysisBuilder.getInstance()
                .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                        .generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));

        // First call: the manager is initialised with the app key, then the ad is built, its
        // listener attached and loading started, all on the UI thread; mHjInsertAd is assigned
        // only inside that runnable.
        if (mHjInsertAd == null) {
            mHandler = new Handler(Looper.getMainLooper());
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    HjAdManager.init(mContext, pAppKey);
                    HjInsertAdListenerImpl hjInsertAdListener = new HjInsertAdListenerImpl();
                    mHjInsertAd = new HjInsertAd(pActivity, pBlockId);
                    mHjInsertAd.setHjInsertAdListener(hjInsertAdListener);
                    mHjInsertAd.loadAd();
                }
            });

        } else {
            // Later calls reuse the existing ad and, 500 ms later on the main thread, reload only
            // if no ad is ready, so an already cached ad is kept.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mHjInsertAd.isAdReady()) {
                        mHjInsertAd.loadAd();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void show(Activity activity, String blockId, String pOurBlockId) {
        mOurBlockId = pOurBlockId;
        // Displays only after the listener has reported ready; otherwise the call returns without
        // showing anything and without a failure callback.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            //上报聚合广告事件 聚合调用平台SDK广告展示
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHjInsertAd.showAd();
                }
            });
        }
    }

    /**
     * Receives SDK callbacks, updates the shared mStatusCode and mirrors each event to analytics
     * and to mAdEventListener.
     */
    private class HjInsertAdListenerImpl implements HjInsertAdListener {

        @Override
        public void onAdReady() {
            Log.d(TAG, "onAdReady");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            //上报聚合广告事件 平台广告拉取到可用的广告
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));
        }

        @Override
        public void onDisplayAd() {
            Log.d(TAG, "onDisplayAd");
            // Marking the ad finished on display means a later show does nothing until onAdReady
            // fires again after another load.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            //上报聚合广告事件 平台广告展示
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));
            if (mAdEventListener != null) {
                mAdEventListener.onAdShow(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onClickAd(int clickType) {
            // A click changes no state; it is only reported and forwarded.
            Log.d(TAG, "onClickAd click_type-->" + clickType);
            //聚合广告事件 玩家点击
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));

            if (mAdEventListener != null) {
                mAdEventListener.onAdClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onCloseAd(int closeType) {
            Log.d(TAG, "onCloseAd closeType-->" + closeType);
            //聚合广告事件 平台广告关闭
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.CoolPadVersion, "CoolPad", AggregationAdConfiguration.InterstitialAd));

            //广告关闭回调
            if (mAdEventListener != null) {
                // Closing leaves mStatusCode unchanged, so it stays finished after a display.
                mAdEventListener.onAdClose(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdError(String msg, int code) {
            Log.d(TAG, "onAdError msg-->" + msg + "  code-->" + code);
            // Failure updates the status and notifies the developer listener but posts no
            // analytics event, unlike the other callbacks.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(mActivity, mOurBlockId);
            }
        }

    }

}
