/*
 * Wraps a Lorrilio interstitial view so the aggregation layer can preload it, poll its state and
 * show it. preload stores the ids, posts a request event and either builds the view once or
 * reloads the existing one. The view's callbacks move statusCode and forward each outcome to the
 * stored listener with mOurBlockId. show reads statusCode on the UI thread and displays the ad
 * only when it is ready. One instance holds one view, one listener and one status, whatever block
 * id a caller passes.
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

import org.lorrilio.adcore.ads.LorrilioController;
import org.lorrilio.ads.LorrilioAdListener;
import org.lorrilio.ads.LorrilioInterstitialView;

/**
 * Adapts the Lorrilio interstitial to the aggregation listener. statusCode runs 0 before any load,
 * 1 while loading, 2 once onAdPlay reports the ad ready, 3 after exposure, and 4 on failure or no
 * fill.
 */
public class InnotechInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Innotech";
    private String mAppkey;
    private Context mContext;
    /**
     * mBlockId is the network slot handed to the view constructor; mOurBlockId is the aggregation
     * id used in every report and listener callback.
     */
    private String mBlockId = "";
    private String mOurBlockId = "";
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;//广告 展示监听

    /**
     * Built on the first preload that has a non-empty slot and reused by every later preload.
     */
    private LorrilioInterstitialView mLorrilioInterstitialView;

    @Override
    public void preload(final Activity context, String appId, String slotId, String channelKey, String ourBlockId,
                        InterstitialAggregationAdEventListener listener) {
        // mBlockId still holds the previous call's slot here, because it is assigned further down.
        Log.v(TAG, "Innotech preload: "+ mBlockId + " " +ourBlockId);

        // A null listener keeps the one from an earlier call, so callbacks can still reach it.
        if(listener != null){
            mInterstitialAggregationAdEventListener = listener;
        }

        // Only the first call sets the application context; analytics posts, including those from
        // callbacks, use it.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (!TextUtils.isEmpty(appId)) {
            mAppkey = appId;
        }

        // Empty arguments keep earlier values, so a repeat call with blank ids reuses the last
        // ones.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        if (!TextUtils.isEmpty(slotId)) {
            mBlockId = slotId;
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                    AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));

            // On reuse the view keeps the slot it was built with and the listener set at
            // construction, so a new slotId changes only mBlockId.
            if (mLorrilioInterstitialView != null) {
                mLorrilioInterstitialView.loadAd();
            }else {
                LorrilioController.init(context, false);
                mLorrilioInterstitialView = new LorrilioInterstitialView(context, mBlockId);
                // The callbacks capture the activity passed to the preload that built the view,
                // and they report it on every later load.
                mLorrilioInterstitialView.setAdListener(new LorrilioAdListener() {

                    @Override
                    public void onLoadAdFailed() {
                        Log.v(TAG, "onLoadAdFailed");
                        // FAILED keeps show from displaying. Unlike the other outcomes, no
                        // analytics event is posted here.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onAdFailed(context, mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdPreDraw() {
                        Log.v(TAG, "onAdPreDraw");

                    }

                    @Override
                    public void onAdExposured() {
                        Log.v(TAG, "onAdExposured");
                        // After exposure the status is no longer READY, so a second show does
                        // nothing until another load reaches onAdPlay.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));
                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onAdShow(context, mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        Log.v(TAG, "onAdClosed");
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));
                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onAdClose(context, mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        Log.v(TAG, "onAdClicked");
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));
                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onAdClick(context, mOurBlockId);
                        }
                    }

                    @Override
                    public void onLandingPageOpened() {
                        Log.v(TAG, "onLandingPageOpened");
                    }

                    @Override
                    public void onAdTimeout() {
                        // A timeout only logs, so statusCode stays at whatever it held, for
                        // example LOADING.
                        Log.v(TAG, "onAdTimeout");
                    }

                    @Override
                    public void onNoAd() {
                        Log.v(TAG, "onNoAd");
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onAdFailed(context, mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdPlay() {
                        Log.v(TAG, "onAdPlay");
                        // This is the only place READY is set, and show requires it.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));

                        if(mInterstitialAggregationAdEventListener != null){
                            mInterstitialAggregationAdEventListener.onCacheReady(context, mOurBlockId);
                        }
                    }


                });
                mLorrilioInterstitialView.loadAd();
            }
        } else {
            // With an empty slot, statusCode is left unchanged and no request event is posted, yet
            // the listener still gets onAdFailed with the stored mOurBlockId.
            Log.e(TAG, "广告位为空");
            if(mInterstitialAggregationAdEventListener != null){
                mInterstitialAggregationAdEventListener.onAdFailed(context, mOurBlockId);
            }
        }
    }

    @Override
    public void show(final Activity context, String blockId, String ourBlockId) {
        Log.v(TAG, "Innotech show: "+ourBlockId);

        // The blockId and ourBlockId arguments are only logged. The status check runs inside the
        // Runnable, so it reads the value current on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the ad is not ready, nothing happens and no callback fires, so callers
                // should check getStatusCode first.
                if (null != mLorrilioInterstitialView && statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.InterstitialAd));
                    mLorrilioInterstitialView.showInterstitial();
                }
            }
        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Innotech getStatusCode: "+ statusCode);
        return statusCode;
    }
}
