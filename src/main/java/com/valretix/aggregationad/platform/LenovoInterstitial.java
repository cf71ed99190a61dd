/*
 * Adapts the Lenovo (lestore) interstitial SDK, where the ad is requested only at show time.
 * preload just confirms the SDK class is present, stores the listener and context, marks the
 * adapter ready and reports onCacheReady straight away. show checks both ids, then on the main
 * thread builds a new Interstitial whose listener moves the status between ready and finished. It
 * also reports show, failure and close events.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lestore.ad.sdk.Interstitial;
import com.lestore.ad.sdk.listener.InterstitialListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class LenovoInterstitial extends BasePlatform {
	private static final String TAG = "InterstitialAd_Lenovo";
	/**
	 * Application context of the most recent preload activity, used for analytics posts made from
	 * show.
	 */
	private Context mContext;

	// 0 none, 2 ready, 3 shown, 4 failed
	private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

	//  客户的 InterstitialAggregationAdEventListener 监听事件的链接
	private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
	/**
	 * Static, so every adapter instance shares one main-thread handler. The work posted from show
	 * always runs on the main looper.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	public LenovoInterstitial() {

	}

	@Override
	public void preload(Activity activity, String appKey, String blockId, String appSecret, String ourBlockId,
			InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
		Log.v(TAG, "Lenovo preload: " + ourBlockId);

		Class<?> lenovoClass = null;
		try {
			lenovoClass = Class.forName("com.lestore.ad.sdk.Interstitial");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (lenovoClass == null) {
			return;
		}

		// A null listener argument keeps the previously stored one.
		if (interstitialAggregationAdEventListener != null) {
			mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
		}

		//  如果传来的activity为null，就视作预加载失败
		if (activity == null) {
			Log.v(TAG, "activity error");
			statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
			return;
		}
		mContext = activity.getApplicationContext();

		// 广告在show时才请求，这里直接视作已就绪
		statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
		if (mInterstitialAggregationAdEventListener != null) {
			mInterstitialAggregationAdEventListener.onCacheReady(activity, ourBlockId);
		}

	}

	@Override
	public void show(final Activity activity, final String blockId, final String ourBlockId) {

		Log.v(TAG, "Lenovo show: " + blockId + " " + ourBlockId);
		// Both ids must be non-empty. Otherwise onAdFailed fires synchronously and statusCode is
		// left unchanged.
		if (TextUtils.isEmpty(blockId) || TextUtils.isEmpty(ourBlockId)) {
			Log.v(TAG, "lenovo show blockId error!!!");
			if (mInterstitialAggregationAdEventListener != null) {
				mInterstitialAggregationAdEventListener.onAdFailed(activity, ourBlockId);
			}
			return;
		}
		// The handler already runs this on the main thread, so the inner runOnUiThread executes
		// its body at once rather than queuing it again.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the ready state requests an ad. While an ad is on screen the status
						// is finished, so a second show is silently dropped until dismissal resets
						// it.
						if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
							AnalysisBuilder.getInstance().postEvent(mContext,
									InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_REQUEST_AD,
											AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.InterstitialAd));
							// The Interstitial is not stored. Everything that follows arrives
							// through this listener, which is tied to this show call's activity
							// and ids.
							new Interstitial(activity, blockId,
									new InterstitialListener() {

										@Override
										public void onInterstitialShowSuccess(String msg) {
											Log.v(TAG, "onInterstitialShowSuccess: " + msg);
											statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;

											AnalysisBuilder.getInstance().postEvent(mContext,
													InterstitalAggregationSDK.getInstance().generateReportInfoBean(
															ourBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.InterstitialAd));
											if (mInterstitialAggregationAdEventListener != null) {
												mInterstitialAggregationAdEventListener.onAdShow(activity,
														ourBlockId);
											}
										}

										@Override
										public void onInterstitialRequestFailed(String msg) {
											Log.v(TAG, "onInterstitialRequestFailed: " + msg);
											// A failed request returns to ready instead of failed,
											// so pollers still see the adapter as usable and the
											// next show makes a new request.
											statusCode = AggregationAdConfiguration.STATUS_CODE_READY;

											if (mInterstitialAggregationAdEventListener != null) {
												mInterstitialAggregationAdEventListener.onAdFailed(activity,
														ourBlockId);
											}
										}

										@Override
										public void onInterstitialDismiss() {
											Log.v(TAG, "onInterstitialDismiss");
											// Dismissal restores ready, which lets the next show
											// build and request a fresh Interstitial without
											// another preload.
											statusCode = AggregationAdConfiguration.STATUS_CODE_READY;

											AnalysisBuilder.getInstance().postEvent(mContext,
													InterstitalAggregationSDK.getInstance().generateReportInfoBean(
															ourBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.LenovoVersion, "LenovoAd", AggregationAdConfiguration.InterstitialAd));
											if (mInterstitialAggregationAdEventListener != null) {
												mInterstitialAggregationAdEventListener.onAdClose(activity, ourBlockId);
											}
										}
									});
						}
					}
				});
			}
		});
	}

	@Override
	public int getStatusCode(String ourBlockId) {
		Log.v(TAG, "Lenovo getStatusCode: " + statusCode);
		return statusCode;
	}

}
