/*
 * Creates and caches one video ad platform adapter per third-party name, so later lookups reuse
 * the same object. createAdPlatform matches the name against a fixed set of strings, checks by
 * reflection that the matching SDK class can be loaded, builds the adapter and stores it in
 * mPlatforms. getPlatform and getCacheReady only read that map, so they return null or false for a
 * name until createAdPlatform has succeeded for it. One shared instance is reached through
 * getInstance, and onDestory drops it so the next getInstance call starts with an empty map.
 */
package com.valretix.aggregationad.factory;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.hy.changxianandroidsdk.ChangXianSdk;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.VideoAdControlSdk;
import com.valretix.aggregationad.platform.AdviewVideo;
import com.valretix.aggregationad.platform.AliyunVideo;
import com.valretix.aggregationad.platform.CentrixLinkVideo;
import com.valretix.aggregationad.platform.ChangxianVideo;
import com.valretix.aggregationad.platform.DianviewVideo;
import com.valretix.aggregationad.platform.DomobVideo;
import com.valretix.aggregationad.platform.HouseAdVideo;
import com.valretix.aggregationad.platform.InnotechVideo;
import com.valretix.aggregationad.platform.LenovoVideo;
import com.valretix.aggregationad.platform.OnewayVideo;
import com.valretix.aggregationad.platform.PingCooVideo;
import com.valretix.aggregationad.platform.UniplayVideo;
import com.valretix.aggregationad.platform.UnityVideo;
import com.valretix.aggregationad.platform.VideoBasePlatform;
import com.valretix.aggregationad.platform.VungleVideo;
import com.valretix.aggregationad.platform.YeziVideo;
import com.valretix.aggregationad.platform.YoudaoVideo;
import com.valretix.aggregationad.platform.YumiVideo;

import java.util.HashMap;

public class VideoFactory {


    /**
     * At 25 characters this tag is longer than the 23 characters older Android log tags allow,
     * which is why createAdPlatform suppresses the LongLogTag lint check.
     */
    private static final String TAG = "VideoAd_AdPlatformFactory";

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked first check of getInstance
     * also sees the fully constructed object.
     */
    private static volatile VideoFactory sInstance;
    /**
     * Keyed by the exact, case-sensitive third-party name passed to createAdPlatform, and only
     * ever given adapters that were built, never null values.
     */
    private HashMap<String, VideoBasePlatform> mPlatforms = new HashMap<String, VideoBasePlatform>();

    /**
     * Double-checked lazy creation: the unlocked check skips locking once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from each building a
     * factory. The lock is taken on VideoAdControlSdk.class, not on this class.
     */
    public static VideoFactory getInstance() {
        if (sInstance == null) {
            synchronized (VideoAdControlSdk.class) {
                if (sInstance == null) {
                    sInstance = new VideoFactory();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private VideoFactory() {
    }

    /**
     * Compares the stored adapter's status with the ready constant; a name never created through
     * createAdPlatform yields false rather than a NullPointerException.
     */
    public boolean getCacheReady(String thirdPartyName) {
        if(mPlatforms.isEmpty()){
            return false;
        }

        if (!mPlatforms.containsKey(thirdPartyName)) {
            return false;
        }

        // status code 2 means the video is cached
        return mPlatforms.get(thirdPartyName).getStatusCode() == AggregationAdConfiguration.STATUS_CODE_READY;
    }

    /**
     * Lookup only: a null, empty or not-yet-created name gives null, and unlike createAdPlatform
     * this never builds an adapter.
     */
    public VideoBasePlatform getPlatform(String thirdPartyName) {
        if (TextUtils.isEmpty(thirdPartyName) || !mPlatforms.containsKey(thirdPartyName)) {
            return null;
        }
        return mPlatforms.get(thirdPartyName);
    }

    /**
     * Returns the stored adapter when the name is already in the map; otherwise picks the branch
     * whose string equals the name, probes for that SDK's entry class and constructs the adapter
     * only if the probe succeeds. Matching is case-sensitive, so "YouDao" selects an adapter while
     * "Youdao" falls to the final else, logs an error and returns null.
     */
    @SuppressLint("LongLogTag")
    public VideoBasePlatform createAdPlatform(String thirdPartyName) {
        VideoBasePlatform platform = null;
        // Null or empty names return before the map is touched, so no empty key ever enters
        // mPlatforms.
        if (TextUtils.isEmpty(thirdPartyName)) {
            return null;
        }
        if (mPlatforms.containsKey(thirdPartyName)) {
            platform = mPlatforms.get(thirdPartyName);
        } else {
            // each platform is created only once and then kept in mPlatforms
            if ("Pingcoo".equals(thirdPartyName)) {
                try {
                    // Class.forName throws when the SDK is not on the classpath; the catch then
                    // leaves platform null, so the branch ends without constructing an adapter.
                    // The branches below follow the same pattern.
                    Class<?> platformAdClass = Class.forName("com.pc.android.video.api.PingcooVideo");
                    if (platformAdClass != null) {
                        platform = new PingCooVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Dianview".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.dianjoy.video.DianViewVideo");
                    if (platformAdClass != null) {
                        platform = new DianviewVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Valretix".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.talvetro.ad.video.housead.HouseAdVideoSDK");
                    if (platformAdClass != null) {
                        platform = new HouseAdVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Yumi".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.yumi.android.sdk.ads.publish.YumiMedia");
                    if (platformAdClass != null) {
                        platform = new YumiVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Yezi".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.afk.client.ads.ADSDK");
                    if (platformAdClass != null) {
                        platform = new YeziVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Vungle".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.vungle.publisher.VunglePub");
                    if (platformAdClass != null) {
                        platform = new VungleVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Domob".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.pad.android_independent_video_sdk.IndependentVideoManager");
                    if (platformAdClass != null) {
                        platform = new DomobVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("CentrixLink".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.centrixlink.SDK.Centrixlink");
                    if (platformAdClass != null) {
                        platform = new CentrixLinkVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Changxian".equals(thirdPartyName)) {
                // Unlike the other branches, this one also needs both ChangXianSdk.isSupport() and
                // ChangxianVideo.isCanShow() to be true before probing; if either is false,
                // platform stays null and nothing is stored, so a later call checks both again.
                if (ChangXianSdk.isSupport()) {
                    if (ChangxianVideo.isCanShow()) {
                        try {
                            Class<?> platformAdClass = Class.forName("com.hy.changxianandroidsdk.ChangXianSdk");
                            if (platformAdClass != null) {
                                platform = new ChangxianVideo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if ("Uniplay".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.uniplay.adsdk.VideoAd");
                    if (platformAdClass != null) {
                        platform = new UniplayVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("Unity".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.unity3d.ads.UnityAds");
                    if (platformAdClass != null) {
                        platform = new UnityVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Oneway".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("mobi.oneway.sdk.OnewaySdk");
                    if (platformAdClass != null) {
                        platform = new OnewayVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Adview".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.kuaiyou.video.AdViewVideoManager");
                    if (platformAdClass != null) {
                        platform = new AdviewVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("YouDao".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.youdao.sdk.video.YouDaoVideo");
                    if (platformAdClass != null) {
                        platform = new YoudaoVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("LenovoAd".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("com.lestore.ad.sdk.VideoAdvert");
                    if (platformAdClass != null) {
                        platform = new LenovoVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Innotech".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("org.lorrilio.ads.LorrilioRewardedVideoAd");
                    if (platformAdClass != null) {
                        platform = new InnotechVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Aliyun".equals(thirdPartyName)) {
                try {
                    Class<?> platformAdClass = Class.forName("cn.sirius.nga.properties.NGAVideoProperties");
                    if (platformAdClass != null) {
                        platform = new AliyunVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Unrecognised names return here, skipping both the debug log and the map insert
                // below.
                Log.e(TAG, "The platform " + thirdPartyName + " is not integrated");
                return null;
            }
            // Logged for every recognised name, including ones whose SDK probe failed and produced
            // no adapter.
            Log.d(TAG, "Third name-->" + thirdPartyName);
            // Only successful creations are stored, so a failed probe is retried on the next
            // createAdPlatform call with the same name instead of a null being cached.
            if (platform != null) {
                mPlatforms.put(thirdPartyName, platform);
            }
        }
        return platform;
    }

    /**
     * Clears only the static reference: the next getInstance call builds a new factory whose map
     * is empty, so each adapter has to be created again through createAdPlatform. Callers still
     * holding the old instance keep its map.
     */
    public void onDestory() {
        if (sInstance != null) {
            sInstance = null;
        }
    }
}
