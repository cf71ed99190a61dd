package com.valretix.aggregationad.listener;

import com.valretix.aggregationad.bean.NativeAdBean;

/**
 * Result of one picture download task.
 */
public interface InterstitalDownloadTaskListener {

	public void onDownLoadSucceed(NativeAdBean bean);

	public void onDownLoadFailure(NativeAdBean bean);

}
