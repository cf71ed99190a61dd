/*
 * Adapts a house-ad video SDK to the aggregation layer's video platform contract. preload first
 * checks that the SDK class can be loaded and posts a cache-start event. On the first call it
 * creates and initialises the SDK singleton on the UI thread with an inner listener; on later
 * calls it only copies the SDK's cache state into the status. show posts a show event and plays
 * only when the cache is ready. The inner listener turns SDK callbacks into analytics events,
 * status changes and calls on the caller's VideoEventListener, sharing mOurBlockId, mContext,
 * mStatusCode and isReward with the outer class. show reads mContext, which is set in preload, so
 * preload must be called first.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talvetro.ad.video.housead.HouseAdVideoSDK;
import com.talvetro.ad.video.housead.listener.HouseAdListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;

public class HouseAdVideo extends VideoBasePlatform {

    private static final String TAG = "VideoAd_HouseAdVideo";

    /**
     * Version string sent with each analytics event this adapter posts, together with NAME.
     */
    public static final String VERSION = "0.3.1";

    public static final String NAME = "Valretix";

    /**
     * Fully qualified name looked up by reflection in preload; if it cannot be loaded, preload
     * returns before any field is set.
     */
    public static final String CLASS_NAME = "com.talvetro.ad.video.housead.HouseAdVideoSDK";

    /**
     * Application context taken from the activity given to preload, and used for every analytics
     * post, including those made by show and the listener.
     */
    private Context mContext;

    private Activity mActivity;

    /**
     * Stays null until the first preload's UI-thread runnable runs; this null check chooses
     * between first-time init and a cache-state refresh.
     */
    private HouseAdVideoSDK mHouseAdVideoSDK;

    private HouseAdListenerImpl mAdListenerImpl;

    /**
     * Last non-empty block id given to show; it is null before any show, so a ready callback
     * before a show reports a null id to the listener.
     */
    private String mOurBlockId;

    /**
     * Value returned by getStatusCode: INIT at start, LOADING after init, READY when cached,
     * FINISHED once playback starts, FAILED after a load or play failure.
     */
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    private VideoEventListener mVideoEventListener;

    /**
     * Set by onAdReward, then read and cleared in onAdClose, so each close reports whether that
     * one playback earned a reward.
     */
    private boolean isReward = false;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    /**
     * Returns silently, with no state set and no listener call, when the SDK class cannot be
     * loaded.
     */
    @Override
    public void preload(final Activity pActivity, String pAppkey, final String pBlockId,
            String pAppSecret, VideoEventListener pVideoEventListener) {

        try {
            // 根据完整类名名加载类
            Class<?> targetClass = Class.forName(CLASS_NAME);
            if (targetClass == null) {
                Log.v(TAG, "HouseAd is not exist!");
                throw new RuntimeException("HouseAd is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG,
                "HouseAd preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mContext = mActivity.getApplicationContext();

        Log.v(TAG, "Analysis CACHE_START");
        // The cache-start event carries an empty block id because no caller block id is known at
        // preload time.
        AnalysisBuilder.getInstance()
                .postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean("",
                                AggregationAdConfiguration.POST_CACHE_START, VERSION, NAME, AggregationAdConfiguration.VideoAd));

        // Creation runs inside runOnUiThread, so the SDK field and LOADING status change only when
        // the UI thread runs the runnable, not before preload returns.
        if (mHouseAdVideoSDK == null) {
            pActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mHouseAdVideoSDK = HouseAdVideoSDK.getInstance();
                    mAdListenerImpl = new HouseAdListenerImpl();
                    // The listener passed here is how every later load, show, reward and close
                    // result reaches this adapter.
                    mHouseAdVideoSDK.init(mActivity, pAppkey, pBlockId, mAdListenerImpl);
                    mHouseAdVideoSDK.setDebugLog(true);
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                }
            });
        } else if (mHouseAdVideoSDK.getCacheReady(mActivity)) {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        } else {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        }
    }

    /**
     * Keeps the previous mOurBlockId when the given one is null or empty, and posts the show event
     * before readiness is checked, so the event is recorded even when nothing plays and no
     * callback follows.
     */
    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        if (pOurBlockId != null && !"".equals(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }

        AnalysisBuilder.getInstance()
                .postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
        if (mHouseAdVideoSDK != null) {
            if (mHouseAdVideoSDK.getCacheReady(pActivity)) {
                mHouseAdVideoSDK.show(pActivity);
            } else {
                Log.v(TAG, "HouseAd 未就绪");
            }
        }

    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Forwards destruction only if preload created the SDK; the field is not reset, so a later
     * preload takes the cache-state branch.
     */
    public void onDestory() {
        if (mHouseAdVideoSDK != null) {
            mHouseAdVideoSDK.onDestory();
        }
    }

    /**
     * Most listener calls pass mActivity from preload, but onAdClose, onAdFailed and onPlayFailed
     * pass the activity given by the SDK callback.
     */
    private class HouseAdListenerImpl implements HouseAdListener {
        @Override
        public void onAdClick(Activity pActivity, String blockId) {
            Log.v(TAG, "onAdClick");
            Log.v(TAG, "Analysis TYPE_CLICK");
            AnalysisBuilder.getInstance()
                    .postEvent(mContext,
                            InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK,
                                    VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdClose(Activity pActivity, String blockId) {
            Log.d(TAG, "HouseAd onAdClose  isReward-->" + isReward);
            // Example: reward then close posts the reward and end-video events and calls
            // onVideoFinished with true; close without a reward posts neither and passes false.
            // Either way the flag is reset afterwards.
            if (isReward) {
                Log.v(TAG, "Analysis TYPE_REWARD");
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            }

            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(pActivity, mOurBlockId, isReward);
            }
            isReward = false;

        }

        @Override
        public void onAdFailed(Activity pActivity, String blockId, int errorCode) {
            Log.v(TAG, "onAdFailed");
            // FAILED is recorded even when no listener is attached.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(pActivity, mOurBlockId);
            }

        }

        @Override
        public void onAdLoaded(Activity pActivity, String blockId) {
            Log.v(TAG, "onAdLoaded");
            // Readiness is read back from the SDK rather than assumed from this callback; no ready
            // event is posted unless the cache reports ready.
            boolean cacheReady = mHouseAdVideoSDK.getCacheReady(mActivity);
            Log.d(TAG,
                    "onAdLoaded getCacheReady -->" + mHouseAdVideoSDK.getCacheReady(mActivity));
            if (mHouseAdVideoSDK != null && cacheReady) {
                Log.v(TAG, "Analysis CACHE_READY");
                AnalysisBuilder.getInstance()
                        .postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                        .generateReportInfoBean("",
                                                AggregationAdConfiguration.POST_VIDEO_READY,
                                                VERSION, NAME, AggregationAdConfiguration.VideoAd));
                // The status moves to READY only when a listener is attached; without one it stays
                // LOADING even though the ad is cached.
                if (mVideoEventListener != null) {
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
            }

        }

        @Override
        public void onAdReward(Activity pActivity, String blockId) {
            Log.v(TAG, "onAdReward");
            // The reward flag is set only when a listener exists, so with no listener onAdClose
            // posts no reward events.
            if (mVideoEventListener != null) {
                isReward = true;
                mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdShow(Activity pActivity, String blockId) {
            Log.v(TAG, "onAdShow");
            Log.v(TAG, "Analysis START_VIDEO");
            AnalysisBuilder.getInstance()
                    .postEvent(mContext, InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME,
                                    AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                // FINISHED is recorded as soon as playback starts, and only when a listener is
                // attached.
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onPlayFailed(Activity pActivity, String blockId) {
            // Like onAdShow, the status changes only when a listener is attached.
            if (mVideoEventListener != null) {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
            }
        }

    }

}
