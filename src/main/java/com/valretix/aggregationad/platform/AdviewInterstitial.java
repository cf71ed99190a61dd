/*
 * Drives the Adview bidding interstitial entirely through reflection, looking its classes up by
 * name at run time. preload is gated by a retry flag held in InterstitalAggregationSDK. It
 * constructs an AdInstlBIDView and attaches an AdviewListener, and that listener then writes
 * statusCode and reads the public view fields and getOurBlockId. show invokes showInstl on the
 * stored instance.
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AdviewInterstitial extends BasePlatform {
    /**
     * Public because AdviewListener sets READY, FAILED and FINISHED on it directly.
     */
    public int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private static final String TAG = "InterstitialAd_Adview";
    private String mOurBlockId = "";
    private Context mContext = null;
    /**
     * Public, together with adInstlBIDView, so AdviewListener can call removeView on the instance
     * when the ad closes.
     */
    public Object mAdInstlBIDViewInstance;
    public Class<?> adInstlBIDView = null;
    private Class<?> onAdViewListener = null;

    /**
     * Created on the first reflective setup and reused afterwards, so it keeps the activity and
     * event listener from that first call.
     */
    private AdviewListener mAdviewListener = null;

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String appSecret, String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        Log.v(TAG, "AdView prelaod: " + appKey + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mContext == null) {
                    mContext = activity.getApplicationContext();
                }

                // The SDK flag permits one initialisation and is cleared at once, so later
                // preloads only log an error until the flag is set true again elsewhere.
                if (InterstitalAggregationSDK.getInstance().getAdviewIsRetry()) {
                    // 重新初始化一次
                    InterstitalAggregationSDK.getInstance().setAdviewIsRetry(false);
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                            .getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
                    // An ad already in READY is kept instead of being rebuilt.
                    if (statusCode != AggregationAdConfiguration.STATUS_CODE_READY) {
                        try {
                            adInstlBIDView = Class.forName("com.kuaiyou.adbid.AdInstlBIDView");
                            // Looks up the constructor taking (Context, String, boolean) and calls
                            // it with the activity, appKey and true.
                            Constructor<?> con = adInstlBIDView.getConstructor(Context.class, String.class, boolean.class);
                            mAdInstlBIDViewInstance = con.newInstance(activity, appKey, true);
                            onAdViewListener = Class.forName("com.kuaiyou.interfaces.OnAdViewListener");
                            if (mAdviewListener == null) {
                                mAdviewListener = new AdviewListener(activity, interstitialAggregationAdEventListener, AdviewInterstitial.this);
                            }
                            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                            Method setOnAdInstlListenerMethod = adInstlBIDView.getMethod("setOnAdInstlListener", onAdViewListener);
                            setOnAdInstlListenerMethod.invoke(mAdInstlBIDViewInstance, mAdviewListener);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 不能重新初始化
                    Log.e(TAG, "Do not retry!!!");
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "AdView show: " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ad is shown whenever an instance exists; statusCode is not checked here.
                    if (mAdInstlBIDViewInstance != null) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK
                                .getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.InterstitialAd));
                        // getDeclaredMethod finds only methods declared on AdInstlBIDView itself,
                        // not inherited ones.
                        Method showInstlMethod = adInstlBIDView.getDeclaredMethod("showInstl", Activity.class);
                        showInstlMethod.invoke(mAdInstlBIDViewInstance, activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Adview getStatusCode: " + statusCode);
        return statusCode;
    }

    /**
     * Read by AdviewListener at callback time, so reports carry the latest block id set by preload
     * or show.
     */
    public String getOurBlockId(){
        return mOurBlockId;
    }
}
