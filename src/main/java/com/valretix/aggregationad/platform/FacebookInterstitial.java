/*
 * Wraps one Facebook ads SDK interstitial as a BasePlatform for the aggregation layer. preload
 * first checks that the SDK class is present. It then records the context, block id, activity and
 * event listener, and reports a request event. On the UI thread it either builds and loads the ad
 * or reloads it. The ad's callbacks move statusCode through the loading, ready, finished and
 * failed states, post analytics events and forward to the stored event listener. show displays the
 * ad only when the SDK reports it loaded, and getStatusCode returns one status shared by every
 * block id this instance serves.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * Facebook插屏广告
 */

public class FacebookInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Facebook";
    /**
     * Application context taken from the first preload's activity; later preloads never replace
     * it, and it is used both for analytics posts and for building the ad.
     */
    private Context mContext;
    /**
     * Written by preload and by the ad callbacks; one value covers the whole instance, whatever
     * ourBlockId is later passed to getStatusCode.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0 default 1 loading  2 loaded  3.show 4.fail
    /**
     * Created once on the first preload's UI-thread run with that call's blockId; later preloads
     * reuse it, so a different blockId passed later is never applied.
     */
    private InterstitialAd mInterstitialAd = null;
    /**
     * Starts empty and is replaced only by a non-empty ourBlockId from preload or show, so an
     * empty argument keeps the previous id for reports and callbacks.
     */
    private String mOurBlockId = "";
    private Activity mActivity;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    @Override
    public void preload(final Activity activity, String appKey,
                        final String blockId, String appSecret, final String ourBlockId,
                        final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {

        // 判断插件是否存在
        try {
            // Class.forName throws when the Facebook SDK is not on the classpath; the catch then
            // returns before any field is set or any event is posted.
            Class facebookInterstitialClass = Class.forName("com.facebook.ads.InterstitialAd");
            if (facebookInterstitialClass == null) {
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
        // Both are replaced on every preload, even with null, so a preload without a listener
        // silences callbacks for events that fire after it.
        mActivity = activity;
        mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;

        Log.v(TAG, "Facebook preload: " + activity + " " + blockId + " " + ourBlockId);

        // Posted on the calling thread before the load is scheduled, so the request is reported
        // even if the load later fails.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The ad and its listener are built only once. The listener reads the activity and
                // event listener of the latest preload when it fires.
                if (mInterstitialAd == null) {
                    mInterstitialAd = new InterstitialAd(mContext, blockId);
                    mInterstitialAd.setAdListener(new InterstitialAdListener() {

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            Log.v(TAG, "onInterstitialDisplayed: " + ad);
                            // Displaying marks the status finished; callers of getStatusCode see
                            // the ad as used until the dismiss check or a reload changes it.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            Log.v(TAG, "onInterstitialDismissed: " + ad);
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));
                            // After dismissal the status follows the SDK: if it still reports a
                            // loaded ad, the status returns to READY so it can be shown again;
                            // otherwise it stays FINISHED until the next preload reloads.
                            if (mInterstitialAd.isAdLoaded()) {
                                statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                            } else {
                                statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                            }
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            Log.v(TAG, "onError: " + ad.getPlacementId() + " " + adError.getErrorMessage());
                            // Errors set the status to failed and notify the listener without
                            // posting an analytics event, unlike the other callbacks.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            Log.v(TAG, "onAdLoaded: " + ad);
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Log.v(TAG, "onAdClicked: " + ad);
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
                            }
                        }
                    });
                    // Status is set to loading before loadAd, so a getStatusCode call during the
                    // request does not read the earlier value.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    mInterstitialAd.loadAd();
                } else if (!mInterstitialAd.isAdLoaded()) {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    mInterstitialAd.loadAd();
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Facebook show: " + activity + " " + blockId + " " + ourBlockId);

        // A non-empty ourBlockId here also changes the id that later callbacks report.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Readiness is judged by the SDK's isAdLoaded, not by statusCode; when nothing
                    // is loaded the call does nothing and the caller is not notified.
                    if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.FacebookVersion, "Facebook", AggregationAdConfiguration.InterstitialAd));
                        mInterstitialAd.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The argument is used only for logging; a null id skips the log but returns the same
        // status.
        if (ourBlockId != null) {
            Log.v(TAG, "Facebook getStatusCode: " + ourBlockId + " " + statusCode);
        }
        return statusCode;
    }
}
