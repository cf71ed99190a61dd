/*
 * Wraps the NGA SDK's insert (interstitial) ad in the aggregation layer's BasePlatform contract.
 * preload stores the listener, application context, app key and block ids, and posts a request
 * event. On the UI thread it then builds one NGAInsertProperties bound to a single shared
 * listener. The first show attaches those properties to the SDK. Later shows use the controller
 * handed back through onGetAdController, so preload must run before show. The SDK callbacks update
 * statusCode and forward each event to analytics and to the aggregation listener under
 * mOurBlockId.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAdController;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * @desc 阿里云平台插屏广告
 */
public class AliyunInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Aliyun";

    /**
     * Application context from the first preload only, kept instead of the activity so it can
     * outlive it; analytics posts in every callback read it.
     */
    private Context mContext;

    /**
     * 阿里云平台的广告位ID 与 自己的广告位ID
     */
    private String mBlockId = "";
    /**
     * Own slot id reported to analytics and the aggregation listener; preload and show overwrite
     * it only with non-empty values, so callbacks report the latest one given.
     */
    private String mOurBlockId = "";

    /**
     * 记录广告聚合平台回调给调用方的插屏广告事件
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * 插屏广告控制器
     */
    private NGAInsertController mController;
    /**
     * 插屏广告监听
     */
    private NGAInsertListener mNgaInsertListener;
    /**
     * 插屏广告属性设置
     */
    private NGAInsertProperties mProperties;

    /**
     * 状态
     * <p>
     * 1 准备中
     * 2 已经预加载
     * 3 已展示
     * 4 失败
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    /**
     * 阿里云平台appkey
     */
    private String mAppkey;

    /**
     * True from onShowAd until onCloseAd(boolean); onClickAd reports clicks only while it is true.
     */
    private boolean shown = false;

    /**
     * 是否第一次曝光
     */
    private boolean isFirstShow = true;

    /**
     * Empty or null arguments keep the values stored by an earlier call, so a repeat preload with
     * partial arguments reuses them. Only an empty blockId reaches onAdFailed, and that path
     * leaves statusCode unchanged.
     */
    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String appSecret, String ourBlockId, final InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        Log.v(TAG, "Aliyun preload: " + mBlockId + " " + ourBlockId);

        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }

        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }

        if (!TextUtils.isEmpty(appKey)) {
            mAppkey = appKey;
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // The request event is posted on every call with a non-empty blockId, even when the
        // properties already exist and nothing new is built.
        if (!TextUtils.isEmpty(blockId)) {
            mBlockId = blockId;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                    AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Properties are created once per instance, so an app key or block id passed
                    // after the first build never reaches the SDK.
                    if (mProperties == null) {
                        Log.v(TAG, "自动开始加载");
                        // LOADING is replaced by READY in the same runnable, without waiting for
                        // onReadyAd, so getStatusCode reports ready as soon as the properties
                        // exist.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                        initListener(activity);
                        //创建属性，广告位全选
                        mProperties = new NGAInsertProperties(activity, mAppkey, mBlockId, null);
                        //设置监听
                        mProperties.setListener(mNgaInsertListener);
                        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    }
                }
            });
        } else {
            Log.e(TAG, "广告位为空");
            if (mInterstitialAggregationAdEventListener != null) {
                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
            }
        }
    }

    /**
     * Everything runs on the UI thread, after any runnable that preload posted earlier on the same
     * thread, so mProperties is already set when the first show attaches it.
     */
    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId) {
        Log.v(TAG, "Aliyun show: " + ourBlockId);

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //首次展示时绑定属性，之后用控制器展示
                if (isFirstShow) {
                    // The first call only attaches the properties and posts the show event;
                    // statusCode stays as it is until onShowAd or onErrorAd.
                    Log.v(TAG, "first exposure");
                    isFirstShow = false;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                    //绑定插屏广告
                    NGASDK ngasdk = NGASDKFactory.getNGASDK();
                    ngasdk.attach(mProperties);
                } else {
                    // The controller exists only after onGetAdController has fired. Without it the
                    // show fails with FAILED, and onAdFailed gets this call's ourBlockId argument,
                    // which may be empty, rather than the stored id.
                    if (mController != null) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                        //展示插屏广告
                        mController.showAd();
                    } else {
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if (mInterstitialAggregationAdEventListener != null) {
                            mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                        }
                    }
                }
            }
        });
    }

    /**
     * ourBlockId is ignored; each instance keeps one status for its single slot.
     */
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Aliyun getStatusCode: " + statusCode);
        return statusCode;
    }

    /**
     * The listener is created once and reused, and it captures the activity from the first call,
     * so every later callback reports that activity.
     */
    private void initListener(final Activity activity) {
        if (mNgaInsertListener == null) {
            mNgaInsertListener = new NGAInsertListener() {
                /**
                 * 初始化完成的回调
                 */
                @Override
                public void onInitFinish() {
                    Log.v(TAG, "onInitFinish");
                }

                /**
                 * 广告准备完成的回调
                 */
                @Override
                public void onReadyAd() {
                    Log.v(TAG, "onReadyAd");
                    // READY is set again here, though preload may already have set it; the
                    // cache-ready event and callback fire on each SDK ready notice.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                    }
                }

                /**
                 * 获得广告控制器的回调
                 */
                @Override
                public void onGetAdController(NGAdController ngAdController) {
                    Log.v(TAG, "onGetAdController");
                    // Stored for later show calls; the cast assumes the SDK delivers an insert
                    // controller to this listener.
                    mController = (NGAInsertController) ngAdController;
                }

                /**
                 * 广告展示时的回调
                 */
                @Override
                public void onShowAd() {
                    Log.v(TAG, "onShowAd");
                    shown = true;
                    // FINISHED marks the ad as displayed; nothing in this class resets it except
                    // onErrorAd or a failed show.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                    }
                }

                /**
                 * 点击广告回调，只在广告展示中上报
                 */
                @Override
                public void onClickAd() {
                    Log.v(TAG, "onClickAd");
                    // Clicks that arrive outside a display window, before onShowAd or after a
                    // close, are dropped without any event.
                    if (shown) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                        if (mInterstitialAggregationAdEventListener != null) {
                            mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                        }
                    }
                }

                /**
                 * 关闭广告的回调
                 */
                @Override
                public void onCloseAd(boolean b) {
                    Log.v(TAG, "onCloseAd");
                    // Clearing the flag makes later clicks go unreported until the next onShowAd.
                    shown = false;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.InterstitialAd));
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                    }
                }

                /**
                 * 关闭广告的回调
                 *
                 * @return 固定返回 false
                 */
                @Override
                public boolean onCloseAd() {
                    Log.v(TAG, "onCloseAd");
                    return false;
                }

                /**
                 * 广告错误回调
                 *
                 * @param i 错误码
                 * @param s 错误信息
                 */
                @Override
                public void onErrorAd(int i, String s) {
                    Log.v(TAG, "onErrorAd: " + i + "   " + s);
                    // Any error code sets FAILED and notifies failure; no analytics event is
                    // posted for errors.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                    }
                }
            };
        }
    }
}
