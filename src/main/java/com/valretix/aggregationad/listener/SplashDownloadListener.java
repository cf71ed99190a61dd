package com.valretix.aggregationad.listener;

/**
 * Result of downloading a splash picture.
 */
public interface SplashDownloadListener {

	public void onDownloadSucceeded(String path);

	public void onDownloadFailed();

}
