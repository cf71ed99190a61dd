/*
 * Adapts one Alldk interstitial slot to the aggregation layer's preload, show and status contract.
 * preload checks that the Alldk manager class can be loaded and validates the activity, app key
 * and block id. It then marks the slot LOADING, posts a request report, and on the UI thread
 * either initialises the SDK and requests an ad 3000 ms later, or requests at once if init has
 * already run. SDK callbacks drive statusCode (READY on receive, FINISHED on display, FAILED on
 * failure), post analytics events and forward to the stored listener. show displays only while
 * statusCode is READY, so a preload must have received an ad first.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alldk.juhe_sdk.SDKConfiguration;
import com.alldk.juhe_sdk.interfaces.AdViewInterListener;
import com.alldk.juhe_sdk.manager.AdViewInterManager;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * Holds state for a single slot: one statusCode, one listener and one SDK block id, each
 * overwritten by later preload calls, so the instance tracks only its most recent request.
 */
public class AlldkInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Alldk";
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Starts at INIT. It is written by preload on the caller's thread and by SDK callbacks, and
     * read by show on the UI thread and by getStatusCode.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private String mAppkey;
    private String mBlockId;
    private Context mContext;
    /**
     * Aggregation-layer block id, attached to most analytics events and listener calls; it stays
     * empty until a non-empty id arrives through preload or show.
     */
    private String mOurBlockId = "";
    /**
     * True until the first preload runs init. onAdFailed in the initialising request sets it back
     * to true, so the next preload runs init again.
     */
    private boolean firstInit = true;

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret, String ourBlockId, InterstitialAggregationAdEventListener listener) {
        // Class.forName throws when the Alldk manager class cannot be found, and the catch returns
        // before any field, status or listener is touched.
        try {
            Class<?> adInterManager = Class.forName("com.alldk.juhe_sdk.manager.AdViewInterManager");
            if (adInterManager == null) {
                return;
            }
            Log.v(TAG, "Alldk preload: " + appKey + " " + appSecret + " " + ourBlockId);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A null listener keeps whichever listener an earlier preload stored, so callbacks keep
        // reaching it.
        if (listener != null) {
            mInterstitialAggregationAdEventListener = listener;
        }
        // Each failed check sets FAILED and returns before any report or SDK call, so
        // getStatusCode reflects the bad input while no listener callback fires.
        if (activity == null) {
            Log.e(TAG, "activity error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            // The application context is the one every analytics report in this class is posted
            // with.
            mContext = activity.getApplicationContext();
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "appKey error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mAppkey = appKey;
        }
        // the platform's block id is delivered in the appSecret slot
        if (TextUtils.isEmpty(appSecret)) {
            Log.e(TAG, "blockId error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        } else {
            mBlockId = appSecret;
        }
        // An empty ourBlockId keeps the previous value, e.g. preload(..., "") after preload(...,
        // "b1") still reports under "b1".
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // From here getStatusCode returns LOADING until one of the SDK callbacks below replaces
        // it.
        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;

        // The request report carries an empty block id, unlike the click, show and close reports.
        AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));

        // The SDK init and request calls run on the main thread; runOnUiThread runs the block at
        // once if preload is already on it, otherwise it posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The first preload builds the configuration and inits the manager with the block
                // id; later ones go straight to requestAd in the else branch.
                if(firstInit) {
                    SDKConfiguration configuration = new SDKConfiguration.Builder(activity)
                            .setInstlControlMode(SDKConfiguration.InstlControlMode.UNSPECIFIED).build();
                    AdViewInterManager.getInstance(activity)
                            .init(configuration, mBlockId);

                    // Cleared before the delayed request fires, so a second preload inside the
                    // 3000 ms window takes the else branch and requests without another init.
                    firstInit = false;
                    // The request is posted to the main looper 3000 ms after init; during that
                    // wait statusCode stays LOADING and show does nothing.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The listener passed here is the only path by which statusCode leaves
                            // LOADING for this request.
                            AdViewInterManager.getInstance(activity)
                                    .requestAd(activity, mBlockId, new AdViewInterListener() {
                                        /**
                                         * 插屏广告点击时会调用此回调
                                         *
                                         * @param s slotid
                                         */
                                        @Override
                                        public void onAdClick(String s) {
                                            Log.v(TAG, "onAdClick: " + s);
                                            // A click changes no status; it only reports and
                                            // forwards to the listener.
                                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                                            }
                                        }

                                        /**
                                         * 插屏广告显示时会调用此回调
                                         *
                                         * @param s slotid
                                         */
                                        @Override
                                        public void onAdDisplay(String s) {
                                            Log.v(TAG, "onAdDisplay: " + s);
                                            // Display moves the status past READY, so a later show
                                            // call skips showAd until another preload receives a
                                            // new ad.
                                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                                            }
                                        }

                                        /**
                                         * 插屏广告关闭时会调用此回调
                                         *
                                         * @param s slotid
                                         */
                                        @Override
                                        public void onAdDismiss(String s) {
                                            Log.v(TAG, "onAdDismiss: " + s);
                                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                // Closing leaves statusCode at FINISHED, as set on
                                                // display.
                                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                                            }
                                        }

                                        /**
                                         * 当广告加载完成时会调用此回调函数
                                         *
                                         * @param s slotid
                                         */
                                        @Override
                                        public void onAdRecieved(String s) {
                                            Log.v(TAG, "onAdRecieved: " + s);
                                            // READY is the only status show accepts. The
                                            // cache-ready report uses an empty block id while the
                                            // listener still gets mOurBlockId.
                                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                            AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_READY,AggregationAdConfiguration.AlldkVersion,"Alldk",AggregationAdConfiguration.InterstitialAd));
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onCacheReady(activity,mOurBlockId);
                                            }
                                        }

                                        /**
                                         * 当广告初始化失败或者加载失败时会调用此回调函数
                                         *
                                         * @param s slotid
                                         */
                                        @Override
                                        public void onAdFailed(String s) {
                                            Log.v(TAG, "onAdFailed: " + s);
                                            // Resetting firstInit makes the next preload repeat
                                            // init and the 3000 ms wait; no analytics event is
                                            // posted for a failure.
                                            firstInit = true;
                                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onAdFailed(activity,mOurBlockId);
                                            }
                                        }
                                    });
                        }
                    },3000);
                }else {
                    // Same callbacks as the delayed request, except that onAdFailed leaves
                    // firstInit false, so after a failure here the next preload again requests
                    // without re-init.
                    AdViewInterManager.getInstance(activity)
                            .requestAd(activity, mBlockId, new AdViewInterListener() {
                                /**
                                 * 插屏广告点击时会调用此回调
                                 *
                                 * @param s slotid
                                 */
                                @Override
                                public void onAdClick(String s) {
                                    Log.v(TAG, "onAdClick: " + s);
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                                    }
                                }

                                /**
                                 * 插屏广告显示时会调用此回调
                                 *
                                 * @param s slotid
                                 */
                                @Override
                                public void onAdDisplay(String s) {
                                    Log.v(TAG, "onAdDisplay: " + s);
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                                    }
                                }

                                /**
                                 * 插屏广告关闭时会调用此回调
                                 *
                                 * @param s slotid
                                 */
                                @Override
                                public void onAdDismiss(String s) {
                                    Log.v(TAG, "onAdDismiss: " + s);
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                                    }
                                }

                                /**
                                 * 当广告加载完成时会调用此回调函数
                                 *
                                 * @param s slotid
                                 */
                                @Override
                                public void onAdRecieved(String s) {
                                    Log.v(TAG, "onAdRecieved: " + s);
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                    AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_READY,AggregationAdConfiguration.AlldkVersion,"Alldk",AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onCacheReady(activity,mOurBlockId);
                                    }
                                }

                                /**
                                 * 当广告初始化失败或者加载失败时会调用此回调函数
                                 *
                                 * @param s slotid
                                 */
                                @Override
                                public void onAdFailed(String s) {
                                    Log.v(TAG, "onAdFailed: " + s);
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdFailed(activity,mOurBlockId);
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Alldk show:  " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // The show report is posted before the status check, so it is sent even when no ad is
        // READY and nothing is displayed.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AlldkVersion, "Alldk", AggregationAdConfiguration.InterstitialAd));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other status (INIT, LOADING, FAILED, FINISHED) makes show a no-op with no
                // listener callback, so nothing tells the caller that the show was skipped.
                if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                    AdViewInterManager.getInstance(activity)
                            .showAd(activity,mBlockId);
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Alldk getStatusCode: " + statusCode);
        return statusCode;
    }
}
