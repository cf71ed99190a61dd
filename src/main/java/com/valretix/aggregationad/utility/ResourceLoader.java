package com.valretix.aggregationad.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads configuration values that the app supplies: an application meta-data entry of that name,
 * else a string resource of that name (e.g. {@code <string name="channel_id">}).
 */
public class ResourceLoader {

	private static ResourceLoader sInstance;

	private final Context mContext;

	private ResourceLoader(Context context) {
		mContext = context;
	}

	public static synchronized ResourceLoader getDefault(Context context) {
		if (sInstance == null) {
			sInstance = new ResourceLoader(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	/**
	 * @param key name of the meta-data entry or string resource
	 * @return its value, null when the app supplies none
	 */
	public String getConfig(String key) {
		try {
			ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get(key) != null) {
				return String.valueOf(metaData.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
		if (id != 0) {
			return mContext.getString(id);
		}
		return null;
	}
}
