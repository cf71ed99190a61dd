package com.valretix.aggregationad.listener;

import android.app.Activity;

/**
 * Callbacks for native ads, given by the app to NativeAdController. Each one carries the Activity
 * and the ad block id the event belongs to.
 */
public interface NativeAggregationAdEventListener {

	public void onCacheReady(Activity activity, String adBlockId);

	public void onAdFailed(Activity activity, String adBlockId);

	public void onAdShow(Activity activity, String adBlockId);

	public void onAdClick(Activity activity, String adBlockId);

}
