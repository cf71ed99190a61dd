/*
 * Wraps the Pingcoo rewarded video SDK as one aggregation video platform. preload initializes the
 * SDK on its first call and asks whether a video is available, recording the answer in mStatusCode
 * and isCacheReady. show plays only when that flag is set, clearing it first. A fresh
 * PingcooVideoPlayListener turns the SDK's play results into report events and VideoEventListener
 * calls. After a successful play, the listener checks availability again, so the next show can
 * proceed without another preload.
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
import com.pc.android.core.api.Pingcoo;
import com.pc.android.video.api.PingcooVideo;
import com.pc.android.video.api.VideoIsAvailableCallback;
import com.pc.android.video.api.VideoPlayListener;

/**
 * Pingcoo 平台激励视频平台的实现
 */

public class PingCooVideo extends VideoBasePlatform {

    /**
     * Looked up by name in preload to confirm that the SDK is on the classpath before any SDK
     * call.
     */
    public static final String CLASS_NAME = "com.pc.android.video.api.PingcooVideo";
    private static final String TAG = "VideoAd_Pingcoo";
    public static final String NAME = "Pingcoo";
    /**
     * Sent with every report event from this class as the platform version.
     */
    public static final String VERSION = "3.1.62" + ".1111";


    private Activity mActivity;
    private Context mContext;
    private String mOurBlockId;

    private PingcooVideoPlayListener mPlayListener;
    private VideoEventListener mVideoEventListener;

    /**
     * Set only by an availability check that answers true, and cleared by show before playing, so
     * each cached video is shown at most once.
     */
    private boolean isCacheReady = false;

    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    /**
     * Kept per instance, so each PingCooVideo initializes the SDK on its first preload with that
     * call's appkey and secret.
     */
    private boolean isInitFirst = true;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Pingcoo getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    /**
     * Stores the activity, replaces the listener only when a non-null one is given, and leaves the
     * outcome to the asynchronous availability callback; mStatusCode stays at loading until that
     * callback arrives.
     */
    @Override
    public void preload(final Activity pActivity, final String pAppkey, String pBlockId, final String pAppSecret, VideoEventListener pVideoEventListener) {

        Class clazz = null;
        try {
            // A missing class makes forName throw, and the catch ends preload with no field
            // changed.
            clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                Log.v(TAG, NAME +" is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, NAME +" preload: " + pActivity + " " + pAppkey + " " + pBlockId);

        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }

        mContext = pActivity.getApplicationContext();
        mActivity = pActivity;

        // The cache-start report carries an empty slot id because mOurBlockId is only set in show.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));
        pActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isInitFirst) {
                    Pingcoo.getInstance().init(pActivity, pAppkey, pAppSecret, null, null);
                    isInitFirst = false;
                }

                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                PingcooVideo.getInstance().isAvailable(pActivity, new VideoIsAvailableCallback() {

                            @Override
                            public void onDisabled() {
                                Log.v(TAG, "onDisabled");
                                // Disabled marks failure but leaves isCacheReady as it was.
                                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                            }


                            @Override
                            public void onAvailable(boolean isAvailable) {
                                Log.v(TAG, "onAvailable: " + isAvailable);
                                if (isAvailable) {
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                    isCacheReady = true;
                                } else {
                                    // An unavailable video is recorded as finished rather than
                                    // failed, and show will not play it.
                                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                    isCacheReady = false;
                                }
                            }
                        }
                );
            }
        });

    }

    /**
     * Nothing happens and no callback fires when no video is cached; an empty pOurBlockId keeps
     * the id from the previous show for reports.
     */
    @Override
    public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "PingCoo show: " + pActivity + " " + pBlockId + " " + pOurBlockId);

        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }


        if (isCacheReady) {
            // Flag and status are cleared before the UI call, so a second show before the play
            // result arrives finds nothing cached.
            isCacheReady = false;
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));

            pActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A new listener is built for each show; each one reads the shared fields at
                    // the moment its callbacks fire.
                    mPlayListener = new PingcooVideoPlayListener();
                    PingcooVideo.getInstance().showPop(pActivity, mPlayListener);
                }

            });

        }

    }


    /**
     * Turns the play result of one show into statuses, report events and listener calls; only a
     * successful play starts the next availability check.
     */
    private class PingcooVideoPlayListener extends VideoPlayListener {

        @Override
        public void onVideoShowSuccess() {
            Log.v(TAG, "onVideoShowSuccess");
            // All three listener events come from this one callback, in the order started, reward,
            // finished(true).
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if(mVideoEventListener != null){
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, true);
            }

            // Rechecks availability with the activity from the last preload, setting the same
            // status and flag values as preload's check.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            PingcooVideo.getInstance().isAvailable(mActivity, new VideoIsAvailableCallback() {

                        @Override
                        public void onDisabled() {
                            Log.v(TAG, NAME + " onDisabled");
                            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        }

                        @Override
                        public void onAvailable(final boolean isCached) {
                            Log.v(TAG, NAME + " onAvailable: " + isCached);
                            if(isCached){
                                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                isCacheReady = true;

                            }else{
                                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                isCacheReady = false;
                            }
                        }
                    }
            );
        }

        @Override
        public void onVideoShowFail() {
            Log.v(TAG, NAME + " onVideoShowFail");
            if(mVideoEventListener != null){
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, false);
            }

            // No new availability check is made here, so isCacheReady stays false and show plays
            // nothing until the next preload.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;

        }

        @Override
        public void onVideoRequestFail() {
            Log.v(TAG, NAME + " onVideoRequestFail");
            // A request failure marks the platform failed and reports through onPlayFailed rather
            // than onVideoFinished.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if(mVideoEventListener != null){
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }
    }



}
