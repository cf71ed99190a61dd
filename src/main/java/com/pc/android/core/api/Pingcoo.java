package com.pc.android.core.api;

import android.content.Context;

/**
 * Entry point of the Pingcoo core: init records the app's credentials and the user and channel
 * that the request parameters (ParamBuilder) carry; call it before ParamBuilder's first getInstance.
 */
public class Pingcoo {

	private String appKey;
	private String appSecret;
	private String userId;
	private String channel;
	private static Pingcoo instance;

	private Pingcoo() {
	}

	public static Pingcoo getInstance() {
		if (instance == null) {
			synchronized (Pingcoo.class) {
				if (instance == null) {
					instance = new Pingcoo();
				}
			}
		}
		return instance;
	}

	/**
	 * @param userId  the app's id for its user; null (as the video adapter passes) makes the app key
	 *                the uid of the request parameters
	 * @param channel the app's distribution channel, may be null
	 */
	public void init(Context context, String appKey, String appSecret, String userId, String channel) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.userId = userId;
		this.channel = channel;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	/** @return the user id given to init, or else the app key */
	public String getUserId() {
		return userId != null ? userId : appKey;
	}

	public String getChannel() {
		return channel;
	}
}
