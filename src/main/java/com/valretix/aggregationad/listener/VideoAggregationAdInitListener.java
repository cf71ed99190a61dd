package com.valretix.aggregationad.listener;

/**
 * Result of the video SDK's first initialisation.
 */
public interface VideoAggregationAdInitListener {

	public void onInitFinished();

	public void onInitFailed();

}
