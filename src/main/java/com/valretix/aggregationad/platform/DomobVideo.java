/*
 * Wraps the Domob independent video SDK behind VideoBasePlatform. preload probes the SDK class and
 * requires an activity, an appkey and a block id. It then posts a cache-start report, sets status
 * 1 and, on the UI thread, creates an IndependentVideoManager with an inner listener if none
 * exists and calls loadVideo. The listener sets mStatusCode and forwards load, play, click, reward
 * and close events to the VideoEventListener, along with matching reports. show plays only in
 * status 2, and onDestroy drops the manager so the next preload builds a new one.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pad.android_independent_video_sdk.IndependentVideoListener;
import com.pad.android_independent_video_sdk.IndependentVideoManager;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

/**
 * Domob 激励视频. Status codes: 0 before preload, 1 loading, 2 ready, 3 playing, 4 failed.
 */
public class DomobVideo extends VideoBasePlatform {

    public static final String CLASS_NAME = "com.pad.android_independent_video_sdk.IndependentVideoManager";
    public static final String NAME = "Domob";
    private static final String TAG = "VideoAd_Domob";

    /**
     * Sent as the version field of every report this adapter posts. AggregationAdConfiguration
     * holds no Domob version.
     */
    private static final String VERSION = "1.0.0";

    /**
     * 0 before preload, 1 after preload, 2 on onVideoLoaded, 3 from show, 4 on a load or play
     * failure.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Set by onVideoComplete, read by onVideoClose and cleared after the listener call.
     */
    private boolean isReward = false;
    private Activity mActivity;
    private Context mContext;
    /**
     * Null until a show passes a non-empty id, so callbacks before that, such as onVideoReady,
     * pass null to the listener.
     */
    private String mOurBlockId;
    private VideoEventListener mVideoEventListener;
    private IndependentVideoManager mVideoManager;
    private DomobVideoListener mListener;

    /**
     * Releases the SDK object; the next preload builds a new one.
     */
    public void onDestroy() {
        // After this, show finds mVideoManager null and does nothing; mStatusCode keeps its last
        // value.
        if (mVideoManager != null) {
            mVideoManager.destroy();
            mVideoManager = null;
        }
        mListener = null;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Domob getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(final Activity pActivity, final String pAppkey, final String pBlockId,
                        String pAppSecret, VideoEventListener pVideoEventListener) {
        try {
            // A missing SDK makes forName throw, so preload returns with status unchanged.
            Class<?> domobClass = Class.forName(CLASS_NAME);
            if (domobClass == null) {
                throw new RuntimeException("Domob is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (pActivity == null) {
            Log.e(TAG, "Activity not be null");
            return;
        }
        // Either one empty returns before the listener, activity or context is stored.
        if (TextUtils.isEmpty(pAppkey) || TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "appkey or blockId not be null");
            return;
        }

        Log.v(TAG, "Domob preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }
        mActivity = pActivity;
        // The application context comes from the first activity and is kept for all later reports.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        Log.v(TAG, "Analysis CACHE_START");
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START,
                        VERSION, NAME, AggregationAdConfiguration.VideoAd));

        // Set before the UI-thread work is posted, so a status check right after preload reads 1.
        mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A manager is built only on the first preload or after onDestroy; otherwise the
                // existing one loads again with the appkey and block id it was created with.
                if (mVideoManager == null) {
                    mListener = new DomobVideoListener();
                    mVideoManager = new IndependentVideoManager(mActivity, pAppkey, pBlockId);
                    mVideoManager.setVideoListener(mListener);
                }
                mVideoManager.loadVideo();
            }
        });
    }

    @Override
    public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Domob show: " + pActivity + " " + pOurBlockId);
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY && mVideoManager != null) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW,
                            VERSION, NAME, AggregationAdConfiguration.VideoAd));
            // Status 3 is set before the runnable runs, so a repeated show is refused.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            // Later callbacks report against the activity that showed the video.
            mActivity = pActivity;
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, because onDestroy may clear the manager
                    // between posting and running.
                    if (mVideoManager != null) {
                        mVideoManager.showVideo(pActivity);
                    }
                }
            });
        } else {
            // Any status other than 2 lands here, including 3 after a show and 4 after a failure.
            Log.v(TAG, "Domob 未就绪");
        }
    }

    private class DomobVideoListener implements IndependentVideoListener {

        @Override
        public void onVideoLoaded() {
            Log.v(TAG, "Domob onVideoLoaded");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY,
                            VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoLoadFailed(String reason) {
            Log.v(TAG, "Domob onVideoLoadFailed: " + reason);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoStart() {
            Log.v(TAG, "Domob onVideoStart");
            // Leaves the status at 3, as show set it.
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO,
                            VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoClick() {
            Log.v(TAG, "Domob onVideoClick");
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK,
                            VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoComplete() {
            Log.v(TAG, "Domob onVideoComplete");
            // The listener hears of the reward at once through onVideoReward, and again through
            // the flag passed at close.
            isReward = true;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoClose() {
            Log.v(TAG, "Domob onVideoClose isReward-->" + isReward);
            // For example, complete then close posts reward and end-video and calls
            // onVideoFinished with true, then resets isReward; a close without completion posts
            // only end-video and passes false.
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD,
                                VERSION, NAME, AggregationAdConfiguration.VideoAd));
            }
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO,
                            VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
            isReward = false;
        }

        @Override
        public void onVideoPlayFailed(String reason) {
            Log.v(TAG, "Domob onVideoPlayFailed: " + reason);
            // Status 4 makes show refuse until another preload reaches onVideoLoaded.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }
    }
}
