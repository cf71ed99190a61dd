/*
 * Wraps the Dianjoy rewarded video SDK in the VideoBasePlatform contract. preload checks the SDK
 * class, the activity, the appkey and the block id, posts a cache-start report and sets status 1.
 * On the UI thread it then builds one DianViewVideo with an inner listener and asks it to load.
 * The inner listener's callbacks set mStatusCode, post reports and forward to the
 * VideoEventListener, while show plays only in status 2. A completed video sets isReward; the
 * close callback reads it to report and pass on the reward, then clears it.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dianjoy.video.DianViewVideo;
import com.dianjoy.video.DianViewVideoListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

/**
 * 点乐激励视频
 */
public class DianviewVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_Dianview";

    /**
     * Probed by reflection in preload to tell whether the SDK is packaged.
     */
    public static final String CLASS_NAME = "com.dianjoy.video.DianViewVideo";

    private static final String NAME = "Dianview";

    /**
     * Sent as the version field of every report this adapter posts.
     */
    private static final String VERSION = "1.3.0";

    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;

    private DianViewVideo mDianViewVideo;
    private DianviewVideoListener mDianviewVideoListener;
    /**
     * 0 init, 1 loading, 2 ready, 3 shown, 4 failed.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Set by onVideoComplete and read and cleared by onVideoClose, so it covers one play at a
     * time.
     */
    private boolean isReward = false;
    /**
     * Changes only when show gets a non-empty id; before any show, the listener receives "" as the
     * block id.
     */
    private String mOurBlockId = "";

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Dianview getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret,
                        VideoEventListener pVideoEventListener) {
        try {
            // A missing SDK makes forName throw, so preload returns with status still 0.
            Class<?> dianviewClass = Class.forName(CLASS_NAME);
            if (dianviewClass == null) {
                throw new RuntimeException("Dianview is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (pActivity == null) {
            Log.e(TAG, "Activity not be null");
            return;
        }

        Log.v(TAG, "Dianview preload: activity-->" + pActivity + " appkey-->" + pAppkey + " blockid-->" + pBlockId);
        mActivity = pActivity;
        // The application context comes from the first activity only and serves all later reports.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        // A null listener keeps the earlier one.
        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }

        // An empty appkey or block id returns with no report and no status change, though the
        // activity and listener are already stored.
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "Dianview appkey must not be null");
            return;
        }
        if (TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "Dianview blockId must not be null");
            return;
        }

        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));
        // Set before the UI-thread work is posted, so getStatusCode right after preload already
        // reads 1.
        mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        // The video object is built once, on the UI thread; later preloads only load again.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first preload that reaches here binds the appkey and block id; later
                // preloads reuse this object whatever values they pass.
                if (mDianViewVideo == null) {
                    mDianViewVideo = new DianViewVideo(mActivity, pAppkey, pBlockId);
                    mDianviewVideoListener = new DianviewVideoListener();
                    mDianViewVideo.setVideoListener(mDianviewVideoListener);
                }
                mDianViewVideo.loadAd();
            }
        });
    }

    @Override
    public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Dianview show: " + pOurBlockId);
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // Status 3 is set at once, before the UI thread shows the ad, so a second show in a row
        // finds 3 and does nothing.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY && mDianViewVideo != null) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDianViewVideo.showAd(pActivity);
                }
            });
        }
    }

    private class DianviewVideoListener implements DianViewVideoListener {

        @Override
        public void onVideoReady() {
            Log.d(TAG, "onVideoReady");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoFailed(String msg) {
            Log.d(TAG, "onVideoFailed-->" + msg);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");
            // Sets 3 again, as show already did.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoComplete() {
            Log.d(TAG, "onVideoComplete");
            // Only records the reward; the listener learns of it at close.
            isReward = true;
        }

        @Override
        public void onVideoClick() {
            Log.d(TAG, "onVideoClick");
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoClose() {
            Log.d(TAG, "onVideoClose isReward-->" + isReward);
            // On close, the reward report (if earned) comes first, then end-video, then the
            // listener. A fully watched video posts both reports and passes true; one closed early
            // posts only end-video and passes false.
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

        @Override
        public void onVideoPlayFailed(String msg) {
            Log.d(TAG, "onVideoPlayFailed-->" + msg);
            // Status 4 makes show refuse until a new preload gets onVideoReady.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }
    }
}
