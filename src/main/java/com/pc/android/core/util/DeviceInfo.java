package com.pc.android.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Facts about the device for the request parameters. The ids are null when they cannot be read:
 * without READ_PHONE_STATE / ACCESS_WIFI_STATE, and for phone ids on Android 10+ altogether.
 */
public class DeviceInfo {

	/** What Android 6+ reports instead of the real Wi-Fi MAC. */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	private Context appContext;
	private static DeviceInfo instance;

	private DeviceInfo(Context context) {
		appContext = context.getApplicationContext();
	}

	public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			synchronized (DeviceInfo.class) {
				if (instance == null) {
					instance = new DeviceInfo(context);
				}
			}
		}
		return instance;
	}

	/** @return the Wi-Fi MAC address, null when unknown or hidden by the system */
	@SuppressLint("HardwareIds")
	public String getMac(Context context) {
		if (!granted(context, "android.permission.ACCESS_WIFI_STATE")) {
			return null;
		}
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return HIDDEN_MAC.equals(mac) ? null : mac;
		} catch (Exception e) {
			return null;
		}
	}

	/** @return the SIM's subscriber id (IMSI), or null */
	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public String getImsi() {
		TelephonyManager tm = telephony();
		try {
			return tm == null ? null : tm.getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	/** @return the IMEI of the phone, or null */
	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public String getImei() {
		TelephonyManager tm = telephony();
		try {
			if (tm == null) {
				return null;
			}
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/** @return the phone's device id (IMEI, or MEID on CDMA), or null */
	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public String getDeviceId() {
		TelephonyManager tm = telephony();
		try {
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the fallback id: ANDROID_ID, or else a random id made once and kept in this app's
	 *         preferences; never empty
	 */
	@SuppressLint("HardwareIds")
	public String getAltId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 4) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("pingcoo_core", Context.MODE_PRIVATE);
		synchronized (DeviceInfo.class) {
			id = sp.getString("alt_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("alt_id", id).commit();
			}
		}
		return id;
	}

	/** @return the screen width in pixels */
	public int getScreenWidth() {
		return appContext.getResources().getDisplayMetrics().widthPixels;
	}

	/** @return the screen height in pixels */
	public int getScreenHeight() {
		return appContext.getResources().getDisplayMetrics().heightPixels;
	}

	public String getModel() {
		return Build.MODEL;
	}

	/** @return the Android release, e.g. "14" */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** @return the telephony service when READ_PHONE_STATE is granted, else null */
	private TelephonyManager telephony() {
		if (!granted(appContext, "android.permission.READ_PHONE_STATE")) {
			return null;
		}
		return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static boolean granted(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
