package com.valretix.aggregationad.listener;

import android.app.Activity;

/**
 * Callbacks of the video SDK to the app.
 */
public interface VideoAggregationEventListener {

	public void onVideoReady();

	public void onRequestSuccess();

	public void onPlayFailed();

	public void onAdClose(Activity activity, String blockId, boolean finished);

}
