/*
 * Wraps the Google Mobile Ads interstitial as one ad platform of the aggregation layer. preload
 * builds a single InterstitialAd on the UI thread, attaches a listener and requests an ad. The
 * listener moves statusCode through READY, FAILED and FINISHED, posts an analytics event, and
 * forwards each event to the aggregation listener. show displays the ad only once it has loaded,
 * and getStatusCode lets callers poll the state. Failed loads retry through loadAd up to
 * RETRY_LIMIT; mRetryCounts tracks them, and it is reset by a successful load or by a new preload
 * after the limit is reached.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.util.HashMap;

public class AdMobInterstitial extends BasePlatform {
    private static final String TAG = "InterstitialAd_AdMob";
    /**
     * One status for the whole instance, written by preload and the listener callbacks and
     * returned by getStatusCode whatever block id is asked for.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Created on the first preload and reused by later preloads and by show; loadAd dereferences
     * it, so loadAd can only run after preload's runnable has created it.
     */
    private InterstitialAd mInterstitialAd = null;
    /**
     * Holds only the "AdMob" key, counting failed loads that have triggered a retry.
     */
    private HashMap<String, Integer> mRetryCounts = new HashMap<String, Integer>();
    /**
     * Block id used in reports and listener calls; preload and show overwrite it only with a
     * non-empty value, and the callbacks read whatever value is current when they fire.
     */
    private String mOurBlockId = "";
    private Context mContext;

    @Override
    public void preload(final Activity activity, String appKey, final String blockId, String appSecret,
                        String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        try {
            // Probes for the Google Mobile Ads class so the wrapper does nothing without that
            // library; Class.forName throws when the class is missing, which lands in the catch
            // and returns.
            Class<?> admob = Class.forName("com.google.android.gms.ads.InterstitialAd");
            if (admob == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // True only when a count exists and equals RETRY_LIMIT, so a preload after retries ran out
        // starts a fresh retry budget, while a partial count is kept.
        if (!(!mRetryCounts.containsKey("AdMob") || mRetryCounts.get("AdMob") != AggregationAdConfiguration.RETRY_LIMIT)) {
            mRetryCounts.clear();
        }
        Log.v(TAG, "AdMob preload: " + activity + " " + blockId + " " + ourBlockId);
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
        // All creation and loading of the InterstitialAd is posted to the main thread, and the
        // listener callbacks below run from the ad it builds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On repeat preloads the existing ad and its listener are reused; loadAd skips the
                // request if an ad is already loaded.
                if (mInterstitialAd != null) {
                    Log.v(TAG, "AdMob preload again：" + " " + mInterstitialAd.isLoading() + "    " + mInterstitialAd.isLoaded() + "   " + statusCode);
                    loadAd();
                } else {
                    mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId(blockId);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            Log.v(TAG, "onAdClosed");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                                    .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
                            if (interstitialAggregationAdEventListener != null) {
                                interstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            Log.v(TAG, "onAdFailedToLoad: " + i);
                            // FAILED is set before any retry, so a poller sees it until a later
                            // load succeeds.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                            if (interstitialAggregationAdEventListener != null) {
                                interstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                            // Trace with a limit of 3: the first failure stores 1 and reloads, the
                            // next two store 2 and 3 and reload, and the fourth finds 3 < 3 false
                            // and stops, giving one initial load plus three retries.
                            if (mRetryCounts.containsKey("AdMob")) {
                                if (mRetryCounts.get("AdMob") < AggregationAdConfiguration.RETRY_LIMIT) {
                                    mRetryCounts.put("AdMob", mRetryCounts.get("AdMob") + 1);
                                    loadAd();
                                }
                            } else {
                                mRetryCounts.put("AdMob", 1);
                                loadAd();
                            }
                        }

                        // Leaving the application is reported as a click, both to analytics and to
                        // the aggregation listener.
                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            Log.v(TAG, "onAdLeftApplication");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                                    .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
                            if (interstitialAggregationAdEventListener != null) {
                                interstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            Log.v(TAG, "onAdOpened");
                            // Opening the ad marks it FINISHED, so pollers no longer see READY
                            // once it has been shown.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                                    .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
                            if (interstitialAggregationAdEventListener != null) {
                                interstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Log.v(TAG, "onAdLoaded");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                                    .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
                            if (interstitialAggregationAdEventListener != null) {
                                interstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                            }
                            // A successful load resets the retry count, so the next failure starts
                            // again from 1.
                            if (mRetryCounts.containsKey("AdMob")) {
                                mRetryCounts.clear();
                            }
                        }
                    });
                    // LOADING is set only on this first-creation path.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    loadAd();
                }
            }
        });

    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "AdMob show: " + activity + " " + blockId + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown or reported unless an ad has finished loading; a call before
                // that does nothing.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                            .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AdMobVersion, "AdMob", AggregationAdConfiguration.InterstitialAd));
                    mInterstitialAd.show();
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        if (ourBlockId != null) {
            Log.v(TAG, "AdMob getStatusCode: " + ourBlockId + " " + statusCode);
        }
        return statusCode;
    }

    private void loadAd() {
        Log.v(TAG, "AdMob loadAd: " + mInterstitialAd.isLoaded());
        // Skipping the request when an ad is already loaded keeps the cached ad from being
        // replaced.
        if (!mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

}
