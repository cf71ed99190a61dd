/*
 * Wraps the InMobi interstitial SDK behind the aggregation layer's BasePlatform contract. preload
 * checks that the InMobi class can be loaded and posts a request event. Then, on the UI thread, it
 * either initialises the SDK and creates the ad object with an anonymous listener and starts a
 * load, or reloads or marks ready an existing ad. The listener updates statusCode, posts analytics
 * events and forwards to the caller's listener; after a load failure it retries through
 * mRetryCounts until RETRY_LIMIT is reached. show plays the ad on the UI thread only when it is
 * ready, and getStatusCode returns one shared status whatever block id is asked for.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InmobiInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Inmobi";
    
    /**
     * One status for all block ids; it is written by preload and by the listener callbacks, which
     * run on the UI thread.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private InMobiInterstitial mInMobiInterstitial;
    
    /**
     * Numeric placement id parsed from blockId; a non-numeric id becomes 0.
     */
    private long realBlockId;
    /**
     * Only the key "Inmobi" is ever used, so the map holds at most one count; it is cleared on a
     * successful load or when a new preload finds the limit reached.
     */
    private HashMap<String, Integer> mRetryCounts = new HashMap<String, Integer>();
    /**
     * Set by the first preload only; later preloads keep this context.
     */
    private Context mContext;
    /**
     * Last non-empty caller block id, used for analytics events; the caller's listener instead
     * receives the ourBlockId captured when the ad object was created.
     */
    private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String appSecret,
            final String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        Log.v(TAG, "Inmobi preload: " + appKey + " " + blockId + " " + ourBlockId);

        try {
            // 根据完整类名名加载类
            Class<?> targetClass = Class.forName("com.inmobi.ads.InMobiInterstitial");
            if (targetClass == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // After the count reaches RETRY_LIMIT, failures stop triggering reloads; this reset gives
        // each new preload call a fresh run of retries.
        if (mRetryCounts.containsKey("Inmobi") && mRetryCounts.get("Inmobi") == AggregationAdConfiguration.RETRY_LIMIT) {
            mRetryCounts.clear();
        }

        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // The request event is posted before the UI-thread work, so it is recorded even when an
        // empty appKey or blockId prevents any load.
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                        AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // With an empty appKey or blockId this only logs, leaving the ad object null and
                // statusCode unchanged, so the next preload tries creation again.
                if (mInMobiInterstitial == null) {
                    if (TextUtils.isEmpty(appKey)) {
                        Log.v(TAG, "Inmobi appkey error!!!");
                    } else if (TextUtils.isEmpty(blockId)) {
                        Log.v(TAG, "Inmobi blockId error!!!");
                    } else {
                        try {
                            // Example: "123" becomes 123L, while "abc" throws
                            // NumberFormatException and becomes 0L.
                            realBlockId = Long.valueOf(blockId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            realBlockId = 0L;
                        }
                        // The SDK is initialised only together with creating the ad object, so
                        // once per instance of this class.
                        InMobiSdk.init(activity, appKey);
                        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.ERROR);
                        mInMobiInterstitial = new InMobiInterstitial(activity, realBlockId,
                                new InMobiInterstitial.InterstitialAdListener2() {

                            @Override
                            public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdWillDisplay");
                            }

                            @Override
                            public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial,
                                    Map<Object, Object> map) {
                                Log.v(TAG, "onAdRewardActionCompleted: " + map.size());
                            }

                            @Override
                            public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdReceived");
                            }

                            @Override
                            public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdLoadSucceeded");
                                // READY is set before the listener is told, and the retry count is
                                // cleared so later failures count from one again.
                                statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                AnalysisBuilder.getInstance().postEvent(mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                                AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));
                                if (interstitialAggregationAdEventListener != null) {
                                    interstitialAggregationAdEventListener.onCacheReady(activity, ourBlockId);
                                }
                                if (mRetryCounts.containsKey("Inmobi")) {
                                    mRetryCounts.clear();
                                }
                            }

                            @Override
                            public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                    InMobiAdRequestStatus inMobiAdRequestStatus) {
                                Log.v(TAG, "onAdLoadFailed: " + inMobiAdRequestStatus.getMessage() + " "
                                        + inMobiAdRequestStatus.getStatusCode());
                                // The caller's listener hears of every failure, including failures
                                // that are followed by an automatic retry.
                                statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;

                                if (interstitialAggregationAdEventListener != null) {
                                    interstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                                }
                                // Retry loading, at most three attempts in a row
                                if (mRetryCounts.containsKey("Inmobi")) {
                                    // Example: when the count is one below RETRY_LIMIT, this
                                    // failure raises it to the limit and reloads once more; the
                                    // next failure finds it equal to the limit and stops with the
                                    // status left at FAILED.
                                    if (mRetryCounts.get("Inmobi") < AggregationAdConfiguration.RETRY_LIMIT) {
                                        mRetryCounts.put("Inmobi", mRetryCounts.get("Inmobi") + 1);
                                        mInMobiInterstitial.load();
                                    }
                                } else {
                                    // The first failure since the last clear starts the count at 1
                                    // and reloads.
                                    mRetryCounts.put("Inmobi", 1);
                                    mInMobiInterstitial.load();
                                }
                            }

                            @Override
                            public void onAdInteraction(InMobiInterstitial inMobiInterstitial,
                                    Map<Object, Object> map) {
                                Log.v(TAG, "onAdInteraction");
                                AnalysisBuilder.getInstance().postEvent(
                                        mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                                AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));
                                if (interstitialAggregationAdEventListener != null) {
                                    interstitialAggregationAdEventListener.onAdClick(activity, ourBlockId);
                                }
                            }

                            @Override
                            public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdDisplayed");
                                // FINISHED marks a shown ad; onAdDismissed later replaces it
                                // according to readiness.
                                statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                AnalysisBuilder.getInstance().postEvent(mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                                AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));
                                if (interstitialAggregationAdEventListener != null) {
                                    interstitialAggregationAdEventListener.onAdShow(activity, ourBlockId);
                                }
                            }

                            @Override
                            public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdDisplayFailed");
                            }

                            @Override
                            public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onAdDismissed");
                                // No reload starts here; if the SDK has no ready ad, the status
                                // stays FINISHED until the next preload requests one.
                                if (mInMobiInterstitial.isReady()) {
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                } else {
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                }
                                AnalysisBuilder.getInstance().postEvent(
                                        mContext,
                                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                                AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));
                                if (interstitialAggregationAdEventListener != null) {
                                    interstitialAggregationAdEventListener.onAdClose(activity, ourBlockId);
                                }
                            }

                            @Override
                            public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                                Log.v(TAG, "onUserLeftApplication");
                            }
                        });
                        // LOADING is set before load() is called, so a load callback can overwrite
                        // it.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                        mInMobiInterstitial.load();
                    }
                } else if (!mInMobiInterstitial.isReady()) {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    mInMobiInterstitial.load();
                } else if (mInMobiInterstitial.isReady()) {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                }
            }
        });
    }

    /**
     * Nothing happens, with no event, callback or status change, when the ad object is missing or
     * not ready; the show event is posted only right before show() is called.
     */
    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Inmobi show:  " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mInMobiInterstitial != null) {
                    if (mInMobiInterstitial.isReady()) {
                        AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                        AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.InterstitialAd));
                        mInMobiInterstitial.show();
                    }
                }
            }
        });
    }

    /**
     * The argument is only part of the signature; the single shared statusCode is returned.
     */
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Inmobi getStatusCode: " + statusCode);
        return statusCode;
    }
}
