/*
 * Adapts the Oneway SDK to VideoBasePlatform. preload checks that the SDK class exists and needs
 * an Activity and an app key. It then either initialises the SDK with an OnewaySdkListenerImpl or,
 * if the SDK is already initialised, sets the status from whether an ad is playable. The listener
 * moves mStatusCode to READY when an ad is ready and to FINISHED when one starts. It also posts
 * analytics events and forwards each outcome to the VideoEventListener stored by the latest
 * preload. show plays only when the status is READY, using the Activity saved by preload.
 * mGameBlockId is set only by show, so callbacks before the first show report it as null.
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

import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.OnewaySdkListener;
import mobi.oneway.sdk.OnewayVideoFinishType;

/**
 * Oneway视频广告
 */
public class OnewayVideo extends VideoBasePlatform {
    public static final String NAME = "Oneway";
    /**
     * Version string reported in every analytics event from this class.
     */
    private static final String VERSION = "1.3.0";
    private final static String TAG = "VideoAd_Oneway";
    public static final String CLASS_NAME = "mobi.oneway.sdk.OnewaySdk";

    /**
     * 默认状态-初始状态
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * The caller's block id, taken from show and passed to the listener callbacks and most events.
     * It stays null until a show with a non-empty id.
     */
    private String mGameBlockId;
    private Activity mActivity;
    private VideoEventListener mVideoEventListener;
    private Context mContext;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity pActivity, String pAppkey, String pBlockId,
                        String pAppSecret,VideoEventListener pVideoEventListener) {
        try {

            // forName throws when the Oneway SDK is missing, and the catch returns before any
            // field changes.
            Class<?> oneway = Class.forName(CLASS_NAME);
            if(oneway==null){
                Log.v(TAG,"Oneway is not exist!");
                throw new RuntimeException("Oneway is not exist!");
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }
        if (pActivity == null) {
            Log.e(TAG, "Activity not be null");
            return;
        }
        // A null or empty key stops preload, because the SDK init below needs it.
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "appkey not be null");
            return;
        }
        Log.v(TAG, "OneWay preload: activity-->" + pActivity + "\nappkey-->" + pAppkey + "\nblockid-->" + pBlockId);
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        mActivity = pActivity;
        mVideoEventListener = pVideoEventListener;
        // The cache-start event is posted on every preload that passes the checks, always with an
        // empty block id.
        AnalysisBuilder.getInstance().postEvent(mContext,
                InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));

        // init runs only while the SDK reports it is not initialised, so the listener is attached
        // on that call alone. Later preloads just read isPlacementAdPlayable. For example, a
        // second preload with an ad playable sets READY without any callback, and one with no ad
        // sets LOADING.
        if (!OnewaySdk.isInited()) {
            OnewaySdk.init(mActivity, pAppkey, new OnewaySdkListenerImpl(), true);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        } else if (OnewaySdk.isPlacementAdPlayable()) {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        } else {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pGameBlockId) {
        if (!TextUtils.isEmpty(pGameBlockId)) {
            mGameBlockId = pGameBlockId;
        }
        // Any other status skips playback silently. The status changes later in onAdStart, not
        // here.
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            OnewaySdk.showAdVideo(mActivity);
        }
    }


    private class OnewaySdkListenerImpl implements OnewaySdkListener {
        /**
         * OneWay初始化完毕，广告准备完毕
         *
         * @param placementId 广告位ID
         */
        @Override
        public void onAdReady(String placementId) {
            Log.d(TAG, "onAdStart onAdReady-->" + placementId);
            // This callback and the playable check in preload are the only paths to READY.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mGameBlockId);
            }
        }

        /**
         * OneWay广告启动
         *
         * @param placementId 广告位ID
         */
        @Override
        public void onAdStart(String placementId) {
            Log.d(TAG, "onAdStart placementId-->" + placementId);
            // FINISHED is set when playback starts, so a further show is skipped until preload or
            // onAdReady sets READY again.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mGameBlockId);
            }
        }

        /**
         * OneWay广告播放结束
         *
         * @param placementId 广告位ID
         * @param result      播放结果
         */
        @Override
        public void onAdFinish(String placementId, OnewayVideoFinishType result) {
            Log.d(TAG, "onAdFinish result-->" + result.name());
            // SKIPPED finishes without a reward and posts no event. COMPLETED posts the end and
            // reward events, then finishes with a reward. ERROR reports a play failure and then
            // finishes without a reward. Any other type is only logged.
            if (result == OnewayVideoFinishType.SKIPPED) {
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, false);
                }
            } else if (result == OnewayVideoFinishType.COMPLETED) {
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, true);
                }
            } else if (result == OnewayVideoFinishType.ERROR) {
                if (mVideoEventListener != null) {
                    mVideoEventListener.onPlayFailed(mActivity, mGameBlockId);
                    mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, false);
                }
            }
        }

        /**
         * OneWay SDK错误
         *
         * @param error   错误代码
         * @param message 错误消息
         */
        @Override
        public void onSdkError(OnewaySdkError error, String message) {
            // Status is left unchanged here; only the listener hears of the failure.
            Log.d(TAG, "onSdkError error-->" + error.name());
            Log.d(TAG, "onSdkError Message-->" + message);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mGameBlockId);
            }
        }
    }
}
