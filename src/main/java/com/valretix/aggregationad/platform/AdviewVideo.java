/*
 * Wraps the Adview video manager for rewarded video. preload checks that the SDK class is present
 * and that the activity and app key are given, posts a cache-start event, and creates a new
 * manager on the UI thread unless a load is still running. The inner listener's callbacks move
 * mStatusCode through LOADING, READY, FINISHED or FAILED and forward each event to the
 * VideoEventListener. show plays only when the status is READY. The reward flag is set when a
 * video finishes and passed on when it closes.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kuaiyou.video.AdViewVideoInterface;
import com.kuaiyou.video.AdViewVideoManager;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

/**
 * 视频广告的Adview实现
 */
public class AdviewVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_AdView";

    /**
     * Used only for the presence check at the start of preload.
     */
    public static final String CLASS_NAME = "com.kuaiyou.video.AdViewVideoManager";

    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;

    private AdViewVideoManager mAdViewVideoManager;
    private AdViewListenerImpl mAdViewListener;
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Set only by show, so callbacks that fire before the first show pass a null block id to the
     * listener.
     */
    private String mGameBlockId;
    private boolean isReward;

    @Override
    public String getPlatformName() {
        return "Adview";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret,
        VideoEventListener pVideoEventListener) {
        try {
            // When the class is missing, Class.forName throws, the catch prints it and preload
            // returns with the status unchanged.
            Class adview = Class.forName(CLASS_NAME);
            if (adview == null) {
                Log.v(TAG, "AdView is not exist!");
                throw new RuntimeException("AdView is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (pActivity == null) {
            Log.e(TAG, "Activity not be null");
            return;
        }
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "appkey not be null");
            return;
        }

        Log.v(TAG, "AdView preload: activity-->" + pActivity + "\nappkey-->" + pAppkey + "\nblockid-->"
            + pBlockId);
        // The application context comes from the first activity; the activity and listener are
        // replaced on every valid call.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        mActivity = pActivity;
        mVideoEventListener = pVideoEventListener;

        // The cache-start event is posted even when the loading guard below then skips the
        // request.
        AnalysisBuilder.getInstance().postEvent(mContext,
            InterstitalAggregationSDK.getInstance()
                .generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, "Adview", "Adview", AggregationAdConfiguration.VideoAd));

        // No second manager is created while one is loading; after READY, FAILED or FINISHED a
        // call builds a new manager that replaces the old one.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_LOADING) {
            return;
        }
        // One listener instance serves every manager this object creates.
        if (mAdViewListener == null) {
            mAdViewListener = new AdViewListenerImpl();
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status turns LOADING on the UI thread, just before the manager that starts
                // the load is created.
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                mAdViewVideoManager = new AdViewVideoManager(mActivity, pAppkey, pBlockId,
                    mAdViewListener, false);
                mAdViewVideoManager.setVideoOrientation(7);
            }
        });
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pGameBlockId) {
        if (!TextUtils.isEmpty(pGameBlockId)) {
            mGameBlockId = pGameBlockId;
        }
        // If the video is not READY or no manager exists, show does nothing and the listener hears
        // nothing.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY && mAdViewVideoManager != null) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_SDK_SHOW, "Adview", "Adview", AggregationAdConfiguration.VideoAd));

            mAdViewVideoManager.playVideo(pActivity);
        }
    }

    /**
     * Runs the SDK callbacks; each writes the outer status and forwards to the outer listener with
     * the stored activity and block id.
     */
    private class AdViewListenerImpl implements AdViewVideoInterface {

        @Override
        public void onReceivedVideo(String vast) {
            Log.d(TAG, "onReceivedVideo vast-->" + vast);
        }

        @Override
        public void onFailedReceivedVideo(String error) {
            Log.d(TAG, "onFailedReceivedVideo error-->" + error);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onVideoReady() {
            Log.d(TAG, "onVideoReady");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;

            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, "Adview", "Adview", AggregationAdConfiguration.VideoAd));

            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onVideoStartPlayed() {
            Log.d(TAG, "onVideoStartPlayed");
            // FINISHED is set when playback starts, so a second show cannot replay the same video;
            // a new preload is needed.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;

            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_START_VIDEO, "Adview", "Adview", AggregationAdConfiguration.VideoAd));

            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onVideoFinished() {
            Log.d(TAG, "onVideoFinished");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            // Marks the reward, which onVideoClosed passes to the listener and then clears.
            isReward = true;

            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, "Adview", "Adview", AggregationAdConfiguration.VideoAd));

            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReward(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onVideoClosed() {
            Log.d(TAG, "onVideoClosed");

            AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_END_VIDEO, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.VideoAd));

            // Only a video that played to its end is reported as rewarded; the flag is then
            // cleared for the next one.
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, isReward);
            }
            isReward = false;
        }

        @Override
        public void onPlayedError(String error) {
            Log.d(TAG, "onPlayedError error-->" + error);
            // A playback error sets FAILED, which lets the next preload create a new manager.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mGameBlockId);
            }
        }
    }
}
