/*
 * Wraps the GDT interstitial ad, reached only through reflection, as a BasePlatform. preload
 * confirms the SDK class exists, stores the context, block id and event listener, and reports a
 * request. On the UI thread it then either builds the ad with a GDTListener and loads it, or
 * attaches a fresh GDTListener and posts a reload. GDTListener writes the public statusCode from
 * the SDK callbacks. show and the reload both read it on the shared main-thread handler, so the ad
 * is shown only once the status is READY.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * GDT插屏广告
 */

public class GDTInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_GDT";
    /**
     * Public so GDTListener can set it from the SDK callbacks; show and the posted reload check it
     * for READY.
     */
    public int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Created by reflection on the first preload that passes the checks; while it is null, show
     * does nothing.
     */
    private Object interstitialADInstance;
    /**
     * Both classes are found by name on the first build and reused for every later reflective
     * call.
     */
    private Class<?> interstitialAD = null;
    private Class<?> interstitialADListener = null;
    /**
     * The listener currently attached to the ad; it is replaced on each later preload.
     */
    private GDTListener gdtListener = null;
    /**
     * Replaced only by a non-null argument, so a preload without a listener keeps the previous
     * one.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Static, so every instance posts its show and reload work to the same main-looper queue.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private String mOurBlockId = "";
    private Context mContext;

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId,
                        String appSecret, String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {

        Log.v(TAG, "GDT preload： " + appKey + " " + blockId + " " + ourBlockId);

        // 判断插件是否存在
        Class gdtInterstitialAd = null;
        try {
            // Throws when the GDT SDK is missing; the method then returns before any state is
            // stored.
            gdtInterstitialAd = Class.forName("com.qq.e.ads.interstitial.InterstitialAD");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


        if (gdtInterstitialAd == null) {
            return;
        }

        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }

        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // An empty blockId stops here after mContext and mOurBlockId were already updated, so no
        // request event is posted and the ad is not touched.
        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "GDT blockId error: " + mOurBlockId);
            return;
        }

        // Posted on the caller's thread before the UI-thread work, so a request is reported even
        // when building or loading the ad fails later.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Later preloads give the ad a listener with this call's activity, block id
                    // and event listener, then post the reload to the main handler. It is skipped
                    // while status is 2, so a cached ad is kept. States 0, 1, 3 and 4 all reload.
                    if (interstitialADInstance != null) {
                        gdtListener = new GDTListener(activity, mOurBlockId, mInterstitialAggregationAdEventListener, GDTInterstitial.this);
                        interstitialAD.getDeclaredMethod("setADListener", interstitialADListener).invoke(interstitialADInstance, gdtListener);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked when the posted task runs, not when it was posted,
                                    // so an ad that became READY in between is not requested
                                    // again.
                                    if (statusCode != AggregationAdConfiguration.STATUS_CODE_READY) {
                                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                                        Method loadMethod = interstitialAD.getDeclaredMethod("loadAD");
                                        loadMethod.invoke(interstitialADInstance);
                                    }
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else {
                        // The first preload builds the ad by reflection from (Activity, appKey,
                        // blockId). That activity and blockId stay bound to the ad for every later
                        // load and show.
                        interstitialAD = Class.forName("com.qq.e.ads.interstitial.InterstitialAD");
                        // Looked up by the exact parameter types Activity, String, String,
                        // matching the arguments passed on the next line.
                        Constructor interAdC = interstitialAD.getConstructor(Activity.class, String.class, String.class);
                        interstitialADInstance = interAdC.newInstance(activity, appKey, blockId);
                        interstitialADListener = Class.forName("com.qq.e.ads.interstitial.InterstitialADListener");
                        if (gdtListener == null) {
                            gdtListener = new GDTListener(activity, mOurBlockId, mInterstitialAggregationAdEventListener, GDTInterstitial.this);
                        }
                        Method setADListenerMethod = interstitialAD.getDeclaredMethod("setADListener", interstitialADListener);
                        setADListenerMethod.invoke(interstitialADInstance, gdtListener);

                        // Status becomes loading right before the request; GDTListener later sets
                        // READY or FAILED.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                        Method loadMethod = interstitialAD.getDeclaredMethod("loadAD");
                        loadMethod.invoke(interstitialADInstance);
                    }

                } catch (Exception e) {
                    // Any failure while building or loading the first time, or while giving the
                    // ad its new listener, marks the status 4. Errors in the posted reload only
                    // print.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "GDT show: " + blockId + " " + ourBlockId);

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Because the check runs inside the posted task, it sees the status at run
                    // time; a show while loading, or after the ad was opened, does nothing and
                    // reports nothing.
                    if (interstitialADInstance != null && statusCode == AggregationAdConfiguration.STATUS_CODE_READY) { // 缓存成功后才展示
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.GDTVersion, "GDT", AggregationAdConfiguration.InterstitialAd));
                        // The ad is shown over the activity passed to show, not the one bound when
                        // it was constructed.
                        Method showMethod = interstitialAD.getDeclaredMethod("show", Activity.class);
                        showMethod.invoke(interstitialADInstance, activity);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The ourBlockId argument is ignored; one status covers every block id.
        Log.v(TAG, "GDT getStatusCode: " + statusCode);
        return statusCode;
    }

}
