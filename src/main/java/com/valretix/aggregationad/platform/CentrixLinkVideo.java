/*
 * Adapts the CentrixLink video SDK to VideoBasePlatform. preload first checks by reflection that
 * the SDK class can be loaded, then records the activity, listener and block id. On the first call
 * it starts the shared SDK and registers an inner listener; on later calls it reads readiness
 * straight from the SDK. The inner listener's callbacks move mStatusCode between states and
 * forward each event both to the VideoEventListener and to AnalysisBuilder reports. show plays
 * only in READY state, and the id it receives tags every later report and callback.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.centrixlink.SDK.Centrixlink;
import com.centrixlink.SDK.CentrixlinkVideoADListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

import java.util.Map;

public class CentrixLinkVideo extends VideoBasePlatform {
    /**
     * Loaded by preload's reflective check, so a build without the SDK skips preload instead of
     * failing.
     */
    public static final String CLASS_NAME = "com.centrixlink.SDK.Centrixlink";
    private static final String TAG = "VideoAd_CentrixLink";
    private Activity mActivity;
    private CentrixLinkListener mCentrixLinkListener;
    private Centrixlink mCentrixlink;
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    /**
     * Starts at INIT. It becomes READY when an ad is preloaded or is still playable after a close.
     * It becomes FINISHED once an ad has shown or when no ad is available, and FAILED on a show
     * failure.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private String mBlockId;
    /**
     * Only a non-empty id passed to show replaces this, so reports made before the first show
     * carry null.
     */
    private String mOurBlockId;
    /**
     * Read only for the elapsed-time log in centrixLinkVideoADDidShow.
     */
    private long startTime;

    /**
     * Forwards to the shared SDK instance directly, so it works whether or not preload has run.
     */
    public void onResume() {
        Centrixlink.sharedInstance().onResume();
    }

    public void onPause() {
        Centrixlink.sharedInstance().onPause();
    }

    /**
     * Removes the listener registered in preload and clears the debug callback on the shared SDK
     * instance. The next preload starts the SDK and registers the listener again.
     */
    public void onDestroy() {
        Centrixlink cl = Centrixlink.sharedInstance();
        if (mCentrixLinkListener != null) {
            cl.removeEventListeners(mCentrixLinkListener);
        }
        cl.setDebugCallBack(null);
        mCentrixlink = null;
    }

    @Override
    public String getPlatformName() {
        return "CentrixLink";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, String pAppkey, String pBlockId, String pAppSecret,
                        VideoEventListener pVideoEventListener) {
        // If the class cannot be loaded, Class.forName throws, and preload returns with no field
        // or status changed.
        try {
            Class<?> centrixlinkClass = Class.forName(CLASS_NAME);
            if (null == centrixlinkClass) {
                Log.v(TAG, "CentrixLinkSDK is not exist!");
                throw new RuntimeException("CentrixLinkSDK is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "CentrixLinkSDK preload: activity-->" + pActivity + " appkey-->" + pAppkey + " blockid-->" + pBlockId);
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mBlockId = pBlockId;
        // The application context from the first preload is kept, because it outlives the
        // activity, and every report uses it.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        // Posted on each preload that passes the class check, with an empty block id.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
        // SDK start-up and listener registration happen once per instance, and again after
        // onDestroy; the SDK object is the shared singleton.
        if (mCentrixlink == null) {
            mCentrixlink = Centrixlink.sharedInstance();
            mCentrixLinkListener = new CentrixLinkListener();
            mCentrixlink.startWithAppID(mActivity, pAppkey, pAppSecret);//调用激励的AppID和Secret作为参数传入
            mCentrixlink.addEventListeners(mCentrixLinkListener);
        } else {
            // A repeat preload asks for no new load; it only copies the SDK's current playable
            // flag into the status.
            if (mCentrixlink.isAdPlayable()) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            }
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        startTime = System.currentTimeMillis();
        // A null or empty id keeps the previous one. For example, show(a, "x", "") after show(a,
        // "x", "B1") still reports under "B1".
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // In any other state the call does nothing: no report and no callback.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            // The SDK is asked again because READY may have been set before the ad stopped being
            // playable.
            if (mCentrixlink != null && mCentrixlink.isAdPlayable()) {
                mCentrixlink.playAD(pActivity);
            }
        }
    }

    private class CentrixLinkListener implements CentrixlinkVideoADListener {

        @Override
        public void centrixLinkHasPreloadAD(boolean hasAD) {
            Log.d(TAG, "centrixLinkHasPreloadAD-->" + hasAD);
            // When no ad is available the status becomes FINISHED without any listener callback,
            // so callers learn of it only through getStatusCode.
            if (hasAD) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_VIDEO_READY, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            }
        }

        @Override
        public void centrixLinkVideoADWillShow(Map map) {
            Log.d(TAG, "centrixLinkVideoADWillShow-->");
        }

        @Override
        public void centrixLinkVideoADDidShow(Map map) {
            Log.d(TAG, "centrixLinkVideoADDidShow-->");
            Log.d(TAG, "time------>" + (System.currentTimeMillis() - startTime));
            // FINISHED is set as soon as the ad appears, so a second show during playback fails
            // the READY check and is ignored.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void centrixLinkVideoADClose(Map map) {
            Log.d(TAG, "centrixLinkVideoADClose-->");
            // After a close the status is READY if the SDK already holds another playable ad, and
            // FINISHED otherwise.
            if (mCentrixlink.isAdPlayable()) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            }
            // The reward flag comes from the callback map's "playFinished" entry. The reward
            // report is posted before the end report.
            boolean isReward = (Boolean) map.get("playFinished");
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            }
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
        }

        @Override
        public void centrixLinkVideoADShowFail(Map map) {
            Log.d(TAG, "centrixLinkVideoADShowFail-->");
            // The status becomes FAILED only while a listener is registered; otherwise it keeps
            // its previous value.
            if (mVideoEventListener != null) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void centrixLinkVideoADAction(Map map) {
            Log.d(TAG, "centrixLinkVideoADAction-->");
            // A click posts a report and notifies the listener but leaves the status unchanged.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }

        }
    }
}
