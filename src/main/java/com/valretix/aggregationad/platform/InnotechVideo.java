/*
 * Adapts the Lorrilio rewarded-video SDK to the aggregation layer's video contract. preload first
 * confirms the SDK class can be loaded and validates the activity and block id. It then either
 * reuses the adapter's single ad object or, on the UI thread, creates one with a listener and
 * starts a load. The listener callbacks move statusCode and forward events to the stored
 * VideoEventListener and to analytics. show plays only when the ad reports a loaded video and
 * statusCode is ready, and it depends on an activity stored by an earlier preload.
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

import org.lorrilio.adcore.ads.LorrilioController;
import org.lorrilio.ads.LorrilioRewardedVideoAd;
import org.lorrilio.ads.LorrilioRewardedVideoAdListener;

/**
 * Rewarded-video adapter over the Lorrilio SDK. statusCode goes to 1 on preload, 2 when a video is
 * loaded, 3 when playback starts and 4 on any failure. Callers poll it through getStatusCode.
 */
public class InnotechVideo extends VideoBasePlatform {
	private static final String TAG = "VideoAd_Innotech";
	/**
	 * Application context of the preload activity, used only as the context for analytics posts.
	 */
	private Context mContext;

	/**
	 * Set by preload; show queues its work on this activity's UI thread and ignores the activity
	 * it is given.
	 */
	private Activity mActivity;
	/**
	 * At most one ad object per adapter: it is built on the first valid preload and reused by
	 * later ones, and it is only touched inside UI-thread runnables.
	 */
	private LorrilioRewardedVideoAd mLorrilioRewardedVideoAd;
	/**
	 * Replaced only by a non-null argument, so a later preload with a null listener keeps the
	 * earlier one.
	 */
	private VideoEventListener mVideoEventListener;
	// 0 none, 1 loading, 2 ready, 3 playing, 4 failed
	private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

	/**
	 * Starts empty and is only assigned in show, so callbacks that fire before the first show
	 * report the empty initial id.
	 */
	private String mOurBlockId = "";
	/**
	 * Read only when the ad object is first built; a later preload with another block id updates
	 * this field, but the existing ad keeps the id it was created with.
	 */
	private String mBlockId = "";
	private String mAppkey;
	/**
	 * Set by onRewarded, read and cleared by onAdClosed, so each finished callback reports whether
	 * that playback earned the reward.
	 */
	private boolean isReward = false;

	/**
	 * Validation failures set the failed status synchronously, with no listener callback; the
	 * status becomes loading only after both checks pass.
	 */
	@Override
	public void preload(final Activity pActivity, String pAppkey, final String pBlockId, String pAppSecret,
			VideoEventListener pVideoEventListener) {
		Log.v(TAG, "Innotech preload: " + pAppkey + pBlockId);

		Class<?> innotechClass = null;
		// If the SDK is not on the classpath, Class.forName throws and preload returns without
		// touching statusCode or the listener.
		try {
			innotechClass = Class.forName("org.lorrilio.ads.LorrilioRewardedVideoAd");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (innotechClass == null) {
			return;
		}

		if (pVideoEventListener != null) {
			mVideoEventListener = pVideoEventListener;
		}

		if (pActivity == null) {
			Log.v(TAG, "activity error");
			statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
			return;
		}
		mActivity = pActivity;
		mContext = mActivity.getApplicationContext();

		if (TextUtils.isEmpty(pBlockId)) {
			Log.e(TAG, "pBlockId error");
			statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
			return;
		}
		mBlockId = pBlockId;
		// Set before the runnable is queued, so a poll straight after preload already sees
		// loading.
		statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mLorrilioRewardedVideoAd != null) {

					// On reuse, an already loaded video jumps straight to ready without
					// onAdLoaded, so no onVideoReady callback or ready analytics event is sent for
					// it.
					if (!mLorrilioRewardedVideoAd.isVideoLoaded()) {
						AnalysisBuilder.getInstance().postEvent(mContext,
								InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, AggregationAdConfiguration.InnotechVersion,
										"Innotech", AggregationAdConfiguration.VideoAd));
						mLorrilioRewardedVideoAd.loadAd();
					} else {
						statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
					}

				} else {

					// The SDK controller is initialised only on this creation path, that is once
					// per adapter instance.
					LorrilioController.init(mActivity, false);
					mLorrilioRewardedVideoAd = new LorrilioRewardedVideoAd(mActivity, mBlockId);
					// The listener is attached before loadAd is called, so the outcome of the
					// first load reaches this adapter.
					mLorrilioRewardedVideoAd.setAdListener(new LorrilioRewardedVideoAdListener() {

						@Override
						public void onVideoError() {
							Log.v(TAG, "onVideoError");
							statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
							if (mVideoEventListener != null) {
								// Playback errors go to onPlayFailed, using the activity from the
								// preload call that created the ad. Load and initialisation errors
								// use onVideoFailed instead.
								mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
							}
						}

						@Override
						public void onInitializationSucceeded() {
							Log.v(TAG, "onInitializationSucceeded");
						}

						@Override
						public void onInitializationFailed() {
							Log.v(TAG, "onInitializationFailed");
							statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
							if (mVideoEventListener != null) {
								mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
							}
						}

						@Override
						public void onAdLoaded() {
							Log.v(TAG, "onAdLoaded");
							statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_VIDEO_READY, AggregationAdConfiguration.InnotechVersion,
											"Innotech", AggregationAdConfiguration.VideoAd));

							if (mVideoEventListener != null) {
								mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
							}
						}

						@Override
						public void onAdOpened() {
							Log.v(TAG, "onAdOpened");
						}

						@Override
						public void onVideoStarted() {
							Log.v(TAG, "onVideoStarted");
							// The status moves past ready once playback starts. A second show
							// without a new preload therefore fails the ready check in show.
							statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO,
											AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.VideoAd));

							if (mVideoEventListener != null) {
								mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
							}
						}

						@Override
						public void onAdClosed() {
							Log.v(TAG, "onAdClosed");
							if (mVideoEventListener != null) {
								// The finished callback carries the reward flag for this playback.
								// The flag is then reset so the next video starts unrewarded.
								mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
							}
							isReward = false;
						}

						@Override
						public void onRewarded() {
							Log.v(TAG, "onRewarded");
							isReward = true;
							// A reward produces two analytics events, end of video then reward,
							// both tagged with the current mOurBlockId.
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO,
											AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.VideoAd));

							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD,
											AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.VideoAd));
						}

						@Override
						public void onAdClicked() {
							Log.v(TAG, "onAdClicked");
						}

						@Override
						public void onAdFailedToLoad() {
							Log.v(TAG, "onAdFailedToLoad");
							statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
							if (mVideoEventListener != null) {
								mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
							}
						}

						@Override
						public void onAdLeftApplication() {
							Log.v(TAG, "onAdLeftApplication");
						}
					});
					AnalysisBuilder.getInstance().postEvent(mContext,
							InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CACHE_START, AggregationAdConfiguration.InnotechVersion, "Innotech",
									AggregationAdConfiguration.VideoAd));
					mLorrilioRewardedVideoAd.loadAd();
				}
			}
		});
	}

	@Override
	public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
		Log.v(TAG, "Innotech show: " + pBlockId);
		// An empty pOurBlockId keeps the previous id. pBlockId is only logged, and pActivity is
		// not used.
		if (!TextUtils.isEmpty(pOurBlockId)) {
			mOurBlockId = pOurBlockId;
		}
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// All four conditions must hold. For example, after onVideoStarted the status is
				// no longer ready, so calling show again sets failed and notifies no listener.
				if (mLorrilioRewardedVideoAd != null && mLorrilioRewardedVideoAd.isInitialized()
						&& mLorrilioRewardedVideoAd.isVideoLoaded() && statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
					AnalysisBuilder.getInstance().postEvent(mContext,
							InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.InnotechVersion,
									"Innotech", AggregationAdConfiguration.VideoAd));
					mLorrilioRewardedVideoAd.showVideo();
				} else {
					statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
				}
			}
		});
	}

	@Override
	public int getStatusCode() {
		Log.v(TAG, "Innotech getStatusCode: " + statusCode);
		return statusCode;
	}

	@Override
	public String getPlatformName() {
		return "Innotech";
	}

}
