/*
 * Wraps the Unity Ads SDK as a rewarded-video platform. preload checks that the SDK class loads
 * and that the device runs API 16 or higher, posts a cache-start event, then initializes UnityAds
 * with an anonymous listener. That listener's callbacks move the shared status code and forward
 * ready, start, finish and failure events to the caller's VideoEventListener. show plays only when
 * UnityAds reports ready, and it stores the block id that later callbacks attach to their
 * analytics events and listener calls. getStatusCode returns the status that the callbacks write,
 * so the aggregation layer can poll it.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Unity 激励视频
 *
 */

public class UnityVideo extends VideoBasePlatform {
    private static final String TAG = "VideoAd_Unity";
    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    /**
     * Static, so every UnityVideo instance shares one status. It starts at STATUS_CODE_INIT, is
     * rewritten by preload and the SDK callbacks, and getStatusCode returns it unchanged.
     */
    private static int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;  //0:init,1:preloaded,2:ready,3:started,4:failed
    /**
     * Block id of the aggregation layer, set by show only when non-empty. It starts empty, so
     * callbacks that fire before any show report an empty id rather than null.
     */
    private String mOurBlockId = "";

    @Override
    public void preload(Activity activity, String appkey, String blockId, String appSecret, VideoEventListener videoEventListener){
        try {
            // Class.forName throws ClassNotFoundException when the Unity SDK is not packaged. The
            // catch logs it and returns before any UnityAds call, so the status keeps its current
            // value.
            Class<?> UnityClass = Class.forName("com.unity3d.ads.UnityAds");
            if (UnityClass == null) {
                Log.v(TAG, "Unity is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Devices below API 16 return here, again without touching the status or the listener.
        if(Build.VERSION.SDK_INT < 16 ){
            Log.v(TAG, "Unity can not run in API lower than 16!!!");
            return;
        }

        Log.v(TAG, "Unity preload: " + activity + " " + appkey);
        // The activity and application context are kept from the first preload only. A later
        // preload with another activity does not replace them here, though show does replace
        // mActivity.
        if(mActivity == null){
            mActivity = activity;
        }
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_CACHE_START,
                AggregationAdConfiguration.UnityVersion,"Unity",AggregationAdConfiguration.VideoAd));
        UnityAds.setDebugMode(true);

        // A null listener keeps any listener stored by an earlier preload instead of clearing it.
        if (videoEventListener != null) {
            mVideoEventListener = videoEventListener;
        }

        // An empty app key skips initialization entirely, so the status stays where it was and no
        // SDK callback arrives.
        if (!TextUtils.isEmpty(appkey)) {
            // Set before initialize so that a poll during initialization sees loading rather than
            // init.
            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            UnityAds.initialize(mActivity, appkey, new IUnityAdsListener() {
                @Override
                public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                    Log.v(TAG, "onUnityAdsError: " + unityAdsError.toString() + "   " + message);
                    // SDK errors mark the shared status failed and are reported to the listener as
                    // a preload failure, not a play failure.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
                    }
                }

                @Override
                public void onUnityAdsReady(String placementId) {
                    Log.v(TAG, "onUnityAdsReady: " + placementId);
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    AnalysisBuilder.getInstance().postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean("",AggregationAdConfiguration.POST_VIDEO_READY,
                                    AggregationAdConfiguration.UnityVersion,"Unity",AggregationAdConfiguration.VideoAd));
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                    }

                }

                @Override
                public void onUnityAdsStart(String placementId) {
                    Log.v(TAG, "onUnityAdsStart: " + placementId);
                    // Once playback starts the status becomes STATUS_CODE_FINISHED, so the
                    // platform no longer reads as ready while the ad is on screen.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                    AnalysisBuilder.getInstance().postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_START_VIDEO,
                                    AggregationAdConfiguration.UnityVersion,getPlatformName(),AggregationAdConfiguration.VideoAd));
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                    }
                }

                @Override
                public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                    Log.v(TAG, "onUnityAdsFinish: " + placementId + "   " + finishState.toString());
                    // After any finish the status goes back to ready if UnityAds already has
                    // another ad. Otherwise it stays at STATUS_CODE_FINISHED until onUnityAdsReady
                    // fires again.
                    if(UnityAds.isReady()){
                        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    }else{
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                    }
                    // There are three outcomes. COMPLETED posts end and reward events and reports
                    // a rewarded finish. SKIPPED posts only the end event and reports an
                    // unrewarded finish. Any other state posts nothing and reports a play failure.
                    if (finishState == UnityAds.FinishState.COMPLETED) {
                        AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_END_VIDEO,
                                        AggregationAdConfiguration.UnityVersion,getPlatformName(),AggregationAdConfiguration.VideoAd));
                        AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_TYPE_REWARD,
                                        AggregationAdConfiguration.UnityVersion,getPlatformName(),AggregationAdConfiguration.VideoAd));
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, true);
                        }
                    }else if(finishState == UnityAds.FinishState.SKIPPED) {
                        AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_END_VIDEO,
                                        AggregationAdConfiguration.UnityVersion,getPlatformName(),AggregationAdConfiguration.VideoAd));
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, false);
                        }
                    }else{
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId){
        Log.v(TAG, "Unity show: " + activity + " " + ourBlockId);
        // show always overwrites the stored activity, so the UI-thread runnable and later
        // callbacks use the activity passed here.
        mActivity = activity;
        // An empty ourBlockId keeps the previous block id, so reports still carry the last
        // non-empty id.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        if (mActivity != null) {
            // UnityAds.show runs on the UI thread. If the SDK is not ready when the runnable
            // executes, nothing is shown, no show event is posted and no listener method is
            // called.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UnityAds.isReady()) {
                        AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SDK_SHOW,
                                        AggregationAdConfiguration.UnityVersion,getPlatformName(),AggregationAdConfiguration.VideoAd));
                        UnityAds.show(mActivity);
                    }
                }
            });
        }
    }

    @Override
    public int getStatusCode(){
        Log.v(TAG, "Unity getStatusCode: " + statusCode);
        return statusCode;
    }

    @Override
    public String getPlatformName() {
        return "Unity";
    }
}
