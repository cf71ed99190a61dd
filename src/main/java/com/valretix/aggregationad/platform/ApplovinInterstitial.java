/*
 * Adapts AppLovin interstitials to the same preload, show and status contract. preload, on the UI
 * thread, lazily creates one SDK handle and one ad dialog with display and click listeners, then
 * asks the ad service for the next interstitial. The load listener either stores the received ad
 * and sets READY, or sets FAILED. show renders the stored ad through the dialog once both exist.
 * statusCode, mAppLovinAd and the event listener are shared between preload, show and the SDK
 * callbacks, and analytics events are posted at each step.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class ApplovinInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Applovin";
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Created once by the first preload and reused; its listeners capture that preload's activity
     * and pass it to the event listener for every later display, click and close.
     */
    private AppLovinInterstitialAdDialog appLovinInterstitialAdDialog = null;
    private AppLovinSdk mAppLovinSdk = null;
    /**
     * Last ad delivered to adReceived; it stays set after being shown and is replaced only by the
     * next received ad.
     */
    private AppLovinAd mAppLovinAd = null;
    private String mOurBlockId = "";
    private Context mContext;

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret, String ourBlockId, final InterstitialAggregationAdEventListener listener) {
        // Class.forName throws if the AppLovin dialog class cannot be found, and the catch returns
        // before any state changes.
        try {
            Class<?> interstitialAdDialog = Class.forName("com.applovin.adview.AppLovinInterstitialAdDialog");
            if (interstitialAdDialog == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Applovin preload: " + activity + " " + appKey + " " + blockId + " " + appSecret + " " + ourBlockId);
        // An empty ourBlockId keeps the previous value for reports and callbacks.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext = activity.getApplicationContext();
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                // Assigned unconditionally, so passing a null listener stops callbacks to the one
                // stored earlier.
                mInterstitialAggregationAdEventListener = listener;
                // The SDK handle and dialog are built only when missing, so repeated preloads
                // reuse them.
                if (mAppLovinSdk == null) {
                    mAppLovinSdk = AppLovinSdk.getInstance(mContext);
                }
                if (appLovinInterstitialAdDialog == null) {
                    appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(mAppLovinSdk, activity);

                    appLovinInterstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            Log.v(TAG, "adDisplayed");
                            // Display moves the status past READY; getStatusCode then reports
                            // FINISHED until the next preload.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            Log.v(TAG, "adHidden");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }
                    });

                    appLovinInterstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {
                        @Override
                        public void adClicked(AppLovinAd appLovinAd) {
                            Log.v(TAG, "adClicked");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                            }
                        }
                    });
                }
                // Set on every preload, including repeats, so a new request made while READY moves
                // the status back to LOADING until the new result arrives.
                statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                // Each preload passes a fresh load listener, whose callbacks report this call's
                // activity in onCacheReady and onAdFailed.
                AppLovinSdk.getInstance(mContext).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {
                        Log.v(TAG, "adReceived");
                        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                        mAppLovinAd = appLovinAd;
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                        if (mInterstitialAggregationAdEventListener != null) {
                            mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                        }
                    }

                    @Override
                    public void failedToReceiveAd(int i) {
                        Log.v(TAG, "failedToReceiveAd: " + i);
                        // A failed load posts no analytics event; the int error code is only
                        // logged.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if (mInterstitialAggregationAdEventListener != null) {
                            mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Applovin show: " + activity + " " + blockId + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Gates on having a dialog and a received ad, not on statusCode; the show report
                // is posted only when showAndRender is actually called.
                if (appLovinInterstitialAdDialog != null && mAppLovinAd != null) {
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.ApplovinVersion, "Applovin", AggregationAdConfiguration.InterstitialAd));
                    appLovinInterstitialAdDialog.showAndRender(mAppLovinAd);
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Applovin getStatusCode: " + statusCode);
        return statusCode;
    }

}
