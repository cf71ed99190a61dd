/*
 * Wraps the Meizu Interstitial SDK behind BasePlatform for interstitial ads. preload checks that
 * the SDK class exists and needs a non-empty platform block id. It then builds a new Interstitial
 * whose anonymous ClosableAdListener drives statusCode and forwards events to the given listener
 * and to AnalysisBuilder. A new Interstitial is built only when no load is under way and no ad is
 * ready, so repeated preloads are ignored until the ad fails or closes. show plays the ad on the
 * UI thread only when it is READY. The latest non-empty ourBlockId, from preload or show, is what
 * every callback and analytics event reports.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.advertise.api.ClosableAdListener;
import com.meizu.advertise.api.Interstitial;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class MeizuInterstitial extends BasePlatform {
    private static final String TAG = "InterstitialAd_Meizu";
    /**
     * Starts at INIT. It becomes LOADING after an Interstitial is built, READY or FAILED from the
     * load callbacks, and FINISHED on close. getStatusCode returns it whatever block id is asked
     * about.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private Context mContext;
    /**
     * Starts as an empty string and changes only when preload or show is given a non-empty id.
     */
    private String mOurBlockId = "";
    private Interstitial mInterstitial;

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret, String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        /**
         * 检测平台库是否集成
         */
        try {
            // forName throws when the Meizu library is absent, and the catch returns so nothing
            // further runs.
            Class<?> meizu = Class.forName("com.meizu.advertise.api.Interstitial");
            if (meizu == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Meizu preload: " + blockId + " " + ourBlockId);
        // activity is dereferenced here without a null check, so callers must pass a non-null
        // Activity.
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        // An empty platform blockId ends preload before any field other than mContext changes.
        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "Meizu blockId is null!!!");
            return;
        } else {
            if (!TextUtils.isEmpty(ourBlockId)) {
                mOurBlockId = ourBlockId;
            }
            // Blocks duplicate loads. A second preload while LOADING or READY returns here. One
            // after onClose (FINISHED) or after onNoAd or onError (FAILED) goes on to build a
            // fresh Interstitial.
            if (statusCode == AggregationAdConfiguration.STATUS_CODE_LOADING || statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                return;
            }
            // The request event is posted before the Interstitial is built, once per preload that
            // passes the guard.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));
            // The listener captures the activity and the event listener passed to this preload
            // call. Callbacks for this ad report to those, even if a later call passes others.
            mInterstitial = new Interstitial(activity, blockId, new ClosableAdListener() {
                @Override
                public void onLoadFinished() {
                    Log.v(TAG, "onLoadFinished");
                    // READY is what show checks before playing, and what the guard above uses to
                    // skip further preloads.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                    }
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));
                }

                @Override
                public void onNoAd(long l) {
                    Log.v(TAG, "onNoAd: " + l);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                    }
                }

                @Override
                public void onError(String s) {
                    Log.v(TAG, "onError: " + s);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                    }
                }

                @Override
                public void onExposure() {
                    Log.v(TAG, "onExposure");
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                    }
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));

                }

                @Override
                public void onClick() {
                    Log.v(TAG, "onClick");
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                    }
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));

                }

                @Override
                public void onClose() {
                    Log.v(TAG, "onClose");
                    // FINISHED lets the next preload build a new Interstitial.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                    if (interstitialAggregationAdEventListener != null) {
                        interstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                    }
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));

                }
            });
            // Set after the Interstitial is built, marking a load in progress for the guard above.
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        }
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        if (activity == null) {
            Log.e(TAG, "activity error!!!");
            return;
        }
        Log.v(TAG, "Meizu show: " + activity + " " + blockId + " " + ourBlockId);
        // Updating the id here changes what later callbacks of the already built ad report.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // show is skipped silently unless an ad is READY. Status is not changed here; it moves on
        // only when callbacks arrive, for example FINISHED from onClose.
        if (mInterstitial != null && statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.MeizuVersion, "Meizu", AggregationAdConfiguration.InterstitialAd));
                    mInterstitial.show();
                }
            });
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The ourBlockId argument is only logged.
        Log.v(TAG, "Meizu getStatusCode: " + statusCode + " " + ourBlockId);
        return statusCode;
    }

}
