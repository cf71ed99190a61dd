/*
 * Returns a native-ad adapter for the names "Adview", "GDT" or "Inmobi" when that network's native
 * SDK class loads. Each successful call constructs a new adapter with no caching, and any other
 * name, or a missing SDK class, yields null.
 */
package com.valretix.aggregationad.factory;

import com.valretix.aggregationad.platform.AdviewNative;
import com.valretix.aggregationad.platform.BaseNativePlatform;
import com.valretix.aggregationad.platform.GDTNative;
import com.valretix.aggregationad.platform.InmobiNative;

public class NativeFactory {
	
	private static final String TAG = "InterstitialAd_NativeFactory";
	
	public static BaseNativePlatform createPlatform(String thirdPartyName) {
		BaseNativePlatform platform = null;
		if ("Adview".equals(thirdPartyName)) {
			try {
				// If the class is missing, forName throws, the catch prints the trace, and null is
				// returned.
				Class<?> clazz = Class.forName("com.kuaiyou.adnative.AdViewNative");
				if(clazz != null){
					platform = new AdviewNative( );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else if("GDT".equals(thirdPartyName)){
			try{
				Class<?> clazz = Class.forName("com.qq.e.ads.nativ.NativeAD");
				if(clazz != null)
					platform = new GDTNative();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Inmobi".equals(thirdPartyName) ) {
			try {
				Class<?> clazz = Class.forName("com.inmobi.ads.InMobiNative");
				if(clazz != null)
					platform = new InmobiNative();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return platform;
	}
}
