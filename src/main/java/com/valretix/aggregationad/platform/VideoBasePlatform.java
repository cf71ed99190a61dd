package com.valretix.aggregationad.platform;

import android.app.Activity;

import com.valretix.aggregationad.listener.VideoEventListener;

/**
 * Base of every rewarded-video adapter: name, status (0 initial, 1 loading, 2 ready, 3 shown,
 * 4 failed), preload and show.
 */
public abstract class VideoBasePlatform {

	public abstract String getPlatformName();

	public abstract int getStatusCode();

	public abstract void preload(Activity activity, String appkey, String blockId, String appSecret,
			VideoEventListener listener);

	public abstract void show(Activity activity, String blockId, String ourBlockId);

}
