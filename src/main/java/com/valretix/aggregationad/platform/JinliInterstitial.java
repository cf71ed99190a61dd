/*
 * Adapts the Gionee (Jinli) SSP interstitial SDK to the aggregation layer's interstitial contract.
 * preload posts a request event and then, on the UI thread, reuses or creates one HjInsertAd. The
 * listener attached at creation updates statusCode and relays ready, display, click, close and
 * error events to both analytics and the caller's listener. show posts an SDK-show event and
 * displays the ad only if the SDK reports it ready. getStatusCode returns the single shared status
 * for every block id.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gionee.ad.sspsdk.listener.HjInsertAdListener;
import com.gionee.ad.sspsdk.normalAd.HjInsertAd;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class JinliInterstitial extends BasePlatform {
	private static final String TAG = "InterstitialAd_Jinli";
	/**
	 * Taken from the first non-null activity and never replaced afterwards, because the
	 * conditional keeps any existing value.
	 */
	private Context mContext;

	// 0 none, 1 loading, 2 ready, 3 shown, 4 failed
	public int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

	//  客户的 InterstitialAggregationAdEventListener 监听事件的链接
	private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

	// 金立SDK插屏类
	private HjInsertAd mHjInsertAd;
	//  mediaId
	private String mBlockId;
	//  媒体ID
	private String mOurBlockId;

	public JinliInterstitial() {

	}

	@Override
	public void preload(Activity activity, String pAppKey, String pBlockId, String pAppSecret, String pOurBlockId,
			InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
		Log.v(TAG, "Jinli preload: " + pAppKey + " " + pBlockId + " " + pAppSecret + " " + pOurBlockId);

		Class<?> jinliClass = null;
		try {
			jinliClass = Class.forName("com.gionee.ad.sspsdk.normalAd.HjInsertAd");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (jinliClass == null) {
			return;
		}

		if (activity == null) {
			Log.e(TAG, "activity error!!!");
			return;
		}
		final Activity activityObj = activity;
		// Once set, the context from the first preload stays in use for all later analytics posts.
		mContext = (mContext == null) ? activity.getApplicationContext() : mContext;

		// An empty pBlockId keeps the block id of an earlier call. The block id is used only when
		// the ad object is first built.
		if (!TextUtils.isEmpty(pBlockId)) {
			mBlockId = pBlockId;
		}

		// The anonymous listener captures this local. Its analytics events therefore keep the
		// our-block id of the preload that created the ad, while the listener callbacks read the
		// current mOurBlockId field.
		final String ourBlockId = pOurBlockId;
		if (!TextUtils.isEmpty(pOurBlockId)) {
			mOurBlockId = ourBlockId;
		}

		if (interstitialAggregationAdEventListener != null) {
			mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
		}
		// The request event is posted on every call that passes the checks, even one that finds
		// the ad already ready, and even when pOurBlockId is empty.
		AnalysisBuilder.getInstance().postEvent(mContext,
				InterstitalAggregationSDK.getInstance().generateReportInfoBean(pOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.JinliChannelVersion,
						"JinliChannel", AggregationAdConfiguration.InterstitialAd));
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// If the ad is already ready, nothing is reloaded and statusCode stays as it was.
				// A caller polling after a ready state still sees ready.
				if (mHjInsertAd != null) {
					// 判断插播是否可用 ，否则重新loadAd()
					if (!mHjInsertAd.isAdReady()) {
						statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
						mHjInsertAd.loadAd();
					}
				} else {
					// Built with the activity from this call and the stored block id. The listener
					// is attached before loadAd, and the status is set to loading just before the
					// load starts.
					mHjInsertAd = new HjInsertAd(activityObj, mBlockId);
					mHjInsertAd.setHjAdListener(new HjInsertAdListener() {

						@Override
						public void onAdReady() {
							Log.v(TAG, "onAdReady");
							statusCode = AggregationAdConfiguration.STATUS_CODE_READY;

							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_CACHE_READY,
											AggregationAdConfiguration.JinliChannelVersion, "JinliChannel", AggregationAdConfiguration.InterstitialAd));

							if (mInterstitialAggregationAdEventListener != null) {
								mInterstitialAggregationAdEventListener.onCacheReady(activityObj, mOurBlockId);
							}

						}

						@Override
						public void onDisplayAd() {
							Log.v(TAG, "onDisplayAd");
							// Display moves the status past ready, so pollers see the ad as used
							// until a new preload reloads it.
							statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_ONADSHOW,
											AggregationAdConfiguration.JinliChannelVersion, "JinliChannel", AggregationAdConfiguration.InterstitialAd));
							if (mInterstitialAggregationAdEventListener != null) {
								mInterstitialAggregationAdEventListener.onAdShow(activityObj, mOurBlockId);
							}
						}

						@Override
						public void onClickAd(int code) {
							Log.v(TAG, "onAdReady: " + code);
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_ONADCLICK,
											AggregationAdConfiguration.JinliChannelVersion, "JinliChannel", AggregationAdConfiguration.InterstitialAd));
							if (mInterstitialAggregationAdEventListener != null) {
								mInterstitialAggregationAdEventListener.onAdClick(activityObj, mOurBlockId);
							}
						}

						@Override
						public void onCloseAd(int code) {
							Log.v(TAG, "onCloseAd: " + code);
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_ONADCLOSE,
											AggregationAdConfiguration.JinliChannelVersion, "JinliChannel", AggregationAdConfiguration.InterstitialAd));
							if (mInterstitialAggregationAdEventListener != null) {
								mInterstitialAggregationAdEventListener.onAdClose(activityObj, mOurBlockId);
							}
						}

						@Override
						public void onAdError(String message, int code) {
							Log.v(TAG, "onAdError: " + message + "   " + code);
							// Errors set the status to failed and notify onAdFailed. No analytics
							// event is posted for them.
							statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
							if (mInterstitialAggregationAdEventListener != null) {
								mInterstitialAggregationAdEventListener.onAdFailed(activityObj, mOurBlockId);
							}
						}
					});
					statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
					mHjInsertAd.loadAd();
				}
			}
		});
	}

	@Override
	public void show(Activity activity, String blockId, String pOurBlockId) {
		Log.v(TAG, "Jinli show: " + pOurBlockId);
		// The SDK-show event is posted before the readiness check, so it is recorded even when
		// nothing is displayed. A show on a missing or unready ad does nothing further: no status
		// change and no callback.
		final String ourBlockId = pOurBlockId;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AnalysisBuilder.getInstance().postEvent(mContext,
						InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.JinliChannelVersion,
								"JinliChannel", AggregationAdConfiguration.InterstitialAd));
				if (mHjInsertAd != null) {
					if (mHjInsertAd.isAdReady()) {
						mHjInsertAd.showAd();
					}
				}
			}
		});

	}

	@Override
	public int getStatusCode(String ourBlockId) {
		Log.v(TAG, "getStatusCode: " + statusCode);
		return statusCode;
	}

}
