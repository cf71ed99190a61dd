/*
 * Builds, once per process, a map of request parameters describing the platform, user, screen,
 * network and device identifiers. It also picks one uuid from those identifiers. All values are
 * read only in the constructor, so later changes to the user id, channel or network do not reach
 * getParams.
 */
package com.pc.android.core.params;

import android.content.Context;
import android.text.TextUtils;

import com.pc.android.core.api.Pingcoo;
import com.pc.android.core.util.DeviceInfo;
import com.pc.android.core.util.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class ParamBuilder {

	private Context appContext;
	private Map<String, Object> params = null;
	private String uuid;
	private static ParamBuilder instance;

	private ParamBuilder(Context context) {
		// The application context is held so the singleton does not keep an Activity alive.
		appContext = context.getApplicationContext();
		params = new HashMap<String, Object>();
		buildParams();
	}

	public static ParamBuilder getInstance(Context context) {
		if (instance == null) {
			synchronized (ParamBuilder.class) {
				if (instance == null) {
					instance = new ParamBuilder(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 
	 * 优先级 deviceId > mac > imsi > altId
	 * 
	 * @param deviceId 设备ID
	 * @param imsi 手机IMSI号
	 * @param mac mac地址
	 * @param altId 替代ID
	 */
	private String pickUuid(String deviceId, String imsi, String mac, String altId) {
		String uuid = deviceId;
		// isValid rejects null, empty and strings of four or fewer characters. Example: with
		// deviceId "1234" and a 17-character mac, the mac is chosen. altId is used without any
		// check.
		if (!isValid(uuid)) {
			if (isValid(mac)) {
				uuid = mac;
			}
			else if (isValid(imsi)) {
				uuid = imsi;
			}
			else {
				uuid = altId;
			}
		}
		return uuid;
	}

	private boolean isValid(String str) {
        return !TextUtils.isEmpty(str) && str.length() > 4;
    }

	private void buildParams() {
		DeviceInfo device = DeviceInfo.getInstance(appContext);
		Pingcoo manager = Pingcoo.getInstance();
		String mac = device.getMac(appContext);
		String imsi = device.getImsi();
		String imei = device.getImei();
		String deviceId = device.getDeviceId();
		String altId = device.getAltId(appContext);

		params.put("platform_id", 3);
		params.put("uid", manager.getUserId());
		params.put("platform_type", 1);
		params.put("html5", 0);
		params.put("network", NetworkUtils.getInstance(appContext).getNetworkType());
		params.put("client_width", device.getScreenWidth());
		params.put("client_height", device.getScreenHeight());
		params.put("init_source", 1);
		params.put("channel", manager.getChannel()); // 渠道号
		params.put("model", device.getModel());
		params.put("agent", "pingcoo");
		params.put("os_version", device.getOsVersion());
		params.put("sdk_version", "3.1.62.1111"); // sdk版本
		params.put("time", 0);
		// Empty identifiers are stored as the Integer 0 rather than a string, so the map mixes
		// value types.
		params.put("mac", TextUtils.isEmpty(mac) ? 0 : mac);
		params.put("imsi", TextUtils.isEmpty(imsi) ? 0 : imsi);
		params.put("imei", TextUtils.isEmpty(imei) ? 0 : imei);
		params.put("device_id", TextUtils.isEmpty(deviceId) ? 0 : deviceId);

		// The uuid is picked from the raw values, not from the 0-substituted ones.
		this.uuid = pickUuid(deviceId, imsi, mac, altId);
		params.put("uuid", this.uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public Map<String, Object> getParams() {
		// The live map is returned, so any caller's change is seen by every later caller.
		return this.params;
	}
}
