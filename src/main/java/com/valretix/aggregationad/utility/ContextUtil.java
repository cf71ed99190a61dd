package com.valretix.aggregationad.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device, network and app facts used by the requests and the statistics. Nothing here throws when
 * a permission (READ_PHONE_STATE, ACCESS_NETWORK_STATE) is missing: the answer is then "unknown".
 */
public class ContextUtil {

	/** China Mobile */
	public static final int SIM_MOBILE = 1;
	/** China Unicom */
	public static final int SIM_UNICOM = 2;
	/** China Telecom */
	public static final int SIM_TELECOM = 3;
	/** no SIM card or another operator */
	public static final int SIM_UNKNOWN = -1;

	private static final String UUID_PREFS = "aggregation_ad_uuid";
	private static final String KEY_UUID = "uuid";

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the permission is granted to this app
	 */
	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return "wifi" on Wi-Fi, "mobile" on a mobile network, "none" without a connected network
	 */
	public static String getSimpleNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return "mobile";
	}

	/**
	 * @return the operator of the SIM card: 1 China Mobile, 2 China Unicom, 3 China Telecom, -1
	 *         no SIM card or another operator
	 */
	public static int getSimCardType(Context context) {
		String operator = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				operator = tm.getSimOperator();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (operator == null) {
			return SIM_UNKNOWN;
		}
		switch (operator) {
		case "46000":
		case "46002":
		case "46004":
		case "46007":
		case "46008":
			return SIM_MOBILE;
		case "46001":
		case "46006":
		case "46009":
			return SIM_UNICOM;
		case "46003":
		case "46005":
		case "46011":
			return SIM_TELECOM;
		default:
			return SIM_UNKNOWN;
		}
	}

	/**
	 * @return the operator as the server counts it: 1..3 for a Chinese operator's SIM card, -1
	 *         otherwise
	 */
	public static int getSimCardServerType(Context context) {
		return getSimCardType(context);
	}

	/**
	 * @return the device id, "" when it cannot be read (no READ_PHONE_STATE, or not allowed)
	 */
	@SuppressLint({ "HardwareIds", "MissingPermission" })
	public static String getIMEI(Context context) {
		if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * @return a random id made once for this app on this device and kept in its preferences
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);
		String uuid = sp.getString(KEY_UUID, null);
		if (uuid == null || uuid.length() == 0) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * @return the app's versionName, "" when unknown
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the text without surrounding blanks, "" for null
	 */
	public static String stringClean(String s) {
		if (s == null) {
			return "";
		}
		return s.trim();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
