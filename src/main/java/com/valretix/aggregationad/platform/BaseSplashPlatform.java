package com.valretix.aggregationad.platform;

import android.app.Activity;

import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * Base of every splash adapter: preload, show, status (0 initial, 1 loading, 2 ready, 3 shown,
 * 4 failed) and the splash activity's lifecycle.
 */
public abstract class BaseSplashPlatform {

	public abstract void preload(Activity activity, String appKey, String blockId, String appSecret,
			String ourBlockId, InterstitialAggregationAdEventListener listener);

	public abstract void show(Activity activity, String blockId, String ourBlockId);

	public abstract int getStatusCode(String ourBlockId);

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onDestory();

}
