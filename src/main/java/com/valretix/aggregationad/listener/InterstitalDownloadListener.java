package com.valretix.aggregationad.listener;

import com.valretix.aggregationad.bean.NativeAdBean;

/**
 * Result of downloading the pictures of a native ad (the bean then holds the local paths).
 */
public interface InterstitalDownloadListener {

	public void onDownloadSucceeded(NativeAdBean bean);

	public void onDownloadFailed(NativeAdBean bean);

}
