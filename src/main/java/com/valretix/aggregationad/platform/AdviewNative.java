/*
 * Loads one native ad through the Adview SDK, copies it into the aggregation's own NativeAdBean,
 * has NativeDownloadManager fetch its assets, and on success stores it in NativeCacheManager for a
 * later show. preload must run before show and click, because it creates the SDK object and stores
 * the context that every analytics event is posted with. All callbacks write the shared
 * statusCode: LOADING when a request starts, READY only after the asset download succeeds, FAILED
 * on any error, and FINISHED once show runs. Listener calls go out on ready, failure, show and
 * click.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.kuaiyou.adnative.AdViewNative;
import com.kuaiyou.interfaces.NativeAdCallBack;
import com.kuaiyou.obj.NativeAdBean;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.download.NativeDownloadManager;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.nativead.NativeCacheManager;

import java.util.List;

/**
 * 原生插屏的KY(Adview)实现
 */
public class AdviewNative extends BaseNativePlatform {

    private static final String TAG = "InterstitialAd_Adview_Native";

    private Context mContext;
    private Activity mActivity;
    private AdViewNative adViewNative;
    private NativeAdBean nativeAdBean;
    /**
     * A single status serves every block id; getStatusCode ignores its argument and returns this
     * value.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Only the first non-null listener passed to preload is kept; later listeners are ignored.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Holds the latest non-empty ourBlockId; events and listener calls made before one is given
     * carry "".
     */
    private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret,
        String ourBlockId, InterstitialAggregationAdEventListener listener) {
        // When the SDK is not on the classpath, Class.forName throws and preload returns before
        // any state change, event or listener call, so the status stays at its previous value.
        try {
            Class adview = Class.forName("com.kuaiyou.adnative.AdViewNative");
            if (adview == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, "Adview_Native preload: " + appKey + " " + blockId + " " + ourBlockId);

        // 保存回调
        if (mInterstitialAggregationAdEventListener == null) {
            mInterstitialAggregationAdEventListener = listener;
        }

        if (mContext == null) {
            // Only the first activity and its application context are stored: the context for every
            // later event report, the activity for every listener call.
            mActivity = activity;
            mContext = activity.getApplicationContext();
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // The request event is posted on every preload call, including repeat requests on an
        // existing SDK object.
        AnalysisBuilder.getInstance().postEvent(mContext,
            InterstitalAggregationSDK.getInstance()
                .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.NativeAd));

        // The SDK object is built once, so every later request uses the first call's activity,
        // appKey and blockId; only requestAd is repeated.
        if (adViewNative == null) {
            adViewNative = new AdViewNative(activity, appKey, blockId, new NativeAdCallBack() {
                @Override
                public void onNativeAdReceived(List ads) {
                    Log.v(TAG, "onNativeAdReceived: " + ads.size());

                    // Only the first ad of the list is used; an empty list leaves the earlier bean
                    // in place, and fails the load when there is none yet.
                    if (ads.size() > 0) {
                        nativeAdBean = (NativeAdBean) ads.get(0);
                    }
                    if (nativeAdBean == null) {
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if (mInterstitialAggregationAdEventListener != null) {
                            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
                        }
                        return;
                    }

                    // The aggregation bean carries the block id and platform name so the cache and
                    // show path can route it back. clickUrl is left empty because clicks go
                    // through click(), which reports by adId.
                    com.valretix.aggregationad.bean.NativeAdBean nativeAdBeanTemp = new com.valretix.aggregationad.bean.NativeAdBean();
                    nativeAdBeanTemp.platformName = "Adview";
                    nativeAdBeanTemp.ourBlockId = mOurBlockId;
                    nativeAdBeanTemp.title = nativeAdBean.getTitle();
                    nativeAdBeanTemp.desc = nativeAdBean.getDesc();
                    nativeAdBeanTemp.iconUrl = nativeAdBean.getIconUrl();
                    nativeAdBeanTemp.imageUrl = nativeAdBean.getImageUrl();
                    nativeAdBeanTemp.clickUrl = "";
                    nativeAdBeanTemp.adId = nativeAdBean.getAdId();

                    // 下载资源
                    NativeDownloadManager.getInstance()
                        .download(mContext, mOurBlockId, nativeAdBeanTemp,
                            new InterstitalDownloadListener() {
                                @Override
                                public void onDownloadSucceeded(
                                    com.valretix.aggregationad.bean.NativeAdBean nativeBean) {
                                    Log.v(TAG, "onDownloadSucceeded");
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;

                                    AnalysisBuilder.getInstance().postEvent(mContext,
                                        InterstitalAggregationSDK.getInstance()
                                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_NATIVE_AD_CACHE_READY, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.NativeAd));

                                    // The bean handed back by the download manager is cached, not
                                    // the local copy built above.
                                    NativeCacheManager.getInstance().putNativeBean(nativeBean);
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(com.valretix.aggregationad.bean.NativeAdBean nativeAdBean) {
                                    Log.v(TAG, "onDownloadFailed");
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
                                    }
                                }
                            });
                }

                @Override
                public void onNativeAdReceiveFailed(String error) {
                    Log.v(TAG, "onNativeAdReceiveFailed: " + error);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
                    }
                }

                @Override
                public void onDownloadStatusChange(int status) {
                    Log.v(TAG, "onDownloadStatusChange: " + status);
                }
            });

            // Both branches mark LOADING before the request; the status stays LOADING until one of
            // the SDK or download callbacks fires.
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            adViewNative.requestAd();
        } else {
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            adViewNative.requestAd();
        }
    }

    @Override
    public void show(Activity activity, String ourBlockId, com.valretix.aggregationad.bean.NativeAdBean nativeAdBean,
        View view) {
        Log.v(TAG, "adview_native show: " + adViewNative);

        // FINISHED is set even when the SDK object is missing, so a shown ad is not reported ready
        // again until a new preload succeeds.
        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;

        if (adViewNative != null) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_SHOW, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.NativeAd));

            // The impression is reported with the adId copied from the SDK ad when the passed bean
            // was built.
            adViewNative.reportImpression(nativeAdBean.adId);
        }

        if (mInterstitialAggregationAdEventListener != null) {
            // Unlike the other callbacks, this passes the caller's activity and the bean's own
            // ourBlockId instead of the stored ones.
            mInterstitialAggregationAdEventListener.onAdShow(activity, nativeAdBean.ourBlockId);
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "getStatusCode: " + statusCode);
        return statusCode;
    }

    /**
     * Nothing needs unbinding because click and impression are reported by adId, not through a
     * bound view.
     */
    @Override
    public void unbindView(View view, com.valretix.aggregationad.bean.NativeAdBean nativeAdBean) {

    }

    @Override
    public void click(View view, com.valretix.aggregationad.bean.NativeAdBean nativeAdBean) {
        Log.v(TAG, "adview_native click: " + adViewNative);

        // Before the first preload there is no SDK object, so a click sends neither the event nor
        // the listener call.
        if (adViewNative != null) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_CLICK, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.NativeAd));

            adViewNative.reportClick(nativeAdBean.adId);
            if (mInterstitialAggregationAdEventListener != null) {
                mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
            }
        }
    }
}
