/*
 * Keeps a registry of splash-ad adapters keyed by network name, filled by
 * judgeThirdPartySplashPlatform, which probes each network's SDK class and registers an adapter
 * only when that class loads. The same pass builds adlist, a comma-separated list of the detected
 * names. createPlatform and getPlatform only look up the registry and never construct anything, so
 * judgeThirdPartySplashPlatform must run first; until then they return null. onDestory empties the
 * registry, and lookups fail again until the next probe.
 */
package com.valretix.aggregationad.factory;

import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.platform.AdviewSplash;
import com.valretix.aggregationad.platform.BaiduSplash;
import com.valretix.aggregationad.platform.BaseSplashPlatform;
import com.valretix.aggregationad.platform.CentrixLinkSplash;
import com.valretix.aggregationad.platform.GDTSplash;
import com.valretix.aggregationad.platform.InmobiSplash;
import com.valretix.aggregationad.platform.InnotechSplash;

import java.util.HashMap;

public class SplashFactory {
	
	private static final String TAG = "InterstitialAd_SplashFactory";
	
	/**
	 * Static registry shared by all callers. Each name maps to one adapter instance, which every
	 * lookup returns as the same object.
	 */
	private static HashMap<String,BaseSplashPlatform> platforms = new HashMap<String,BaseSplashPlatform> ();
	
	/**
	 * Comma-separated names with a trailing comma, for example "GDT,Baidu," when only those two
	 * SDKs load. It stays at its previous value if no probe in a pass succeeds, and onDestory does
	 * not reset it.
	 */
	private static String adlist = "";
	
	/**
	 * Unlike getPlatform, this logs a warning and returns null when the registry is still empty or
	 * the name is null or empty. An unregistered name returns null silently.
	 */
	public static BaseSplashPlatform createPlatform(String thirdPartyName) {
		BaseSplashPlatform platform = null;
		if (platforms.size() < 1){
			Log.w(TAG,"thirdParty hashmap error!!!");
		} else {
			if (TextUtils.isEmpty(thirdPartyName)) {
				Log.w(TAG,"thirdPartyName error!!!");
			} else {
				if (platforms.containsKey(thirdPartyName)) {
					platform = platforms.get(thirdPartyName);
				}
			}
		}
		
		return platform;
	}
	
	/**
	 * Plain registry lookup with no logging. A null key is allowed by HashMap and simply returns
	 * null.
	 */
	public static BaseSplashPlatform getPlatform(String thirdPartyName) {
		BaseSplashPlatform platform = null;
		if (platforms.containsKey(thirdPartyName)) {
			platform = platforms.get(thirdPartyName);
		}
		return platform;
	}
	
	public static String getAdList() {
		return adlist;
	}
	
	/**
	 * Each block probes one class. When forName throws, the rest of that block is skipped, so
	 * neither the name nor the adapter is registered. A later call restarts the builder and
	 * replaces existing entries with new adapter instances under the same keys.
	 */
	public static void judgeThirdPartySplashPlatform() {
		StringBuilder builder = new StringBuilder("");
		try {
			Class<?> clazz = Class.forName("com.qq.e.ads.splash.SplashAD");
			if (clazz != null)
				builder.append("GDT,");
				platforms.put("GDT", new GDTSplash());
				adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			Class<?> clazz = Class.forName("com.kuaiyou.adbid.AdSpreadBIDView");
			if (clazz != null)
				builder.append("Adview,");
				platforms.put("Adview", new AdviewSplash());
				adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			Class<?> clazz = Class.forName("com.baidu.mobads.SplashAd");
			if (clazz != null)
				builder.append("Baidu,");
				platforms.put("Baidu", new BaiduSplash());
				adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// The Inmobi splash adapter is registered when the Inmobi native class is present,
			// since no splash-specific class is probed.
			Class<?> clazz = Class.forName("com.inmobi.ads.InMobiNative");
			if (clazz != null)
				builder.append("Inmobi,");
				platforms.put("Inmobi", new InmobiSplash());
				adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			Class<?> clazz = Class.forName("com.centrixlink.SDK.Centrixlink");
			if (clazz != null)
				builder.append("CentrixLink,");
			    platforms.put("CentrixLink", new CentrixLinkSplash());
			    adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			Class<?> clazz = Class.forName("org.lorrilio.ads.LorrilioSplashView");
			if (clazz != null)
				builder.append("Innotech,");
			platforms.put("Innotech", new InnotechSplash());
			adlist = builder.toString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instance method that clears the static registry, affecting every caller. After it runs,
	 * createPlatform logs its empty-registry warning and returns null until
	 * judgeThirdPartySplashPlatform runs again.
	 */
	public void onDestory() {
		if(!platforms.isEmpty()){
			platforms.clear();
		}
	}

}
