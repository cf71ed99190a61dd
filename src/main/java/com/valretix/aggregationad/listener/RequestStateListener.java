package com.valretix.aggregationad.listener;

/**
 * Progress of a configuration request to the ad server.
 */
public interface RequestStateListener {

	public void onRequestStart();

	public void onRequestSuccess();

	public void onRequestFailed(int statusCode);

	public void onConfigRequestFinished(String appKey);

}
