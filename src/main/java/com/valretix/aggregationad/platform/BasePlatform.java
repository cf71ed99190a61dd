package com.valretix.aggregationad.platform;

import android.app.Activity;

import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * Base of every interstitial adapter: preload an ad for a block, show it, report its status
 * (0 initial, 1 loading, 2 ready, 3 shown, 4 failed).
 */
public abstract class BasePlatform {

	public abstract void preload(Activity activity, String appKey, String blockId, String appSecret,
			String ourBlockId, InterstitialAggregationAdEventListener listener);

	public abstract void show(Activity activity, String blockId, String ourBlockId);

	public abstract int getStatusCode(String ourBlockId);

}
