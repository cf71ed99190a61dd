/*
 * Adapts the ADSDK singleton to the rewarded-video platform contract. preload checks that the SDK
 * class loads, stores the activity, context, block id and listener, and posts a cache-start event.
 * It then sets the status to loading on the UI thread and, on the first call only, initializes
 * ADSDK with the inner YeziAdEventListener. The listener drives the rest: caching results set
 * ready or failed, and playback callbacks post start and end events. The reward flag set on
 * completion is reported when the ad closes and then cleared. show plays only when the status is
 * ready.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.afk.client.ads.ADSDK;
import com.afk.client.ads.AdEventListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

/**
 * 野子激励视频
 * 
 */

public class YeziVideo extends VideoBasePlatform {

    public static final String CLASS_NAME = "com.afk.client.ads.ADSDK";
    public static final String NAME = "Yezi";
    private static final String TAG = "VideoAd_Yezi";

    private static final String VERSION = "3.2.5";

    /**
     * show uses this as its only gate: playback happens only while it equals STATUS_CODE_READY.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0:初始化完成，缓存未开始，1：正在缓存 2：缓存成功 3:正在播放 4:预缓存失败
    /**
     * Set by onVideoCompletion, read by onVideoStart and onVideoClose, and cleared at close so
     * each ad starts unrewarded.
     */
    private boolean isReward = false;
    private Activity mActivity;
    private Context mContext;
    private String mBlockId;
    /**
     * Starts null, unlike the empty default in the other platforms, so events posted before the
     * first show carry a null block id.
     */
    private String mOurBlockId;
    private VideoEventListener mVideoEventListener;
    private YeziAdEventListener mListener;

    /**
     * The lifecycle hooks pass the activity stored by preload, which is null until preload has
     * run.
     */
    public void onResume(){
        ADSDK.getInstance().onResume(mActivity);
    }

    public void onPause(){
        ADSDK.getInstance().onPause(mActivity);

    }

    public void onDestroy(){
        ADSDK.getInstance().release(mActivity);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode(){
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        try {
            Class<?> ADSDKClass = Class.forName(CLASS_NAME);
            if (ADSDKClass == null) {
                throw new RuntimeException("Yezi is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, "Yezi preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        // Every preload replaces the listener, activity and context, even when the listener passed
        // in is null.
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mContext = mActivity.getApplicationContext();
        mBlockId = pBlockId;
        Log.v(TAG,"Yezi appkey："+pAppkey);
        Log.v(TAG,"Yezi blockId："+mBlockId);
        Log.v(TAG, "Analysis CACHE_START");
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_START,
                        VERSION,NAME,AggregationAdConfiguration.VideoAd));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is set each time this runnable runs, even when the SDK is already
                // initialized. A second preload therefore turns a ready status back to loading,
                // and show will not play until onVideoCached reports ready again.
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                // The listener field doubles as an init-once guard, so init runs only on the first
                // preload with that call's app key and block id.
                if (mListener == null) {
                    mListener = new YeziAdEventListener();
                    ADSDK.getInstance().init(mActivity, pAppkey, pBlockId, mListener);
                }
            }
        });

    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId){
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // Any status other than ready makes show do nothing, with no failure callback. The block
        // id is still updated first.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SDK_SHOW,
                            VERSION,NAME,AggregationAdConfiguration.VideoAd));
            ADSDK.getInstance().showAdVideo(pActivity);
        }
    }


    private class YeziAdEventListener implements AdEventListener {

        @Override
        public void onNetRequestError(String error) {
            Log.d(TAG, "Yezi onNetRequestError-->"+error);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 预缓存失败
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdExist(boolean isAdExist, long code) {
            Log.d(TAG, "Yezi onAdExist isAdExist-->"+isAdExist+" code-->"+code);
        }

        @Override
        public void onVideoCached(boolean isCached) {
            // A failed cache is a failed preload, like a network error.
            if(isCached){
                Log.d(TAG,"Yezi video cache sucess");
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_VIDEO_READY,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
                // Ready is recorded only when a listener is stored. Without one, the ready event
                // is still posted but the status stays loading, so show will not play.
                if(mVideoEventListener != null){
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
            }else{
                Log.d(TAG,"Yezi video cache failure");
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 预缓存失败
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
                }
            }
        }

        @Override
        public void onVideoError(String reason) {
            Log.d(TAG, "Yezi onVideoError-->"+reason);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoStart() {
            // Start is reported only while no completion is pending. A start that arrives after
            // onVideoCompletion but before onVideoClose posts nothing.
            if (!isReward) {
                Log.d(TAG, "Yezi onVideoStart-->");
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_START_VIDEO,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
                if (mVideoEventListener != null) {
                    // During playback the status becomes STATUS_CODE_FINISHED, but only when a
                    // listener exists.
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                    mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                }
            }
        }

        @Override
        public void onDownloadStart() {
            Log.d(TAG, "Yezi onDownloadStart");
        }

        @Override
        public void onLandingPageClose(boolean status) {
            Log.d(TAG, "Yezi onLandingPageClose-->"+status);
        }

        @Override
        public void onVideoCompletion(boolean isLookBack) {
            Log.d(TAG, "Yezi onVideoCompletion-->"+isLookBack);
            // The reward flag is set only when a listener is stored, so without one onVideoClose
            // never posts the reward event. The end event posts either way.
            if (mVideoEventListener != null) {
                isReward = true;
                mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
            }
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_END_VIDEO,
                            VERSION,NAME,AggregationAdConfiguration.VideoAd));
        }

        @Override
        public void onVideoClose(int position) {
            Log.d(TAG, "Yezi onVideoClose-->"+position);
            // Event 3 and the reward flag are reported here, when the ad closes, whether or not a
            // landing page was opened. The flag is then cleared for the next ad.
            if (isReward) {
                Log.v(TAG, "Analysis TYPE_REWARD");
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_TYPE_REWARD,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
            }
            // A completion followed by a close posts end, then reward, then calls onVideoFinished
            // with true. A close without a completion posts nothing and passes false.
            if(mVideoEventListener != null){
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
            isReward = false;
        }
    }


}
