package com.valretix.aggregationad.listener;

/**
 * Result of one splash picture download task.
 */
public interface SplashDownloadTaskListener {

	public void onDownLoadSucceed(String path);

	public void onDownLoadFailure();

}
