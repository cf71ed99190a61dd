/*
 * Adapts the YouDao rewarded video library to the aggregation layer's VideoEventListener and
 * analytics reports. preload first checks that the library class loads and that an activity and
 * app key are given. It then, on the UI thread, either builds one YouDaoVideo with two callback
 * objects and loads it, or reloads the existing one. show plays only once the library reports the
 * video ready, so the working order is preload, ready callback, show, then the play, end and close
 * callbacks. The inner listeners share mStatusCode, the isBackground and mIsReward flags and the
 * game block id that show keeps, and onDestroy releases the video so the next preload starts over.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.talvetro.ad.video.housead.utils.LogUtil;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.youdao.sdk.common.YouDaoAd;
import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.video.VideoAd;
import com.youdao.sdk.video.VideoStrategy;
import com.youdao.sdk.video.YouDaoVideo;

public class YoudaoVideo extends VideoBasePlatform {
    public static final String CLASS_NAME = "com.youdao.sdk.video.YouDaoVideo";
    public static final String NAME = "YouDao";
    /**
     * Moves to loading in preload and to ready, failed or finished in the callbacks; onDestroy
     * puts it back to init, and callers poll it through getStatusCode.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private static final String TAG = "VideoAd_YouDao";

    private YouDaoVideo mYouDaoVideo;
    private YouDaoVideoListenerImpl mYouDaoVideoListener;
    private YouDaoEventListenerImpl mYouDaoEventListener;

    private Activity mActivity;
    private Context mContext;
    /**
     * Set by onPlayStop and cleared by the next onPlayStart, so a start that follows a stop is
     * treated as a resume and is neither reported nor forwarded.
     */
    private boolean isBackground;
    /**
     * Last non-empty game block id passed to show; every report and callback after the ready one
     * carries it, and it stays null until show supplies one.
     */
    private String mGameBlockId;
    /**
     * True from onPlayEnd until the next onClosed, which uses it to decide on the reward report
     * and the flag passed to onVideoFinished.
     */
    private boolean mIsReward;
    private VideoEventListener mVideoEventListener;

    private static final String VERSION = "3.9.11";

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity, String pAppkey, final String pBlockId, String pAppSecret,
                        VideoEventListener pVideoEventListener) {
        try {
            // Class.forName throws rather than returning null when the library is absent, so the
            // catch below is what stops preload on a build without it.
            Class<?> youdaoClass = Class.forName(CLASS_NAME);
            if (youdaoClass == null) {
                LogUtil.e("rewardvideo YouDao is not found!");
                return;
            }
        } catch (Exception e) {
            LogUtil.e("rewardvideo YouDao is not found!");
            return;
        }

        if (pActivity == null) {
            LogUtil.e("rewardvideo YouDao Activity not be null");
            return;
        }

        if(TextUtils.isEmpty(pAppkey)) {
            LogUtil.e("rewardvideo YouDao Appkey not be null");
            return;
        }

        LogUtil.v(TAG, "YouDao preload: activity-->" + pActivity + "\nappkey-->" + pAppkey + "\nblockid-->" + pBlockId);
        // Only the first activity's application context is kept; later preloads reuse it for
        // reports.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }

        // The activity and listener are replaced on every call, so callbacks go to whatever was
        // passed most recently.
        mActivity = pActivity;
        mVideoEventListener = pVideoEventListener;
        //广告请求上报
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));
        // One event listener object serves every YouDaoVideo this instance builds, including one
        // rebuilt after onDestroy.
        if (mYouDaoEventListener == null) {
            mYouDaoEventListener = new YouDaoEventListenerImpl();
        }

        // On the first preload, or the first after onDestroy, the video is built, configured and
        // loaded on the UI thread; the status becomes loading before that runnable runs.
        if (mYouDaoVideo == null) {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mYouDaoVideoListener = new YouDaoVideoListenerImpl();
                    mYouDaoVideo = new YouDaoVideo(pAppkey, pBlockId, mActivity, mYouDaoVideoListener);
                    // The default video strategy is read, given setBackPlay(true) and installed
                    // again, so the change is in place before loadAd.
                    VideoStrategy videoStrategy = YouDaoAd.getYouDaoOptions().getDefaultVideoStrategy();
                    videoStrategy.setBackPlay(true);
                    YouDaoAd.getYouDaoOptions().setVideoStrategy(videoStrategy);
                    // 也可以设置video的播放状态，来自video的mYouDaoEventListener回调
                    mYouDaoVideo.setmYouDaoVideoEventListener(mYouDaoEventListener);
                    mYouDaoVideo.loadAd(null);
                }
            });
        } else {
            LogUtil.d(TAG, "statuCode-->" + mStatusCode);
            // A load already in flight is not repeated; from the ready, failed or finished state
            // the existing object loads again.
            if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_LOADING) {
                return;
            }
            LogUtil.d(TAG, "load YouDao Ad");
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mYouDaoVideo.loadAd(null);
                }
            });
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pGameBlockId) {
        // An empty id keeps the previous one, so reports and callbacks still carry the last known
        // game block id.
        if(!TextUtils.isEmpty(pGameBlockId)){
            mGameBlockId = pGameBlockId;
        }
        // Nothing plays and no callback fires when the video is missing or not ready yet; callers
        // should check getStatusCode for the ready state first.
        if (mYouDaoVideo != null && mYouDaoVideo.isReady()) {
            //调用播放接口上报
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            mYouDaoVideo.play();
        }
    }

    /**
     * Clearing the reference makes the next preload build a new YouDaoVideo; until then the status
     * is 0 again, as before the first preload.
     */
    public void onDestroy() {
        if (mYouDaoVideo != null) {
            mYouDaoVideo.destroy();
            mYouDaoVideo = null;
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
        }
    }


    private class YouDaoVideoListenerImpl implements YouDaoVideo.YouDaoVideoListener {
        @Override
        public void onSuccess(VideoAd videoAd) {
            LogUtil.d(TAG, "onSuccess");
        }

        @Override
        public void onFail(NativeErrorCode err) {
            LogUtil.d(TAG, "onFail errorCode-->" + err);
            // A load failure only sets the failed status and informs the listener; since that
            // status is not loading, the next preload calls loadAd again.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mGameBlockId);
            }
        }

    }

    private class YouDaoEventListenerImpl implements YouDaoVideo.YouDaoVideoEventListener {

        @Override
        public void onReady(VideoAd videoAd) {
            LogUtil.d(TAG, "onReady");
            // Ready is reported and forwarded with an empty block id because show may not have
            // supplied one yet.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            //视频缓存成功上报
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, "");
            }
        }

        @Override
        public void onError(VideoAd videoAd, NativeErrorCode err) {
            LogUtil.d(TAG, "onError errorCode-->" + err);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onPlayStart(VideoAd videoAd) {
            LogUtil.d(TAG, "onPlayStart");
            // Example: a start is reported and forwarded; a stop sets isBackground; the next start
            // is skipped and only clears the flag. The status becomes finished only on a real
            // start, so a later preload is allowed to load again.
            if (null != mVideoEventListener && !isBackground) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoStarted(mActivity, mGameBlockId);
                }
            }
            isBackground = false;
        }

        @Override
        public void onPlayStop(VideoAd videoAd) {
            LogUtil.d(TAG, "onPlayStop");
            isBackground = true;
        }

        @Override
        public void onPlayEnd(final VideoAd videoAd, final String userId) {
            LogUtil.d(TAG, "onPlayEnd userId-->" + userId);
            // The reward is recorded here and onVideoReward fires at once, but the reward report
            // itself waits for onClosed.
            mIsReward = true;
            //服务器奖励上报
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoReward(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onImpression(VideoAd videoAd) {
            LogUtil.d(TAG, "onImpression");
        }

        @Override
        public void onClick(VideoAd videoAd) {
            LogUtil.d(TAG, "onClick");
            AnalysisBuilder.getInstance().postEvent(mContext,
                    InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_TYPE_CLICK, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClick(mActivity, mGameBlockId);
            }
        }

        @Override
        public void onClosed(VideoAd videoAd) {
            LogUtil.d(TAG, "onClosed");
            //发送关闭事件
            if (mIsReward) {
                // Only a close that follows onPlayEnd posts the reward report; closing before the
                // end passes false to onVideoFinished.
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mGameBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            }

            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, mIsReward);
            }
            // Reset so the next ad starts unrewarded.
            mIsReward = false;
        }

    }

}
