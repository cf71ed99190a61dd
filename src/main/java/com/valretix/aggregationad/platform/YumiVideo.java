/*
 * Adapts the Yumi rewarded-video SDK to VideoBasePlatform. preload checks that the SDK class and
 * the activity are present, reports the cache start and sets status loading. On the UI thread it
 * creates the YumiMedia once, then requests a video. The inner YumiMediaListener drives
 * mStatusCode and the VideoEventListener: prepared gives 2, a failed prepare gives 4 and exposure
 * gives 3. A reward flag set during playback is read and cleared when the video closes. show plays
 * only when status is ready and the SDK reports the media prepared; otherwise it reports a play
 * failure. The host forwards activity lifecycle calls through onResume, onPause and onDestory.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.yumi.android.sdk.ads.publish.YumiMedia;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

/**
 * Yumi 激励视频. The Yumi app key is the media slot id.
 */
public class YumiVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_Yumi";

    /**
     * Loaded by reflection in preload to check that the Yumi SDK is present.
     */
    public static final String CLASS_NAME = "com.yumi.android.sdk.ads.publish.YumiMedia";

    private static final String NAME = "Yumi";

    /**
     * Sent as the SDK version in every report this adapter posts.
     */
    private static final String VERSION = "1.6.0";

    /**
     * Replaced on every preload that gets past the null check; listener callbacks pass the latest
     * one.
     */
    private Activity mActivity;
    /**
     * Taken from the first preload's activity and kept.
     */
    private Context mContext;
    private VideoEventListener mVideoEventListener;

    private YumiMedia mYumiMedia;
    /**
     * 0 init, 1 loading, 2 ready, 3 shown, 4 failed.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Set by onMediaIncentived and cleared in onMediaClosed, so it covers only the video that is
     * playing.
     */
    private boolean isReward = false;
    /**
     * Set only by show; reports sent during preload and onMediaPrepared use "", and an
     * onVideoReady that comes before the first show carries "".
     */
    private String mOurBlockId = "";

    /**
     * Lifecycle calls are forwarded only once preload has created the YumiMedia instance.
     */
    public void onResume() {
        if (mYumiMedia != null) {
            mYumiMedia.onResume();
        }
    }

    public void onPause() {
        if (mYumiMedia != null) {
            mYumiMedia.onPause();
        }
    }

    public void onDestory() {
        if (mYumiMedia != null) {
            mYumiMedia.onDestory();
        }
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Yumi getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, final String pAppkey, String pBlockId, String pAppSecret,
                        VideoEventListener pVideoEventListener) {
        // Without the Yumi SDK, Class.forName throws and preload returns before any field, status
        // or report changes.
        try {
            Class<?> yumiClass = Class.forName(CLASS_NAME);
            if (yumiClass == null) {
                throw new RuntimeException("Yumi is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A null activity is rejected before any field is set.
        if (pActivity == null) {
            Log.e(TAG, "Activity not be null");
            return;
        }

        Log.v(TAG, "Yumi preload: activity-->" + pActivity + " appkey-->" + pAppkey);
        mActivity = pActivity;
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        // A null listener keeps the previous one.
        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }

        // An empty key returns after the activity, context and listener are stored, but before the
        // report and the status change, so the status keeps its old value.
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "Yumi appkey must not be null");
            return;
        }

        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));
        // Set before the runnable runs, so getStatusCode returns 1 at once, even though the
        // request starts later on the UI thread.
        mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        // The media object is built once, on the UI thread; later preloads only request again.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mYumiMedia == null) {
                    // The key from the first successful preload is used for good; later preloads
                    // with another key still request from this instance.
                    mYumiMedia = new YumiMedia(mActivity, pAppkey);
                    mYumiMedia.setMediaEventListener(new YumiMediaListener());
                }
                mYumiMedia.requestYumiMedia();
            }
        });
    }

    @Override
    public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Yumi show: " + pOurBlockId);
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a prepared video the listener gets onPlayFailed and status becomes 4.
                if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY && mYumiMedia != null && mYumiMedia.isMediaPrepared()) {
                    AnalysisBuilder.getInstance().postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                    // The result arrives through YumiMediaListener: exposure sets status 3, and
                    // close reports the reward and the end.
                    mYumiMedia.showMedia();
                } else {
                    // This also overwrites a loading status; if a pending request prepares later,
                    // onMediaPrepared sets it back to 2.
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
                    }
                }
            }
        });
    }

    private class YumiMediaListener implements IYumiMediaListener {

        @Override
        public void onMediaPrepared() {
            Log.d(TAG, "onMediaPrepared");
            // From here show plays the video, as long as the SDK also reports the media prepared.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onMediaPreparedFailed(LayerErrorCode layerErrorCode) {
            Log.d(TAG, "onMediaPreparedFailed: " + layerErrorCode.getCode() + " " + layerErrorCode.getMsg());
            // Only the status and the listener change; another preload is needed to request again.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onMediaExposure() {
            Log.d(TAG, "onMediaExposure");
            // Status 3 makes a later show fail until a new preload prepares another video.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onMediaClicked() {
            Log.d(TAG, "onMediaClicked");
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onMediaIncentived() {
            Log.d(TAG, "onMediaIncentived");
            // Only the flag is set here; the reward is reported and passed to the listener when
            // the video closes.
            isReward = true;
        }

        @Override
        public void onMediaClosed() {
            Log.d(TAG, "onMediaClosed isReward-->" + isReward);
            // The reward report is posted before the end report, and only when onMediaIncentived
            // came during this video.
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            }
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            boolean rewarded = isReward;
            // Cleared before reporting, so the next video starts unrewarded.
            isReward = false;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, rewarded);
            }
        }
    }
}
