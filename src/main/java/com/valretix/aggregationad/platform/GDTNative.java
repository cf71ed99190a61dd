/*
 * Adapts the NativeAD SDK to the native-ad platform contract: preload checks that the SDK class
 * exists, stores the context, listener and block id, posts a request event and asks the SDK for
 * one ad. When the ad arrives, its first entry becomes the current data ref and is copied into a
 * NativeAdBean whose images are then downloaded. A successful download marks the status ready,
 * caches the bean in NativeCacheManager and fires onCacheReady, while every failure path sets the
 * failed status and fires onAdFailed. show() records an exposure on the current ref and files it
 * by title plus desc, and click() later looks it up by the same key, so a click is reported only
 * after a matching show.
 */
package com.valretix.aggregationad.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.download.NativeDownloadManager;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.nativead.NativeCacheManager;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.HashMap;
import java.util.List;

public class GDTNative extends BaseNativePlatform{
    private static final String TAG = "InterstitialAd_GDT_Native";

    // statusCode: 4-失败 3-已经展示 2-缓存完成 1-正在缓存 0-初始化
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private String mOurBlockId = "";
    private Context mContext;
    private Activity mActivity;
    private NativeAD nativeAD;
    /**
     * Holds only the most recent ad; each load replaces it, and show() exposes whichever ref is
     * current at that moment.
     */
    private NativeADDataRef nativeADDataRef;
    /**
     * Keyed by title concatenated with desc, so click() can find the ref from a bean's copied
     * fields; two ads with equal title and desc share one slot, and the later replaces the
     * earlier.
     */
    private HashMap<String,NativeADDataRef> mShownDataRefs = new HashMap<>();
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret, final String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        try {
            // Class.forName throws when the SDK is absent from the classpath, so the catch returns
            // before any state, status or listener is touched.
            Class clazz = Class.forName("com.qq.e.ads.nativ.NativeAD");
            if (null == clazz) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "GDT_Native preload: "+appKey+" "+blockId+" "+ourBlockId);
        if (null != interstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        // The activity and context are captured only on the first preload; later calls keep the
        // first activity's values, which click() also uses for its callback.
        if (null == mContext) {
            mActivity = activity;
            mContext = activity.getApplicationContext();
        }
        // An empty ourBlockId keeps the previously stored id, which all report events and the
        // click callback use.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        //上报事件
        AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_REQUEST_NATIVE_AD,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.NativeAd));
        // The NativeAD and its listener are built once and reused, so later preloads only reset
        // the status and request one more ad; the listener keeps the activity and ourBlockId
        // captured on the first call and reports those values.
        if (null != nativeAD) {
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            nativeAD.loadAD(1);
        } else {
            nativeAD = new NativeAD(activity, appKey, blockId, new NativeAD.NativeAdListener() {
                @SuppressLint("LongLogTag")
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    Log.v(TAG, "onADLoaded: "+list.size());
                    // Only the first ad of the batch is used; an empty list is treated as a
                    // failure, the same way as onNoAD.
                    if (list.size()>0) {
                        nativeADDataRef = list.get(0);
                        final NativeAdBean nativeAdBean = new NativeAdBean();
                        nativeAdBean.platformName = "GDT";
                        nativeAdBean.ourBlockId = ourBlockId;
                        nativeAdBean.iconUrl = nativeADDataRef.getIconUrl();
                        nativeAdBean.imageUrl = nativeADDataRef.getImgUrl();
                        nativeAdBean.title = nativeADDataRef.getTitle();
                        nativeAdBean.desc = nativeADDataRef.getDesc();
                        // No click URL or ad id is supplied for this platform, because clicks are
                        // sent through the stored data ref in click().
                        nativeAdBean.clickUrl = "";
                        nativeAdBean.adId = "";
                        // 下载图片
                        NativeDownloadManager.getInstance().download(mContext, mOurBlockId, nativeAdBean, new InterstitalDownloadListener() {

                            @SuppressLint("LongLogTag")
                            @Override
                            public void onDownloadSucceeded(NativeAdBean nativeBean) {
                                Log.v(TAG, "onDownloadSucceeded: "+mOurBlockId);
                                statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                //上报事件
                                AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_NATIVE_AD_CACHE_READY,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.NativeAd));
                                NativeCacheManager.getInstance().putNativeBean(nativeBean);
                                if (null != mInterstitialAggregationAdEventListener) {
                                    mInterstitialAggregationAdEventListener.onCacheReady(activity, ourBlockId);
                                }
                            }

                            @SuppressLint("LongLogTag")
                            @Override
                            public void onDownloadFailed(NativeAdBean nativeBean) {
                                Log.v(TAG, "onDownloadFailed");
                                statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                if (null != mInterstitialAggregationAdEventListener) {
                                    mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                                }
                            }
                        });
                    } else {
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if (null != mInterstitialAggregationAdEventListener) {
                            mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                        }
                    }
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onNoAD(int i) {
                    Log.v(TAG, "onNoAD: "+i);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (null != mInterstitialAggregationAdEventListener) {
                        mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                }

                @SuppressLint("LongLogTag")
                @Override
                public void onADError(NativeADDataRef nativeADDataRef, int i) {
                    Log.v(TAG, "onADError: "+i);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (null != mInterstitialAggregationAdEventListener) {
                        mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
                    }
                }
            });
            // The status is set before loadAD, so a poll during the request sees loading instead
            // of the previous result.
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            nativeAD.loadAD(1);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void show(Activity activity, String blockId, NativeAdBean nativeAdBean, View view) {
        Log.v(TAG, "show: "+view);
        // An exposure is recorded only when there is a view and a loaded ref, but the status
        // change, show event and onAdShow still fire; nativeAdBean must be non-null because its
        // ourBlockId is read for the callback.
        if (null != view && null != nativeADDataRef) {
            nativeADDataRef.onExposured(view);
            // For title "A" and desc "B" the key is "AB", the same string click() builds from the
            // bean, since the bean's title and desc were copied from this ref.
            mShownDataRefs.put(nativeADDataRef.getTitle()+nativeADDataRef.getDesc(),nativeADDataRef);
        }
        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        //上报事件
        AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_SHOW,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.NativeAd));
        if (null != mInterstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener.onAdShow(activity, nativeAdBean.ourBlockId);
        }
    }

    @Override
    public void unbindView(View view, NativeAdBean nativeAdBean) {

    }

    @SuppressLint("LongLogTag")
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "getStatusCode: "+statusCode);
        // The ourBlockId argument is ignored, since a single instance tracks a single status.
        return statusCode;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void click(View view, NativeAdBean nativeAdBean) {
        Log.v(TAG, "click: "+view);
        // mShownDataRefs is set at its declaration and never reassigned. A click only takes effect when
        // show() registered an ad under the same title+desc. Otherwise nothing is reported and no
        // event is sent.
        if (null != view && null != mShownDataRefs) {
            NativeADDataRef shownDataRef = mShownDataRefs.get(nativeAdBean.title+nativeAdBean.desc);
            if (null != shownDataRef) {
                shownDataRef.onClicked(view);
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_CLICK,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.NativeAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    // The callback uses the activity from the first preload and the stored block
                    // id, not anything derived from the clicked view.
                    mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
                }
            }
        }
    }
}
