/*
 * Wraps the Lestore video SDK behind VideoBasePlatform. preload first checks that the SDK class is
 * present. On the first call it initialises the SDK and creates and loads one VideoAdvert on the
 * UI thread. Later calls reload that same advert unless a load is already under way. show posts a
 * show event and plays the advert on the UI thread. The LenovoListener callbacks move mStatusCode
 * between loading, ready, failed and finished, post analytics events, and pass results to the
 * VideoEventListener stored by the latest preload. isReward is shared between callbacks and
 * decides whether dismiss reports a reward.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lestore.ad.sdk.LestoreAD;
import com.lestore.ad.sdk.VideoAdvert;
import com.lestore.ad.sdk.listener.VideoAdvertListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

public class LenovoVideo extends VideoBasePlatform {
    private final static String TAG = "VideoAd_Lenovo";
    /**
     * Starts at INIT. preload sets LOADING, LenovoListener sets READY or FAILED, and show sets
     * FINISHED as soon as it asks for playback.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private Activity mActivity;
    private Context mContext;
    private String mAppKey;
    private VideoEventListener mVideoEventListener;
    private VideoAdvert mVideoAdvert;
    private String mAppBlockId;
    private LenovoListener mLenovoListener;
    private boolean isReward;//现在yes表示是奖励
    public static final String CLASS_NAME = "com.lestore.ad.sdk.VideoAdvert";

    @Override
    public String getPlatformName() {
        return "LenovoAd";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Releases the SDK advert if preload has created one.
     */
    public void onDestroy() {
        if (mVideoAdvert != null) {
            mVideoAdvert.destroy();
        }
    }

    @Override
    public void preload(Activity pActivity, String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        // Class.forName throws when the Lestore SDK is not on the classpath. The catch then
        // returns before any field is touched, so the platform stays in INIT.
        try {
            Class<?> lenovo = Class.forName(CLASS_NAME);
            if (lenovo == null) {
                Log.v(TAG, "Lenovo is not exist!");
                throw new RuntimeException("Lenovo is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Lenovo preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        if (pActivity == null) {
            return;
        }
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mAppKey = pAppkey;
        // mLenovoListener is only created inside the UI-thread setup below, so null here means
        // first-time setup. Inside the Runnable, SDK init must come before the advert is built and
        // loaded.
        if (mLenovoListener == null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LestoreAD.init(mContext);
                    mLenovoListener = new LenovoListener();
                    mVideoAdvert = new VideoAdvert(mActivity, pBlockId, mLenovoListener);
                    mVideoAdvert.loadVideoAd();
                }
            });
            // LOADING is set right after the Runnable is queued, before it runs. The else branch
            // on later calls can therefore see that a load is in progress.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
        } else if (mStatusCode != AggregationAdConfiguration.STATUS_CODE_LOADING && mVideoAdvert != null) {
            mVideoAdvert.loadVideoAd();
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pAppBlockId) {
        // An empty id keeps the previous mAppBlockId, which the listener callbacks also report
        // with.
        if (!TextUtils.isEmpty(pAppBlockId)) {
            mAppBlockId = pAppBlockId;
        }
        // mActivity is set only by a preload that got past its checks, so show does nothing before
        // such a preload.
        if (mActivity != null) {
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mAppBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoAdvert != null) {
                        mVideoAdvert.showVideoAd();
                    }
                    // FINISHED is set even when mVideoAdvert is still null and nothing was shown.
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                }
            });
        }
    }

    private class LenovoListener implements VideoAdvertListener {

        @Override
        public void onVideoRequestSuccess() {
            Log.d(TAG, "onVideoRequestSuccess");
            // READY is recorded and reported to analytics, but the VideoEventListener is not told
            // here.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mAppBlockId, AggregationAdConfiguration.POST_VIDEO_READY, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
        }

        @Override
        public void onVideoRequestFailed(String message) {
            Log.d(TAG, "onVideoRequestFailed-->" + message);
            // FAILED lets the next preload take the reload branch. Clearing isReward keeps a
            // failed load from granting a reward.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (null != mVideoEventListener)
                mVideoEventListener.onVideoFailed(mActivity, mAppBlockId);
            isReward = false;
        }

        @Override
        public void onVideoShowSuccess() {
            Log.d(TAG, "onVideoShowSuccess");
            // The reward is granted as soon as the advert displays; onVideoDismiss reads this
            // flag.
            isReward = true;
        }

        @Override
        public void onVideoDismiss() {
            Log.d(TAG, "onVideoDismiss");
            // The start event, the optional reward event and the end event are all posted at
            // dismiss time, in that order. The listener then hears started and finished back to
            // back. isReward is reset afterwards, so the next advert begins without a reward.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mAppBlockId, AggregationAdConfiguration.POST_START_VIDEO, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mAppBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
            }
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mAppBlockId, AggregationAdConfiguration.POST_END_VIDEO, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mAppBlockId);
                mVideoEventListener.onVideoFinished(mActivity, mAppBlockId, isReward);
            }
            isReward = false;
        }
    }
}
