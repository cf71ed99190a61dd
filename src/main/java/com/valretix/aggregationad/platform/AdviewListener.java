/*
 * Receives Adview interstitial callbacks and turns the main ones into up to three effects: a
 * status change on the owning AdviewInterstitial, an analytics event and a call to the aggregation
 * listener. Block ids are read from the owner when each callback fires rather than stored here, so
 * a block id later set by show is the one reported. Status goes to READY on receipt, FAILED on
 * failure and FINISHED on display.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.kuaiyou.interfaces.OnAdViewListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * adiew的插屏回调
 */
public class AdviewListener implements OnAdViewListener {
    private static final String TAG = "InterstitialAd_AdviewListener";
    private Activity mActivity;
    /**
     * Application context taken once in the constructor and used for every analytics post.
     */
    private Context mContext;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Owner whose public status and view fields these callbacks read and write.
     */
    private AdviewInterstitial mAdviewInterstitial;

    /**
     * activity must be non-null, since its application context is read immediately.
     */
    public AdviewListener(Activity activity, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener, AdviewInterstitial adviewInterstitial) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        mAdviewInterstitial = adviewInterstitial;
    }

    /**
     * Clicks are posted to analytics and forwarded without changing the status.
     */
    @Override
    public void onAdClicked(View view) {
        Log.v(TAG, "onAdClicked");
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                .getInstance().generateReportInfoBean(mAdviewInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClick(mActivity, mAdviewInterstitial.getOurBlockId());
        }
    }

    @Override
    public void onAdClosedAd(View view) {
        Log.v(TAG, "onAdClosedAd: " + view);
        try {
            if (mAdviewInterstitial.adInstlBIDView != null && mAdviewInterstitial.mAdInstlBIDViewInstance != null) {
                // Removing the closed view goes through reflection like the rest of the Adview
                // handling; any reflection error is only printed, and the close is still reported
                // afterwards.
                Method removeViewMethod = mAdviewInterstitial.adInstlBIDView.getMethod("removeView", View.class);
                removeViewMethod.invoke(mAdviewInterstitial.mAdInstlBIDViewInstance, view);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                .getInstance().generateReportInfoBean(mAdviewInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClose(mActivity, mAdviewInterstitial.getOurBlockId());
        }
    }

    @Override
    public void onAdDisplayed(View view) {
        Log.v(TAG, "onAdDisplayed: " + view);
        // FINISHED marks the ad as used, so getStatusCode stops reporting READY once it has been
        // displayed.
        mAdviewInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                .getInstance().generateReportInfoBean(mAdviewInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdShow(mActivity, mAdviewInterstitial.getOurBlockId());
        }
    }

    /**
     * Only logged; no status change, report or listener call follows.
     */
    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int i, int i1) {
        Log.v(TAG, "onAdNotifyCustomCallback");

    }

    @Override
    public void onAdRecieveFailed(View view, String s) {
        Log.v(TAG, "onAdRecieveFailed: " + view + "   " + s);
        // Unlike the other events, a failure posts no analytics event, and the aggregation
        // listener is told before statusCode becomes FAILED, so a status poll made inside
        // onAdFailed still sees the earlier value.
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mAdviewInterstitial.getOurBlockId());
        }
        mAdviewInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
    }

    @Override
    public void onAdRecieved(View view) {
        Log.v(TAG, "onAdRecieved: " + view);
        // READY is what AdviewInterstitial.preload checks to avoid rebuilding an ad that has
        // already arrived.
        mAdviewInterstitial.statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                .getInstance().generateReportInfoBean(mAdviewInterstitial.getOurBlockId(), AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mAdviewInterstitial.getOurBlockId());
        }
    }

    /**
     * Only logged; no other action is taken for this callback.
     */
    @Override
    public void onAdSpreadPrepareClosed() {
        Log.v(TAG, "onAdSpreadPrepareClosed");
    }

    /**
     * Only logged; the close reaches the aggregation listener through onAdClosedAd instead.
     */
    @Override
    public void onAdClosedByUser() {
        Log.v(TAG, "onAdClosedByUser");
    }
}
