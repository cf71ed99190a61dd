package com.valretix.aggregationad.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device identifier that stays the same across installs: derived from ANDROID_ID and the build's
 * fingerprint, brand and model.
 */
public class UDIDUtil {

	private static String sUdid;

	public static synchronized String getUdid(Context context) {
		if (sUdid == null) {
			String androidId = null;
			try {
				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String seed = androidId + "|" + Build.FINGERPRINT + "|" + Build.BRAND + "|" + Build.MODEL;
			sUdid = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		}
		return sUdid;
	}
}
