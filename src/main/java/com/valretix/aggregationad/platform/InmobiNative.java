/*
 * Adapts the InMobi native ad SDK to the aggregation layer's native-ad platform methods. preload
 * creates one InMobiNative on the UI thread and starts a load. The load listener parses the ad's
 * JSON content into a NativeAdBean and hands it to NativeDownloadManager. Only when that download
 * succeeds is the bean put in NativeCacheManager and the block reported ready. show binds the
 * host's view to the loaded ad and marks the slot finished, click reports the click and opens the
 * bean's clickUrl in the activity remembered by show, and unbindView detaches the view again. One
 * statusCode field, written from these callbacks, is what getStatusCode returns.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.sdk.InMobiSdk;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.download.NativeDownloadManager;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.nativead.NativeCacheManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a single InMobiNative, listener and our-block id, so each preload after the
 * first reloads the same ad rather than creating a new one.
 */
public class InmobiNative extends BaseNativePlatform {

    private static final String TAG = "InterstitialAd_Inmobi_Native";

    /**
     * Created by the first preload that has both an app key and a block id, then reused by every
     * later preload; show, click and unbindView do nothing while it is null.
     */
    private InMobiNative inMobiNative;
    /**
     * Numeric InMobi placement id parsed from blockId; a non-numeric id such as "12a" becomes 0,
     * and the ad is still created with that value.
     */
    private long realBlockId;
    /**
     * Set only by show when it gets a non-null activity; click uses it both for the click callback
     * and to start the landing page, so click depends on show having run first.
     */
    private Activity mActivity;
    /**
     * Shared lifecycle state: LOADING when a load starts, READY after the creative download,
     * FAILED on a load, parse or download failure, and FINISHED after show.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Kept from the first preload that supplies one; listeners passed to later preload calls are
     * ignored.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    private Context mContext;
    /**
     * Our block id used in every analytics event and callback; a later preload with a non-empty id
     * replaces it, while an empty one keeps the old value.
     */
    private String mOurBlockId = "";


    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String appSecret, final String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        // Returns early when the InMobi SDK classes are not on the classpath, because
        // Class.forName then throws and nothing below can run.
        try {
            Class<?> targetClass = Class.forName("com.inmobi.ads.InMobiNative");
            if (targetClass == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Inmobi_Native preload: " + appKey + " " + blockId + " " + ourBlockId);
        if (mInterstitialAggregationAdEventListener == null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        if (mContext == null) {
            // Only the application context is kept, and it is what every analytics post in this
            // class receives.
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // SDK init, ad creation and load all run on the activity's UI thread; preload itself
        // returns before any of it happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inMobiNative == null) {
                    // A missing app key or block id only logs: no ad is created, statusCode is
                    // left as it was and the listener is not told.
                    if (TextUtils.isEmpty(appKey)) {
                        Log.v(TAG, "Inmobi appkey error!!!");
                    } else if (TextUtils.isEmpty(blockId)) {
                        Log.v(TAG, "Inmobi blockId error!!!");
                    } else {
                        try {
                            realBlockId = Long.valueOf(blockId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            realBlockId = 0;
                        }
                        // Initialisation and log level are set only here, right before the ad is
                        // first built, so each instance initialises the SDK once.
                        InMobiSdk.init(activity, appKey);
                        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.ERROR);
                        inMobiNative = new InMobiNative(activity, realBlockId, new InMobiNative.NativeAdListener() {
                            @Override
                            public void onAdLoadSucceeded(final InMobiNative inMobiNative) {
                                Log.v(TAG, "onAdLoadSucceeded: " + mOurBlockId);
                                try {
                                    // title, description and landingURL are required. If any is
                                    // missing, the outer catch fails the load.
                                    JSONObject ad = new JSONObject((String) inMobiNative.getAdContent());
                                    Log.v(TAG, "InMobiNative getAdContent： " + ad.toString());
                                    final NativeAdBean nativeAdBean = new NativeAdBean();
                                    nativeAdBean.platformName = "Inmobi";
                                    nativeAdBean.ourBlockId = mOurBlockId;
                                    nativeAdBean.title = ad.getString("title");
                                    nativeAdBean.desc = ad.getString("description");
                                    try {
                                        // Icon and screenshots are read as strings and parsed
                                        // again as JSON objects holding a url field; any failure
                                        // there leaves that URL empty instead of failing the whole
                                        // ad.
                                        JSONObject iconJSONObject = new JSONObject(ad.getString("icon"));
                                        nativeAdBean.iconUrl = iconJSONObject.getString("url");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        nativeAdBean.iconUrl = "";
                                    }
                                    try {
                                        JSONObject imageJSONObject = new JSONObject(ad.getString("screenshots"));
                                        nativeAdBean.imageUrl = imageJSONObject.getString("url");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        nativeAdBean.imageUrl = "";
                                    }
                                    nativeAdBean.clickUrl = ad.getString("landingURL");
                                    // No ad id is taken from the InMobi content, so it is left
                                    // empty.
                                    nativeAdBean.adId = "";
                                    // The ad counts as loaded only after the download manager
                                    // succeeds; until then getStatusCode keeps returning LOADING.
                                    NativeDownloadManager.getInstance().download(activity, mOurBlockId, nativeAdBean, new InterstitalDownloadListener() {

                                        @Override
                                        public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                                            Log.v(TAG, "onDownloadSucceeded");
                                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_NATIVE_AD_CACHE_READY, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.NativeAd));
                                            // The bean is cached before onCacheReady fires, so a
                                            // host that reads the cache inside that callback
                                            // already finds it.
                                            NativeCacheManager.getInstance().putNativeBean(nativeAdBean);
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                                            }
                                        }

                                        @Override
                                        public void onDownloadFailed(NativeAdBean nativeAdBean) {
                                            Log.v(TAG, "onDownloadFailed");
                                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                            if (mInterstitialAggregationAdEventListener != null) {
                                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                                    }
                                }
                            }

                            @Override
                            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                                Log.v(TAG, "onAdLoadFailed: " + inMobiAdRequestStatus.getMessage() + " " + inMobiAdRequestStatus.getStatusCode());
                                statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                if (mInterstitialAggregationAdEventListener != null) {
                                    mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                                }
                            }

                            @Override
                            public void onAdDisplayed(InMobiNative inMobiNative) {
                                Log.v(TAG, "onAdDisplayed");
                            }

                            @Override
                            public void onAdDismissed(InMobiNative inMobiNative) {
                                Log.v(TAG, "onAdDismissed");
                            }

                            @Override
                            public void onUserLeftApplication(InMobiNative inMobiNative) {
                                Log.v(TAG, "onUserLeftApplication");
                            }
                        });
                        // Status and the request event are recorded before load() is called, and
                        // the listener above later replaces LOADING with READY or FAILED.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.NativeAd));
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("iem", "000000000000000");
                        // Extras are set only when the ad is created; reloads through the else
                        // branch keep them.
                        inMobiNative.setExtras(map);
                        inMobiNative.load();
                    }
                } else {
                    // Reload path: the existing ad and its listener are reused, so the same
                    // callbacks parse, download and cache the new content.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.NativeAd));
                    inMobiNative.load();
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId, NativeAdBean nativeAdBean, View view) {
        Log.v(TAG, "Inmobi_Native show");
        if (activity != null) {
            mActivity = activity;
        }
        // Binding needs both a view and an ad; without them nothing is bound, but the status still
        // becomes FINISHED and onAdShow still fires.
        if (view != null && inMobiNative != null) {
            try {
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_SHOW, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.NativeAd));
                Log.v(TAG, "Inmobi_Native bind view: " + view + "   inMobiNative:" + inMobiNative);
                // A bind failure is only logged, so the show callback below is still delivered.
                InMobiNative.bind(view, inMobiNative);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        if (mInterstitialAggregationAdEventListener != null) {
            // The callback takes the block id from the bean rather than mOurBlockId, so
            // nativeAdBean must not be null here.
            mInterstitialAggregationAdEventListener.onAdShow(activity, nativeAdBean.ourBlockId);
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "getStatusCode: " + statusCode);
        // The ourBlockId argument is not used; one status covers the whole instance.
        return statusCode;
    }

    @Override
    public void click(View view, NativeAdBean nativeAdBean) {
        Log.v(TAG, "Inmobi_Native click view: " + view + "   inMobiNative:" + inMobiNative);
        // Before any ad exists a click is ignored entirely, with no event and no navigation.
        if (inMobiNative != null) {
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_NATIVE_AD_CLICK, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.NativeAd));
            // The click is only reported to InMobi here; the landing page is opened by the intent
            // below from the clickUrl that came from landingURL.
            inMobiNative.reportAdClick(null);
            if (mInterstitialAggregationAdEventListener != null) {
                mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
            }
            try {
                // ACTION_VIEW lets the system choose a handler for the URL; any exception from
                // starting it, such as no app able to open it, is logged and dropped.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAdBean.clickUrl)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unbindView(View view, NativeAdBean nativeAdBean) {
        Log.v(TAG, "Inmobi_Native unbindView view: " + view + " inMobiNative:" + inMobiNative);
        // Unbinding mirrors the bind in show and is skipped when no view is given or no ad was
        // ever created.
        if (view != null && inMobiNative != null) {
            try {
                InMobiNative.unbind(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
