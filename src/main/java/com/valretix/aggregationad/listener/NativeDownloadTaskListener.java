package com.valretix.aggregationad.listener;

import com.valretix.aggregationad.bean.NativeAdBean;

/**
 * Result of one native ad download task (icon and image file names).
 */
public interface NativeDownloadTaskListener {

	public void onDownLoadSucceed(NativeAdBean bean, String iconName, String imageName);

	public void onDownLoadFailure(NativeAdBean bean, String iconName, String imageName);

}
