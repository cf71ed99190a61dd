/*
 * Maps a third-party ad network name to an interstitial adapter, creating the adapter only when
 * that network's SDK class can be loaded at runtime. createPlatform compares the name against a
 * fixed set of strings and, in the matching branch, probes one SDK class with Class.forName. If
 * that class is absent, the exception is caught and null is returned. Six adapters (Yumi, Adview,
 * the house ad shared by "Valretix" and "Housead", Smaato, Uniplay, Alldk) are kept as one shared
 * instance in static fields, and every other network gets a new adapter on each call. onDestory
 * clears those shared instances so that later calls build fresh ones.
 */
package com.valretix.aggregationad.factory;

import com.valretix.aggregationad.platform.AdMobInterstitial;
import com.valretix.aggregationad.platform.AdviewInterstitial;
import com.valretix.aggregationad.platform.AliyunInterstitial;
import com.valretix.aggregationad.platform.AlldkInterstitial;
import com.valretix.aggregationad.platform.ApplovinInterstitial;
import com.valretix.aggregationad.platform.BaiduInterstitial;
import com.valretix.aggregationad.platform.BasePlatform;
import com.valretix.aggregationad.platform.ChartBoostInterstitial;
import com.valretix.aggregationad.platform.CoolPadInterstitial;
import com.valretix.aggregationad.platform.DianviewInterstitial;
import com.valretix.aggregationad.platform.FacebookInterstitial;
import com.valretix.aggregationad.platform.GDTInterstitial;
import com.valretix.aggregationad.platform.GDTYSInterstitial;
import com.valretix.aggregationad.platform.HouseAdInterstitial;
import com.valretix.aggregationad.platform.InmobiInterstitial;
import com.valretix.aggregationad.platform.InnotechInterstitial;
import com.valretix.aggregationad.platform.JinliInterstitial;
import com.valretix.aggregationad.platform.LenovoInterstitial;
import com.valretix.aggregationad.platform.MeizuInterstitial;
import com.valretix.aggregationad.platform.OppoInterstitial;
import com.valretix.aggregationad.platform.SmaatoInterstitial;
import com.valretix.aggregationad.platform.UniplayInterstitial;
import com.valretix.aggregationad.platform.YumiInterstitial;

public class InterstitialFactory {
	
	private static final String TAG = "InterstitialAd_PlatformFactory";
	
	/**
	 * Shared adapter cache: each of these fields stays null until its branch in createPlatform
	 * first succeeds. After that, every call with the same name returns that same object until
	 * onDestory resets the field.
	 */
	private static BasePlatform mYumiBasePlatform = null;
	
	private static BasePlatform mAdviewBasePlatform = null;
	
	private static BasePlatform mHouseAd= null;
	
	private static BasePlatform mSmaatoBasePlatform= null;

	private static BasePlatform mUniplayBasePlatform= null;

	private static BasePlatform mAlldkBasePlatform= null;
	
	/**
	 * Matching uses String.equals on constants, so it is exact and case-sensitive: "admob" or
	 * "Lenovo" match nothing. A null or unknown name falls through every branch and returns null,
	 * as does a known name whose SDK class cannot be loaded.
	 */
	public static BasePlatform createPlatform(String thirdPartyName) {
		BasePlatform platform = null;
		// "Valretix" and "Housead" both probe the same SDK class and share mHouseAd, so either name
		// yields the same instance once one has been created.
		if ("Valretix".equals(thirdPartyName)) {
			// Class.forName throws ClassNotFoundException when the SDK is not on the classpath, so
			// the adapter is never constructed and platform stays null. When forName returns
			// normally, the clazz != null test that follows is true.
			try {
				Class<?> clazz = Class.forName("talvetro.housead.InterstitialHouseAdSDK");
				if(clazz != null){
					// Lazy single instance: the first successful call stores the new adapter, and
					// later calls hand back that same object instead of constructing another.
					if(mHouseAd == null){
						platform = new HouseAdInterstitial( );
						mHouseAd = platform;
					}else{
						platform = mHouseAd;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else if("GDT".equals(thirdPartyName)){
			try{
				Class<?> clazz = Class.forName("com.qq.e.ads.interstitial.InterstitialAD");
				if(clazz != null)
					platform = new GDTInterstitial();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if("Inmobi".equals(thirdPartyName)){
			try{
				Class<?> clazz = Class.forName("com.inmobi.ads.InMobiInterstitial");
				if(clazz != null)
					platform = new InmobiInterstitial();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if("Adview".equals(thirdPartyName)){
			try{
				Class<?> clazz = Class.forName("com.kuaiyou.adbid.AdInstlBIDView");
				if(clazz != null){
					if(mAdviewBasePlatform == null){
						platform = new AdviewInterstitial();
						mAdviewBasePlatform = platform;
					}else{
						platform = mAdviewBasePlatform;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if("Yumi".equals(thirdPartyName)){
			try{
				Class<?> clazz = Class.forName("com.yumi.android.sdk.ads.publish.YumiInterstitial");
				if(clazz != null){
					if(mYumiBasePlatform == null){
						platform = new YumiInterstitial();
						mYumiBasePlatform = platform;
					}else{
						platform = mYumiBasePlatform;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if("GDT_YS".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.qq.e.ads.nativ.NativeAD");
				if (clazz != null)
					platform = new GDTYSInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Housead".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("talvetro.housead.InterstitialHouseAdSDK");
				if (clazz != null) {
					if (mHouseAd == null) {
						platform = new HouseAdInterstitial();
						mHouseAd = platform;
					} else {
						platform = mHouseAd;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Meizu".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.meizu.advertise.api.Interstitial");
				if (clazz != null)
					platform = new MeizuInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Jinli".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.gionee.ad.sspsdk.normalAd.HjInsertAd");
				if (clazz != null)
					platform = new JinliInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("LenovoAd".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.lestore.ad.sdk.Interstitial");
				if (clazz != null)
					platform = new LenovoInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Dianview".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.dianjoy.video.InterstitialAd");
				if (clazz != null)
					platform = new DianviewInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Oppo".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.oppo.mobad.ad.InterstitialAd");
				if (clazz != null)
					platform = new OppoInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("Baidu".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.baidu.mobads.InterstitialAd");
				if (clazz != null)
					platform = new BaiduInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if("Smaato".equals(thirdPartyName)) {
			try{
				Class<?> clazz = Class.forName("com.smaato.soma.interstitial.Interstitial");
				if(clazz != null){
					if(mSmaatoBasePlatform == null){
						platform = new SmaatoInterstitial();
						mSmaatoBasePlatform = platform;
					}else{
						platform = mSmaatoBasePlatform;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if("Uniplay".equals(thirdPartyName)) {
			try{
				Class<?> clazz = Class.forName("com.uniplay.adsdk.InterstitialAd");
				if(clazz != null){
					if(mUniplayBasePlatform == null){
						platform = new UniplayInterstitial();
						mUniplayBasePlatform = platform;
					}else{
						platform = mUniplayBasePlatform;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if("Applovin".equals(thirdPartyName)) {
			try {
				Class<?> clazz = Class.forName("com.applovin.sdk.AppLovinSdk");
				if (clazz != null)
					platform = new ApplovinInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
	   	}else if("Chartboost".equals(thirdPartyName)) {
		    try {
			   Class<?> clazz = Class.forName("com.chartboost.sdk.Chartboost");
			   if (clazz != null)
				  platform = new ChartBoostInterstitial();
		     } catch (Exception e) {
			  e.printStackTrace();
		     }
	}else if("Facebook".equals(thirdPartyName)) {
		    try {
			   Class<?> clazz = Class.forName("com.facebook.ads.InterstitialAd");
			   if (clazz != null)
				  platform = new FacebookInterstitial();
		     } catch (Exception e) {
			  e.printStackTrace();
	           }
	}else if("AdMob".equals(thirdPartyName)) {
		try {
			Class<?> clazz = Class.forName("com.google.android.gms.ads.InterstitialAd");
			if (clazz != null)
				platform = new AdMobInterstitial();
		} catch (Exception e) {
			e.printStackTrace();
        }
	}else if("CoolPad".equals(thirdPartyName)) {
		    try {
			   Class<?> clazz = Class.forName("com.yulong.sdk.ad.ssp_sdk.HjAdManager");
			   if (clazz != null)
				  platform = new CoolPadInterstitial();
		     } catch (Exception e) {
			  e.printStackTrace();
		     }
	}else if("Alldk".equals(thirdPartyName)) {
		try {
			Class<?> clazz = Class.forName("com.alldk.juhe_sdk.manager.AdViewInterManager");
			if (null != clazz) {
				if (mAlldkBasePlatform == null) {
					platform = new AlldkInterstitial();
					mAlldkBasePlatform = platform;
				} else {
					platform = mAlldkBasePlatform;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}else if("Innotech".equals(thirdPartyName)) {
		try {
			Class<?> clazz = Class.forName("org.lorrilio.ads.LorrilioInterstitialView");
			if (null != clazz) {
				platform = new InnotechInterstitial();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}else if("Aliyun".equals(thirdPartyName)){
			try {
				Class<?> clazz = Class.forName("cn.sirius.nga.properties.NGAInsertProperties");
				if (null != clazz) {
					platform = new AliyunInterstitial();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Null here means the name was unknown, null, or its SDK class failed to load; callers
		// must handle that case.
		return platform;
	}
	
	/**
	 * Only nulls the static cache fields. Adapters already returned to callers remain usable
	 * through their own references, and the next createPlatform call for a cached network
	 * constructs a new instance.
	 */
	public static void onDestory() {
		mYumiBasePlatform = null;
		mAdviewBasePlatform = null;
		mHouseAd = null;
		mSmaatoBasePlatform = null;

		mUniplayBasePlatform = null;
		mAlldkBasePlatform = null;
	}
}
