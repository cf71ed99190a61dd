/*
 * Adapts the Vungle publisher SDK to the rewarded-video platform contract. preload checks that the
 * Vungle, javax.inject and dagger classes load and posts a cache-start event. On the first call
 * with a non-empty app key it initializes the VunglePub singleton on the UI thread and registers
 * the inner VungleEventListener; later calls only refresh the status from isAdPlayable. The
 * listener's callbacks write mStatusCode, post analytics events and forward to the caller's
 * VideoEventListener, using the block id stored by show. onResume, onPause and onDestroy are
 * lifecycle hooks for the host and do nothing until preload has obtained the SDK instance.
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
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * vungle 激励视频
 * 
 */

public class VungleVideo extends VideoBasePlatform {
    private static final String TAG = "VideoAd_Vungle";
    public static final String CLASS_NAME = "com.vungle.publisher.VunglePub";
    public static final String NAME = "Vungle";
    private static final String VERSION = "4.0.3";
    private static final String LIB_JAVAX_INJECT = "javax.inject.Inject";
    private static final String LIB_DAGGER = "dagger.Binds";
    /**
     * Per-instance status, unlike the static status in the Unity platform. It is written by
     * preload, show and the listener callbacks.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT; // 0:初始化完成，缓存未开始，1：正在缓存 2：缓存成功 3:暂无可播放广告 4:失败
    /**
     * Copied from onAdEnd's wasSuccessfulView and passed to onVideoFinished as the reward flag.
     */
    private boolean isReward = false;
    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    private VunglePub mVunglePub;
    private VungleEventListener mVungleEventListener;
    /**
     * Overwritten by every show, even with a null or empty value, and read by all listener
     * callbacks for reporting.
     */
    private String mOurBlockId = "";

    public void onResume(){
        if(mVunglePub != null){
            mVunglePub.onResume();
        }
    }

    public void onPause(){
        if(mVunglePub != null){
            mVunglePub.onPause();
        }
    }

    /**
     * Only detaches the event listener; the VunglePub singleton reference is kept.
     */
    public void onDestroy(){
        if(mVunglePub != null && mVungleEventListener != null){
            mVunglePub.removeEventListeners(mVungleEventListener);
        }
    }

    @Override
    public String getPlatformName() {
        return null;
    }

    @Override
    public int getStatusCode(){
        Log.v(TAG, "Vungle getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, final String pAppkey, final String pBlockId,
                        String pAppSecret, VideoEventListener pVideoEventListener) {
        try {
            // If any of the three lookups throws ClassNotFoundException, preload returns before
            // any field is set or event posted, so all three classes must be present.
            Class<?> VungleClass = Class.forName(CLASS_NAME);
            Class<?> VungleJavaxInjectClass = Class.forName(LIB_JAVAX_INJECT);
            Class<?> VungleDaggerClass = Class.forName(LIB_DAGGER);
            if (VungleClass == null) {
                throw new RuntimeException("Vungle is not exist!");
            }
            if (VungleJavaxInjectClass == null) {
                throw new RuntimeException("Vungle javax.inject is not exist!");
            }
            if (VungleDaggerClass == null) {
                throw new RuntimeException("Vungle dagger is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, "Vungle preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        // Unlike mContext, the activity is replaced on every preload, and the init runnable below
        // uses it.
        mActivity = pActivity;
        if(mContext == null){
            mContext = pActivity.getApplicationContext();
        }
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_START,
                VERSION,NAME,AggregationAdConfiguration.VideoAd));
        // With an empty app key only the cache-start event is posted. No listener is stored and
        // the status is unchanged.
        if (!TextUtils.isEmpty(pAppkey)) {

            if (pVideoEventListener != null) {
                mVideoEventListener = pVideoEventListener;
            }

            // On the first preload the SDK is initialized asynchronously on the UI thread, so
            // mStatusCode is not set here and is later written by onAdPlayableChanged. Later
            // preloads skip init and set loading or ready from isAdPlayable.
            if (mVunglePub == null) {
                mVunglePub = VunglePub.getInstance();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created inside the runnable, so until it runs onDestroy sees a null
                        // listener and removes nothing.
                        mVungleEventListener = new VungleEventListener();
                        mVunglePub.init(mActivity, pAppkey);
                        mVunglePub.setEventListeners(mVungleEventListener);
                    }
                });
            } else if(!mVunglePub.isAdPlayable()) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            }
        }
    }

    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId){

        Log.v(TAG, "Vungle show: " + activity + " " + ourBlockId);
        mActivity = activity;
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When there is no SDK instance or no playable ad, the caller gets onPlayFailed
                // and the status becomes failed. Both happen only if a listener was stored;
                // otherwise the call does nothing.
                if (mVunglePub != null && mVunglePub.isAdPlayable()) {
                    // The show event is posted with an empty block id, while the playback events
                    // from the listener carry mOurBlockId.
                    AnalysisBuilder.getInstance().postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_SDK_SHOW,
                                    VERSION,NAME,AggregationAdConfiguration.VideoAd));
                    mVunglePub.playAd();
                } else {
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(activity, ourBlockId);
                        mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 播放失败
                    }
                }
            }
        });
    }

    private class VungleEventListener implements EventListener {
        @Override
        public void onAdStart() {
            Log.v(TAG, "Vungle start show");
            // During playback the status is STATUS_CODE_LOADING, so the platform does not read as
            // ready until onAdEnd or onAdPlayableChanged resets it.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;// 正在展示激励视频
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_START_VIDEO,
                            VERSION,NAME,AggregationAdConfiguration.VideoAd));
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {

            Log.v(TAG, "Vungle onAdPlayableChanged: " + isAdPlayable + "   " + mStatusCode);

            // Playable sets the status to ready, notifies the listener and posts the ready event.
            // Unplayable sets STATUS_CODE_FINISHED without any callback.
            if (isAdPlayable) { // 可以播放了
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY; // 激励视频加载完成
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_VIDEO_READY,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED; // 暂无可播放广告
            }
        }

        @Override
        @Deprecated
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

            Log.v(TAG, "Vungle onVideoView isCompletedView-->"+isCompletedView);

        }

        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {

            Log.v(TAG, "Vungle onAdEnd wasSuccessFulView-->"+wasSuccessfulView+"  wasCallToActionClicked-->"+wasCallToActionClicked);

            Log.v(TAG, "Vungle onAdEnd wasCallToActionClicked-->"+wasCallToActionClicked);

            isReward = wasSuccessfulView;

            // The status after an ad depends on whether the SDK already has the next ad playable:
            // ready if so, otherwise STATUS_CODE_FINISHED.
            if(mVunglePub.isAdPlayable()) { // 可以播放了
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY; // 激励视频加载完成
            } else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED; // 暂无可播放广告
            }

            // Events post in the order click, reward, end. A completed view with a click posts all
            // three, then calls onVideoFinished with true. A skipped view without a click posts
            // only the end event and passes false.
            if(wasCallToActionClicked) {
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_TYPE_CLICK,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
                }
            }

            if(wasSuccessfulView){
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_TYPE_REWARD,
                                VERSION,NAME,AggregationAdConfiguration.VideoAd));
            }

            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_END_VIDEO,
                            VERSION,NAME,AggregationAdConfiguration.VideoAd));
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
        }

        @Override
        public void onAdUnavailable(String reason) {

            Log.v(TAG, "Vungle onAdUnavailable: " + reason);

            // The status is set to failed only when a listener is stored, so with no listener an
            // unavailable ad leaves the status unchanged.
            if (null != mVideoEventListener) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED; // 预缓存失败
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }
    }
}
