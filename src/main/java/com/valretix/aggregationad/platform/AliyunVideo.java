/*
 * Wraps the NGA SDK's video ad in the VideoBasePlatform contract. preload returns early unless the
 * SDK's properties class can be loaded. On the UI thread it then either asks the existing
 * controller to preload or builds properties and a listener once and attaches them to the SDK.
 * onGetAdController stores the controller and starts a preload at once, and onPreloadAd marks the
 * slot ready. show plays only when a controller exists, it reports a cached ad, and the network
 * reads "wifi"; otherwise it sets FAILED and calls onPlayFailed. isReward carries completion from
 * onCompletedAd to the next onCloseAd.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.valretix.aggregationad.utility.ContextUtil;

/**
 * @desc 阿里云平台视频广告
 */
public class AliyunVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_Aliyun";

    /**
     * 视频聚合广告事件监听
     */
    private VideoEventListener mVideoEventListener;

    /**
     * 视频广告控制器
     */
    private NGAVideoController mController;
    /**
     * 视频广告属性设置
     */
    private NGAVideoProperties mNgaVideoProperties;
    /**
     * 视频广告监听
     */
    private NGAVideoListener mNgaVideoListener;

    /**
     * Replaced on each preload with a non-null activity; used by show's network check and by every
     * analytics post.
     */
    private Context mContext;

    /**
     * 阿里云平台appkey
     */
    private String mAppkey;
    /**
     * 自己平台的广告位id
     */
    private String mOurBlockId = "";
    /**
     * 阿里云平台的广告位id
     */
    private String mBlockId = "";

    /**
     * 是否触发了奖励
     */
    boolean isReward = false;
    /**
     * 1 : 准备中
     * 2 ：已准备
     * 3 ：已显示
     * 4 ：失败
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    /**
     * Only a non-empty block id leads to any SDK work. The failure paths for a null activity or an
     * empty block id set FAILED without calling the listener.
     */
    @Override
    public void preload(final Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        Log.v(TAG, "Aliyun preload: " + pAppkey + "   " + pBlockId);

        Class clazz;
        // Class.forName throws when the SDK class is absent, so preload returns before storing the
        // listener or touching statusCode.
        try {
            clazz = Class.forName("cn.sirius.nga.properties.NGAVideoProperties");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (clazz == null) return;
        // A null listener keeps the one stored by an earlier call.
        if (pVideoEventListener != null) {
            mVideoEventListener = pVideoEventListener;
        }
        if (pActivity == null) {
            Log.v(TAG, "activity error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            return;
        }

        mContext = pActivity.getApplicationContext();

        if (TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "pBlockId error");
            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
        } else {
            mBlockId = pBlockId;
            // The cache-start event carries an empty own id because preload has no own-id
            // parameter; mOurBlockId is set only in show.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("",
                    AggregationAdConfiguration.POST_CACHE_START, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Later preloads only re-trigger the stored controller. If onGetAdController
                    // has not fired yet, nothing happens, and changed app key or block id values
                    // are never applied.
                    if (mNgaVideoProperties != null) {
                        if (mController != null) {
                            mController.preloadAd();
                        }
                    } else {
                        // LOADING lasts until onPreloadAd sets READY or onErrorAd sets FAILED.
                        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                        initListener(pActivity);
                        //创建属性，广告位全选
                        mNgaVideoProperties = new NGAVideoProperties(pActivity, pAppkey, mBlockId);
                        //设置监听
                        mNgaVideoProperties.setListener(mNgaVideoListener);
                        // The controller that show needs is not returned here; it is stored later
                        // by onGetAdController, which also starts the first preload.
                        NGASDKFactory.getNGASDK().attach(mNgaVideoProperties);
                    }
                }
            });
        }
    }

    @Override
    public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Aliyun show");

        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }


        // All three failure branches have the same outcome: FAILED plus onPlayFailed with the
        // stored own id.
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mController != null) {
                    if (mController.hasCacheAd()) {
                        //只在wifi下展示
                        if(ContextUtil.getSimpleNetwork(mContext).equals("wifi")){
                            // A successful show does not change statusCode, and neither does
                            // onShowAd or onCloseAd, so it stays READY after playback.
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                            mController.showAd();
                        }else{
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
                            }
                        }
                    } else {
                        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
                        }
                    }
                } else {
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
                    }
                }

            }
        });
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Aliyun getStatusCode: " + statusCode);
        return statusCode;
    }

    @Override
    public String getPlatformName() {
        return "Aliyun";
    }

    /**
     * Built once and reused, so every callback reports the activity from the first preload that
     * reached it.
     */
    private void initListener(final Activity activity) {
        if (mNgaVideoListener == null) {
            mNgaVideoListener = new NGAVideoListener() {
                /**
                 * 预加载广告完成
                 */
                @Override
                public void onPreloadAd() {
                    Log.v(TAG, "onPreloadAd");
                    // READY is the only state set on success; show relies on hasCacheAd rather
                    // than this value.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_VIDEO_READY, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoReady(activity, mOurBlockId);
                    }
                }

                /**
                 * 广告点击的回调
                 */
                @Override
                public void onClickAd() {
                    Log.v(TAG, "onClickAd");
                    // Every click is reported, with no check that a video is on screen.
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_TYPE_CLICK, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoClick(activity, mOurBlockId);
                    }
                }

                /**
                 * 广告完成回调，记录奖励
                 */
                @Override
                public void onCompletedAd() {
                    Log.v(TAG, "onCompletedAd");
                    // Only a completed view sets this; the next onCloseAd reads it and clears it.
                    isReward = true;
                }

                /**
                 * 广告关闭回调
                 */
                @Override
                public boolean onCloseAd() {
                    // Finish and reward events are posted at close, "2", then "3" only when
                    // onCompletedAd fired. After every close isReward is false again, because the
                    // reward branch clears it and the other branch only runs when it is already
                    // false. Always returns false.
                    Log.v(TAG, "onCloseAd");
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_END_VIDEO, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                    if (isReward) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_TYPE_REWARD, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFinished(activity, mOurBlockId, isReward);
                        }
                        isReward = false;
                    } else {
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFinished(activity, mOurBlockId, isReward);
                        }
                    }

                    return false;
                }

                /**
                 * 广告错误回调
                 */
                @Override
                public void onErrorAd(int code, String msg) {
                    Log.v(TAG, "onErrorAd:" + code + "   " + msg);
                    // Any error code sets FAILED and always ends with onVideoFailed.
                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                    // For code 13002 the listener first gets onPlayFailed and then onVideoFailed,
                    // two callbacks; any other code gets onVideoFailed only.
                    if (code == 13002) {
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onPlayFailed(activity, mOurBlockId);
                        }
                    }
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoFailed(activity, mOurBlockId);
                    }
                }

                /**
                 * 获取广告控制器，拿到后立即预加载
                 */
                @Override
                public void onGetAdController(NGAdController ngAdController) {
                    Log.v(TAG, "onGetAdController");
                    // Preloading right away means the first preload cycle needs no second preload
                    // call; later preload calls reach the controller through the stored reference.
                    mController = (NGAVideoController) ngAdController;
                    if (mController != null) {
                        mController.preloadAd();
                    }
                }

                /**
                 * 展示广告回调
                 */
                @Override
                public void onShowAd() {
                    Log.v(TAG, "onShowAd");
                    // The start event and callback use the own id stored by the show call that
                    // triggered playback.
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_START_VIDEO, AggregationAdConfiguration.AliyunVersion, "Aliyun", AggregationAdConfiguration.VideoAd));
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoStarted(activity, mOurBlockId);
                    }
                }
            };
        }
    }

}
