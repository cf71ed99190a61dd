/*
 * Reports whether the device is on Wi-Fi, on another connected network, or offline, through one
 * lazily built shared instance that reads the system connectivity service on each call.
 */
package com.pc.android.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_OTHER = 2;

	private Context appContext;
	private static NetworkUtils instance;

	private NetworkUtils(Context context) {
		// Keeps only the application context, so the shared instance does not hold on to the
		// activity or service first passed in.
		appContext = context.getApplicationContext();
	}

	public static NetworkUtils getInstance(Context context) {
		if (instance == null) {
			synchronized (NetworkUtils.class) {
				if (instance == null) {
					instance = new NetworkUtils(context);
				}
			}
		}
		return instance;
	}

	/**
	 * @return NETWORK_WIFI on Wi-Fi, NETWORK_OTHER on any other connected network (mobile data),
	 *         NETWORK_NONE without one or when it cannot be read (no ACCESS_NETWORK_STATE)
	 */
	public int getNetworkType() {
		NetworkInfo info;
		try {
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm == null ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return NETWORK_NONE;
		}
		// A network that is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_OTHER;
	}
}
