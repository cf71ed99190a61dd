/*
 * Drives the Yumi interstitial library entirely through reflection, so this class loads even when
 * that library isn't bundled. The first preload, on the UI thread, posts a request report, builds
 * one instance, attaches a single YumiListener and asks it to load; later preloads leave that
 * instance alone. show posts a show report and calls showInterstitial when an instance exists.
 * statusCode and the stored block id are public because YumiListener writes the status and reads
 * the id as the library calls back.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YumiInterstitial extends BasePlatform {
    private static final String TAG = "InterstitialAd_Yumi";

    /**
     * One status for every block id, since getStatusCode ignores its argument; set to loading and
     * failed here and to ready, failed and finished by YumiListener.
     */
    public int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private Object yumiInterstitialInstance;
    /**
     * Stays empty until a non-empty id reaches preload or show; the latest one wins and is read
     * when each callback fires.
     */
    public String mOurBlockId = "";
    private Context mContext = null;
    private Class<?> yumiInterstitial = null;
    private Class<?> iYumiInterstititalListener = null;
    private YumiListener mYumiListener = null;

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String appSecret,
                        String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        try {
            // Class.forName throws rather than returning null when the library is missing, so the
            // catch ends preload quietly.
            Class<?> yumi = Class.forName("com.yumi.android.sdk.ads.publish.YumiInterstitial");
            if (yumi == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, "Yumi prelaod: " + appKey + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }

        //在主线程进行Yumi的预加载
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //自动加载模式下，只需要在第一次加载一次即可，不需要重复加载
                    if (null != yumiInterstitialInstance) {
                        // Once an instance exists, later preloads do nothing at all, not even a
                        // report or a status change.
                        Log.v(TAG, "auto mode just load once");
                        return;
                    }

                    // 缓存请求上报
                    AnalysisBuilder.getInstance().postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
                    //初始化yumi的全屏广告对象
                    yumiInterstitial = Class.forName("com.yumi.android.sdk.ads.publish.YumiInterstitial");
                    // Looks up a public constructor taking (Activity, String, boolean); the app
                    // key is the string passed.
                    Constructor<?> constructor = yumiInterstitial.getConstructor(Activity.class, String.class, boolean.class);
                    yumiInterstitialInstance = constructor.newInstance(activity, appKey, true);

                    iYumiInterstititalListener = Class.forName("com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener");
                    //获取yumi缓存监听对象
                    if (mYumiListener == null) {
                        // Created once, it keeps the first activity and aggregation listener even
                        // when the instance is rebuilt after a failure.
                        mYumiListener = new YumiListener(mContext, activity, interstitialAggregationAdEventListener, YumiInterstitial.this);
                    }

                    //设置yumi的监听对象
                    Method setInterstitialEventListener = yumiInterstitial.getDeclaredMethod("setInterstitialEventListener", iYumiInterstititalListener);
                    setInterstitialEventListener.invoke(yumiInterstitialInstance, mYumiListener);

                    //开始预加载
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    // The status was set to loading only after construction and listener setup
                    // succeeded, just before the request call.
                    Method requestYumiInterstitial = yumiInterstitial.getDeclaredMethod("requestYumiInterstitial");
                    requestYumiInterstitial.invoke(yumiInterstitialInstance);

                } catch (Exception e) {
                    // Any failure during construction, listener setup or the request sets the
                    // status to 4 and drops the instance, so a later preload builds it again. The
                    // cache request report has already been posted by then.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    yumiInterstitialInstance = null;
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Yumi show: " + ourBlockId + " " + yumiInterstitialInstance);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        try {
            // A finishing activity gets nothing shown and no report.
            if (activity.isFinishing()) {
                Log.e(TAG, "ERROR："+"activity has been destory!!!");
                return;
            }

            // With no instance, for example before the first preload's runnable has run or after
            // it failed, show does nothing.
            if (null != yumiInterstitialInstance) {
                // 调用播放接口上报
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(getOurBlockId(), AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.YumiVersion, "Yumi", AggregationAdConfiguration.InterstitialAd));
                Method showInterstitial = yumiInterstitial.getDeclaredMethod("showInterstitial", boolean.class);
                showInterstitial.invoke(yumiInterstitialInstance, false);
            }

        } catch (NoSuchMethodException e) {
            // Exceptions thrown inside showInterstitial arrive wrapped in
            // InvocationTargetException and are printed here too; runtime exceptions from the code
            // before the call propagate to the caller.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getStatusCode(final String ourBlockId) {
        Log.v(TAG, "Yumi getStatusCode: " + statusCode);
        return statusCode;
    }

    public String getOurBlockId() {
        return mOurBlockId;
    }


}
