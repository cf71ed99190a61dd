package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.view.View;

import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * Base of every native adapter: preload a native ad, report its show and click on the app's view,
 * release the view, report its status (0 initial, 1 loading, 2 ready, 3 shown, 4 failed).
 */
public abstract class BaseNativePlatform {

	public abstract void preload(Activity activity, String appKey, String blockId, String appSecret,
			String ourBlockId, InterstitialAggregationAdEventListener listener);

	public abstract void show(Activity activity, String blockId, NativeAdBean bean, View view);

	public abstract int getStatusCode(String ourBlockId);

	public abstract void click(View view, NativeAdBean bean);

	public abstract void unbindView(View view, NativeAdBean bean);

}
