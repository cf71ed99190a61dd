/*
 * Adapts the Chartboost SDK's interstitial to the BasePlatform contract. preload stores the
 * listener, activity and block ids, checks the credentials and posts a request report. Then, on
 * the UI thread, it registers this adapter under its location, starts the SDK once, and either
 * marks the ad ready or asks the SDK to cache it. The SDK answers through one static delegate,
 * which looks up the location in the shared map and hands the event to this adapter's private
 * handlers; these set statusCode, post reports and call the listener.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.util.HashMap;

/**
 * Chartboost插屏广告. appKey is the Chartboost app id, appSecret the app signature and blockId the
 * location (an empty one means CBLocation.LOCATION_DEFAULT). statusCode is 0 before any preload, 1
 * while caching, 2 when cached, 3 after display and 4 on failure.
 */
public class ChartBoostInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Chartboost";

    /**
     * The SDK runs once per process with one delegate, while the factory makes one adapter per
     * config entry. So the SDK is started by the first preload only, and one static delegate hands
     * each callback to the adapter that last preloaded that location. Used on the UI thread only.
     */
    private static boolean sStarted = false;
    /**
     * Maps each location to the adapter that last preloaded it. A later preload for the same
     * location replaces the entry, so only that adapter receives the location's callbacks.
     */
    private static final HashMap<String, ChartBoostInterstitial> sAdapters = new HashMap<String, ChartBoostInterstitial>();
    /**
     * Each callback logs, then forwards by location; a location missing from the map is only
     * logged.
     */
    private static final ChartboostDelegate sDelegate = new ChartboostDelegate() {
        @Override
        public void didCacheInterstitial(String location) {
            Log.v(TAG, "didCacheInterstitial: " + location);
            ChartBoostInterstitial adapter = sAdapters.get(location);
            if (adapter != null) {
                adapter.onCached();
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Log.v(TAG, "didFailToLoadInterstitial: " + location + " " + error);
            ChartBoostInterstitial adapter = sAdapters.get(location);
            if (adapter != null) {
                adapter.onFailed();
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            Log.v(TAG, "didDisplayInterstitial: " + location);
            ChartBoostInterstitial adapter = sAdapters.get(location);
            if (adapter != null) {
                adapter.onDisplayed();
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            Log.v(TAG, "didClickInterstitial: " + location);
            ChartBoostInterstitial adapter = sAdapters.get(location);
            if (adapter != null) {
                adapter.onClicked();
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            Log.v(TAG, "didDismissInterstitial: " + location);
            ChartBoostInterstitial adapter = sAdapters.get(location);
            if (adapter != null) {
                adapter.onDismissed();
            }
        }
    };

    private Context mContext;
    private Activity mActivity;
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0 default 1 loading  2 loaded  3.show 4.fail
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Starts as the SDK default, so show has a location to check even before any preload sets one
     * from blockId.
     */
    private String mLocation = CBLocation.LOCATION_DEFAULT;
    /**
     * Stays as it is when preload or show passes an empty ourBlockId, so reports and listener
     * calls carry the last non-empty id given.
     */
    private String mOurBlockId = "";
    // Set by a display and cleared by the dismiss, so each display reports one close.
    private boolean mDisplayed = false;

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, final String appSecret,
                        String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        // 判断插件是否存在
        try {
            // When the SDK is not packaged, forName throws and preload returns with statusCode
            // untouched.
            Class<?> chartboost = Class.forName("com.chartboost.sdk.Chartboost");
            if (chartboost == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Chartboost preload: " + activity + " " + appKey + " " + blockId + " " + ourBlockId);

        // A null listener keeps the one set by an earlier preload.
        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // Set before the credential check, so even a failed preload leaves the activity and
        // context used by later callbacks and reports.
        mActivity = activity;
        mContext = activity.getApplicationContext();

        // Chartboost needs both the app id and the app signature.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e(TAG, "Chartboost appKey or appSecret error");
            // Status 4 here comes without an onAdFailed call; the caller sees it only through
            // getStatusCode.
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        }
        // For example, blockId "" gives CBLocation.LOCATION_DEFAULT, while any non-empty blockId
        // is used as the location name as given.
        mLocation = TextUtils.isEmpty(blockId) ? CBLocation.LOCATION_DEFAULT : blockId;

        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));

        // Registration, SDK start and caching all run on the UI thread, where the delegate's
        // lookups also happen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registered before the start and the cache request, so any callback they raise
                // already finds this adapter.
                sAdapters.put(mLocation, ChartBoostInterstitial.this);
                // Only the first preload's appKey, appSecret and activity start the SDK; later
                // preloads reuse that session whatever credentials they pass.
                if (!sStarted) {
                    sStarted = true;
                    Chartboost.startWithAppId(activity, appKey, appSecret);
                    Chartboost.setDelegate(sDelegate);
                    Chartboost.onCreate(activity);
                    Chartboost.onStart(activity);
                }
                // If the SDK already holds an ad for the location, status goes straight to 2, with
                // no cache-ready report and no onCacheReady on this path.
                if (Chartboost.hasInterstitial(mLocation)) {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                } else {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                    // Status stays 1 until didCacheInterstitial moves it to 2 or
                    // didFailToLoadInterstitial moves it to 4.
                    Chartboost.cacheInterstitial(mLocation);
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Chartboost show: " + activity + " " + blockId + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // The check runs on the UI thread, the same thread where the delegate callbacks change
        // statusCode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown, and nothing reported, unless the location holds a cached ad.
                if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY && Chartboost.hasInterstitial(mLocation)) {
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));
                    // statusCode stays 2 here; only didDisplayInterstitial moves it to 3.
                    Chartboost.showInterstitial(mLocation);
                }
            }
        });
    }

    /**
     * ourBlockId is only logged; the adapter keeps one status for its single location.
     */
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Chartboost getStatusCode: " + ourBlockId + " " + statusCode);
        return statusCode;
    }

    /**
     * Sets 2 before notifying, so a listener that calls show from onCacheReady passes the ready
     * check.
     */
    private void onCached() {
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
        }
    }

    /**
     * A load failure posts no report; it only sets the status and calls the listener.
     */
    private void onFailed() {
        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
        }
    }

    /**
     * Sets mDisplayed so that the next dismiss reports one close.
     */
    private void onDisplayed() {
        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        mDisplayed = true;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdShow(mActivity, mOurBlockId);
        }
    }

    private void onClicked() {
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
        }
    }

    /**
     * A dismiss with no display before it posts nothing. For example, display, dismiss, dismiss
     * gives one close report and one onAdClose.
     */
    private void onDismissed() {
        if (!mDisplayed) {
            return;
        }
        mDisplayed = false;
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.ChartboostVersion, "Chartboost", AggregationAdConfiguration.InterstitialAd));
        if (mInterstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener.onAdClose(mActivity, mOurBlockId);
        }
    }
}
