/*
 * Adapts the house-ad interstitial SDK to the platform contract. preload checks that the SDK class
 * exists and validates the activity and block id. It then sets the status to loading, posts a
 * request event and initialises the SDK with a listener whose callbacks update statusCode, post
 * events and forward to the aggregation listener. show() stores the block id used by later events
 * and shows the ad only when the SDK reports a cached one. getStatusCode returns the one shared
 * status for any id.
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

import talvetro.housead.InterstitialHouseAdSDK;
import talvetro.housead.listener.InterstitialHouseAdListener;

public class HouseAdInterstitial extends BasePlatform{
    private static final String TAG = "InterstitialAd_HouseAd";

    // statusCode: 4-失败 3-已经展示 2-缓存完成 1-正在缓存 0-初始化
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private String mOurBlockId = "";
    private Context mContext;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    @Override
    public void preload(final Activity activity, String appKey, final String blockId, String appSecret, final String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        try {
            // Class.forName throws when the SDK is missing, so the catch returns before the
            // listener or status is touched.
            Class clazz = Class.forName("talvetro.housead.InterstitialHouseAdSDK");
            if (null == clazz) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "HouseAd preload: "+appKey+" "+blockId+" "+ourBlockId);
        if (null != interstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        // A null activity or empty blockId fails here without calling the SDK or the listener, so
        // callers see the failure only through getStatusCode.
        if (null == activity) {
            Log.e(TAG, "activity error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        }
        mContext = activity.getApplicationContext();
        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "blockId error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        }
        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        //上报事件
        AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_REQUEST_AD,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
        // The listener forwards callbacks under the ourBlockId of this preload call, but its
        // events read mOurBlockId from the latest show().
        InterstitialHouseAdSDK.getInstance().init(activity, appKey, blockId, new InterstitialHouseAdListener() {
            @Override
            public void onAdClose(Activity activity, String blockId) {
                Log.v(TAG, "onAdClose");
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_ONADCLOSE,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdClose(activity, ourBlockId);
                }
            }

            @Override
            public void onAdFailed(Activity activity, String blockId, int code) {
                Log.v(TAG, "onAdFailed: "+code);
                // The SDK's failure code is only logged; the aggregation listener gets just the
                // activity and block id.
                statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                }
            }

            @Override
            public void onAdClick(Activity activity, String blockId) {
                Log.v(TAG, "onAdClick");
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_ONADCLICK,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdClick(activity, ourBlockId);
                }
            }

            @Override
            public void onAdShow(Activity activity, String blockId) {
                Log.v(TAG, "onAdShow");
                // Finished is set when the SDK reports the ad on screen; a later preload resets
                // the status to loading.
                statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_ONADSHOW,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdShow(activity, ourBlockId);
                }
            }

            @Override
            public void onAdLoaded(Activity activity, String blockId) {
                Log.v(TAG, "onAdLoaded");
                statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_READY,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onCacheReady(activity, ourBlockId);
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId,String ourBlockId) {
        Log.v(TAG, "HouseAd show: "+ourBlockId);
        // An empty ourBlockId keeps the stored id, which may still be the empty default if show()
        // has never been given one.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // Without a cached ad, show() neither displays anything nor calls any listener, and the
        // status stays unchanged.
        if (InterstitialHouseAdSDK.getInstance().getCacheReady(activity)) {
            //上报事件
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SDK_SHOW,AggregationAdConfiguration.HouseAdVersion,"Valretix",AggregationAdConfiguration.InterstitialAd));
            InterstitialHouseAdSDK.getInstance().show(activity);
        }
    }
    
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "HouseAd getStatusCode: "+statusCode);
        // The ourBlockId argument is ignored; the single status reflects the last preload or SDK
        // callback.
        return statusCode;
    }
}
