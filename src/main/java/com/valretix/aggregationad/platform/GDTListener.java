/*
 * Receives the GDT interstitial SDK callbacks for one GDTInterstitial and turns them into status
 * changes, analytics reports and calls on the aggregation event listener. Each instance holds the
 * activity, block id and event listener given at construction, and writes its owner's public
 * statusCode: READY on receive, FAILED on no ad and FINISHED on open. Exposure, click and close
 * post events, while close leaves the status as it was.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.qq.e.ads.interstitial.InterstitialADListener;

public class GDTListener implements InterstitialADListener {

    private static final String TAG = "InterstitialAd_GDTListener";
    private Context mContext;
    private Activity mActivity;
    private String mOurBlockId;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * The owner whose statusCode these callbacks write; show and the reload in that class read it.
     */
    private GDTInterstitial mGdtInterstitial;

    public GDTListener(Activity activity, String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener, GDTInterstitial gdtInterstitial) {
        mActivity = activity;
        // Taken from the activity for the analytics posts.
        mContext = mActivity.getApplicationContext();
        // The activity, block id and listener are fixed here. GDTInterstitial gives the ad a new
        // GDTListener on each later preload.
        mOurBlockId = ourBlockId;
        mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        mGdtInterstitial = gdtInterstitial;
    }

    @Override
    public void onADReceive() {
        // READY lets GDTInterstitial.show display the ad and makes the next preload skip its
        // reload.
        mGdtInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
        }
    }

    @Override
    public void onNoAD(int errorCode) {
        Log.e(TAG, "GDT errorcode： " + errorCode);
        // No analytics event is posted for a failed load; only the status and the listener are
        // told.
        mGdtInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
        }
    }

    @Override
    public void onADOpened() {
        // Opening marks the status FINISHED, so a later show does nothing until a preload reloads;
        // the show analytics event is posted on exposure instead.
        mGdtInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdShow(mActivity, mOurBlockId);
        }
    }

    @Override
    public void onADExposure() {
        // Exposure posts the show report but does not call onAdShow, which onADOpened already did.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));
    }

    @Override
    public void onADClicked() {
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
        }
    }

    /**
     * Leaving the app is ignored: there is no status change, report or listener call.
     */
    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADClosed() { // 广告关闭
        // Closing does not change the status; it stays FINISHED from onADOpened, so the next
        // preload requests a new ad.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClose(mActivity, mOurBlockId);
        }
    }
}
