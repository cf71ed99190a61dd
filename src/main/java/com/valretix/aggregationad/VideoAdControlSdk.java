/*
 * Runs a video-ad aggregation SDK as a singleton. getInstance builds it once, checks external
 * storage and the video database, and sets up analytics; init then syncs platform configuration
 * from the server, or waits for connectivity, and preloads ads on every third-party platform that
 * is not yet loading or ready. show picks one platform for a block after limit, network and rate
 * checks. Preloading runs again after each finished or failed play, on connectivity changes and on
 * each successful getCacheReady check. Call getInstance and init before show or getCacheReady;
 * onDestroy unregisters the receiver, tears down platforms and managers, and clears the singleton.
 */
package com.valretix.aggregationad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.sirius.nga.NGASDKFactory;

import com.valretix.aggregationad.bean.GlobalConfig;
import com.valretix.aggregationad.bean.ShowLimitHelper;
import com.valretix.aggregationad.bean.ThirdPartyVideoPlatformInfo;
import com.valretix.aggregationad.database.DatabaseManager;
import com.valretix.aggregationad.database.VideoAggregationInfoDB;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.listener.VideoAggregationAdInitListener;
import com.valretix.aggregationad.listener.VideoAggregationEventListener;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.valretix.aggregationad.network.NetworkExecute;
import com.valretix.aggregationad.platform.CentrixLinkVideo;
import com.valretix.aggregationad.platform.ChangxianVideo;
import com.valretix.aggregationad.platform.DomobVideo;
import com.valretix.aggregationad.platform.HouseAdVideo;
import com.valretix.aggregationad.platform.VideoBasePlatform;
import com.valretix.aggregationad.platform.VungleVideo;
import com.valretix.aggregationad.platform.YeziVideo;
import com.valretix.aggregationad.platform.YoudaoVideo;
import com.valretix.aggregationad.platform.YumiVideo;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.PreferenceUtil;
import com.valretix.aggregationad.utility.ResourceLoader;

import java.io.File;
import java.util.List;

/**
 * LongLogTag is suppressed because TAG is longer than the 23-character tag length that Android
 * lint warns about.
 */
@SuppressLint("LongLogTag")
public class VideoAdControlSdk {

    private static final String TAG = "VideoAd_VideoAdControlSdk";

    /**
     * Holds the instance, which in turn holds an Activity, so the leak lint is suppressed.
     * onDestroy sets it back to null, and the next getInstance then builds a new instance and runs
     * initFirst again.
     */
    @SuppressLint("StaticFieldLeak")
    private static VideoAdControlSdk sInstance;

    /**
     * sdk是否初始化完成
     */
    private static boolean mInitFinish = false;

    /**
     * The Activity from the first getInstance call. Every platform preload receives this Activity,
     * even when show is later called with a different one.
     */
    private Activity mActivity;

    /**
     * Application context used for network checks, analytics, preferences and receiver
     * registration; unregisterReceiver must use this same context.
     */
    private Context mAppContext;
    /**
     * Key used to query and store the global config and to sync the server configuration; it is
     * never empty after initFirst.
     */
    private String mAppkey;

    /**
     * Null means the channel has not been read yet; getChannel fills it once and reuses it.
     */
    private String mCacheChannel;

    /**
     * Null until the first registration; a non-null value stops every caller from registering a
     * second receiver.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Cached by getConfig and not reloaded once a non-null value has been read.
     */
    private GlobalConfig mGlobalConfig;

    /**
     * The client listener passed to init; the adapter below calls it when events are forwarded.
     */
    private VideoAggregationEventListener mVideoAggregationEventListener;
    /**
     * Internal adapter built in init. It stays null before init, so preload callbacks that fire
     * earlier are only logged and not forwarded.
     */
    private VideoEventListener mVideoEventListener;

    // 阿里云Ngastart是否调用,只允许调用一次
    private static boolean registerAliyun = true;

    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private VideoAdControlSdk() {
    }

    /**
     * Uses double-checked locking so initFirst runs at most once per instance. The arguments
     * matter only on the call that creates the instance; later calls ignore activity, appkey and
     * listener, so a second listener never receives init callbacks.
     */
    public static VideoAdControlSdk getInstance(Activity activity, String appkey, VideoAggregationAdInitListener initListener) {
        if (sInstance == null) {
            synchronized (VideoAdControlSdk.class) {
                if (sInstance == null) {
                    sInstance = new VideoAdControlSdk();
                    // initFirst throws IllegalArgumentException for a null activity or an empty
                    // appkey, and the exception goes straight to the caller.
                    sInstance.initFirst(activity, appkey, initListener);
                }
            }
        }
        return sInstance;
    }

    /**
     * The order of steps matters: the host switch happens first, then the context and appkey are
     * stored, and only then can analytics start, because getChannel reads mAppContext. The
     * environment check has to finish before the success callback, because it sets mInitFinish.
     */
    private void initFirst(Activity activity, String appkey, VideoAggregationAdInitListener initListener) {
        Log.v(TAG, "---------------VideoAdControlSdk initFirst---------------");
        Log.i("PRODUCT INFO", "author:Alex email:alex@mail.example version:2.0.0 product:VideoAggregationAdSDK");
        try {
            // If this marker file exists on external storage, the configuration hosts are switched
            // to the test endpoints before any report is posted here.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/videoadtest.txt");
            if (file.exists()) {
                AggregationAdConfiguration.HOST = "http://test.api.vendor.example/";
                AggregationAdConfiguration.POST_HOST = "http://test.stat.vendor.example/";
            }
        } catch (Exception e) {
            // Any exception from the storage lookup is printed and ignored, and the default hosts
            // are kept.
            e.printStackTrace();
        }

        // This check runs after the marker-file probe, so a null activity still lets the host
        // switch happen before the exception is thrown.
        if (activity == null) {
            throw new IllegalArgumentException("Activity is expired!");
        } else {
            this.mActivity = activity;
            this.mAppContext = activity.getApplicationContext();
        }

        if (TextUtils.isEmpty(appkey)) {
            throw new IllegalArgumentException("Please fill in appkey,if you don't know about appkey,you can contact to us!");
        } else {
            this.mAppkey = appkey;
        }

        // 初始化数据上报对象
        AnalysisBuilder analysisBuilder = AnalysisBuilder.getInstance();
        // The channel comes from getChannel, which needs the mAppContext assigned just above.
        analysisBuilder.initAnalysisBuilder(mAppContext, mAppkey, getChannel());
        // Posts the SDK-init event with an empty block id, because no block is involved yet.
        analysisBuilder.postEvent(mAppContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_INIT_SDK, "", "", AggregationAdConfiguration.VideoAd));

        // 检查运行环境，分别初始化db
        checkEnv(initListener);

        // 回调初始化完成
        if (initListener != null && mInitFinish) {
            // Only the success callback is sent here; checkEnv has already called onInitFailed if
            // storage or the database failed, so a listener gets exactly one of the two.
            initListener.onInitFinished();
        }

        // 初始化设置
        PreferenceUtil.getInstance(mAppContext, mAppContext.getPackageName() + ".ad");
    }

    /**
     * Probes each known SDK entry class with Class.forName. A missing class throws
     * ClassNotFoundException, which is caught, so that label is simply left out. The result lists
     * the found labels in this fixed order, separated by commas, or is an empty string when none
     * are found.
     */
    public static String getPlatformList() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Class<?> pingcoo = Class.forName("com.pc.android.video.api.PingcooVideo");
            if (pingcoo != null) {
                stringBuilder.append("Pingcoo").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> dianview = Class.forName("com.dianjoy.video.DianViewVideo");
            if (dianview != null) {
                stringBuilder.append("Dianview").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class<?> houseAd = Class.forName("com.talvetro.ad.video.housead.HouseAdVideoSDK");
            if (houseAd != null) {
                // The house-ad SDK is reported under the label "Valretix", the same name that
                // onResume, onPause and onDestroy use to look up that platform.
                stringBuilder.append("Valretix").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> yumi = Class.forName("com.yumi.android.sdk.ads.publish.YumiMedia");
            if (yumi != null) {
                stringBuilder.append("Yumi").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> yezi = Class.forName("com.afk.client.ads.ADSDK");
            if (yezi != null) {
                stringBuilder.append("Yezi").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> vungle = Class.forName("com.vungle.publisher.VunglePub");
            if (vungle != null) {
                stringBuilder.append("Vungle").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> domob = Class.forName("com.pad.android_independent_video_sdk.IndependentVideoManager");
            if (domob != null) {
                stringBuilder.append("Domob").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> centrixLink = Class.forName("com.centrixlink.SDK.Centrixlink");
            if (centrixLink != null) {
                stringBuilder.append("CentrixLink").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> changexian = Class.forName("com.hy.changxianandroidsdk.ChangXianSdk");
            if (changexian != null) {
                stringBuilder.append("Changxian").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> smaato = Class.forName("com.smaato.soma.video.RewardedVideo");
            if (smaato != null) {
                stringBuilder.append("Smaato").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> uniplay = Class.forName("com.uniplay.adsdk.VideoAd");
            if (uniplay != null) {
                stringBuilder.append("Uniplay").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> unity = Class.forName("com.unity3d.ads.UnityAds");
            if (unity != null) {
                stringBuilder.append("Unity").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> oneway = Class.forName("mobi.oneway.sdk.OnewaySdk");
            if (oneway != null) {
                stringBuilder.append("Oneway").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> adview = Class.forName("com.kuaiyou.video.AdViewVideoManager");
            if (adview != null) {
                stringBuilder.append("Adview").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> youdao = Class.forName("com.youdao.sdk.video.YouDaoVideo");
            if (youdao != null) {
                stringBuilder.append("YouDao").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> lenovo = Class.forName("com.lestore.ad.sdk.VideoAdvert");
            if (lenovo != null) {
                stringBuilder.append("LenovoAd").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class<?> innotech = Class.forName("org.lorrilio.ads.LorrilioRewardedVideoAd");
            if (innotech != null) {
                stringBuilder.append("Innotech").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class<?> aliyun = Class.forName("cn.sirius.nga.properties.NGAVideoProperties");
            if (aliyun != null) {
                stringBuilder.append("Aliyun").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Example: if only the Yumi and Vungle classes load, the builder holds "Yumi,Vungle," and
        // the trailing comma is cut below to give "Yumi,Vungle".
        String ads = stringBuilder.toString();
        if (!TextUtils.isEmpty(ads)) {
            // The isEmpty guard is needed because substring(0, -1) on an empty string would throw.
            ads = ads.substring(0, ads.length() - 1);
        }

        return ads;
    }

    /**
     * 判断运行环境
     *
     * @param initListener 环境不满足时回调初始化失败
     */
    private static void checkEnv(VideoAggregationAdInitListener initListener) {
        // The database is checked only when external storage is ready. Only the success branch
        // sets mInitFinish, and each failure branch notifies the listener (if any) and leaves the
        // flag unchanged.
        if (!checkExternalStoreReady()) {
            Log.w(TAG, "SDcard is unmouted or is not writeable!");
            if (initListener != null) {
                initListener.onInitFailed();
            }
        } else if (!checkDatabase()) {
            Log.w(TAG, "DB file don't exist!");
            if (initListener != null) {
                initListener.onInitFailed();
            }
        } else {
            mInitFinish = true;
        }
    }

    /**
     * 外部存储是否可写
     *
     * @return true 代表可读可写，反之 false
     */
    private static boolean checkExternalStoreReady() {
        // Only MEDIA_MOUNTED counts as ready; a read-only mount reports a different state and
        // returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 检查数据库
     */
    private static boolean checkDatabase() {
        // The check runs only after initialization succeeds; a failed init short-circuits to
        // false.
        boolean initialized = DatabaseManager.getInstance().initVideoDatabase();
        if (!initialized) {
            return false;
        }

        return DatabaseManager.getInstance().checkVideoDatabase();
    }

    // 缓存全局配置，避免重复查询数据库
    public synchronized GlobalConfig getConfig() {
        // If the query returns null, the field stays null and the next call queries again. The
        // method is synchronized so two threads cannot both load and overwrite the cache.
        if (mGlobalConfig == null) {
            mGlobalConfig = VideoAggregationInfoDB.queryGlobalConfig(mAppkey);
        }
        return mGlobalConfig;
    }

    /**
     * 判断全局环境是否支持
     * 网络环境是否支持预加载
     */
    private boolean checkGlobalEnv() {
        Log.v(TAG, "check network environment");

        // Defaults to true, so a missing config, or any supportNetworkType other than 0, allows
        // every network type. For example, supportNetworkType 0 with a simple network type other
        // than "wifi" returns false.
        boolean supportedNetworkType = true;
        GlobalConfig globalConfig = getConfig();
        if (globalConfig != null && globalConfig.supportNetworkType == 0 && !ContextUtil.getSimpleNetwork(mAppContext).equals("wifi")) {
            Log.w(TAG, "Preload does not support the cellular network");
            supportedNetworkType = false;
        }
        return supportedNetworkType;
    }

    /**
     * 下载广告平台的广告
     */
    private void downloadAd() {
        /* 全局环境不支持 则直接return */
        if (!checkGlobalEnv()) {
            return;
        }

        // The not-ready list comes from BlockConfigManager; the config paths in syncConfig and
        // onMessageReceived call getThirdPartyList before reaching this point.
        List<ThirdPartyVideoPlatformInfo> thirdPartyVideoPlatformInfoBeans = BlockConfigManager.getInstance().getNotReadyVideoPlatform();
        if (thirdPartyVideoPlatformInfoBeans != null && thirdPartyVideoPlatformInfoBeans.size() > 0) {
            Log.v(TAG, "thirdPartyVideoPlatformInfoBeans: " + thirdPartyVideoPlatformInfoBeans.size());
            for (ThirdPartyVideoPlatformInfo thirdPartyInfo :
                    thirdPartyVideoPlatformInfoBeans) {
                downloadAd(thirdPartyInfo);
            }

            // The receiver is registered only after a non-empty list has been processed, so later
            // connectivity changes can start preloading again.
            if (mBroadcastReceiver == null) {
                registerBoardcastReceiver(mAppContext);
            }
        }
    }

    /**
     * 下载广告
     *
     * @param adPlatform 三方平台包装类
     */
    private void downloadAd(ThirdPartyVideoPlatformInfo adPlatform) {

        // Skips the platform when no block configs are loaded yet or the platform name is empty,
        // because the factory lookup is keyed by that name.
        if (BlockConfigManager.getInstance().getBlockConfigs() == null || TextUtils.isEmpty(adPlatform.thirdPartyName)) {
            return;
        }

        // 平台尚未创建时动态创建
        if (VideoFactory.getInstance().getPlatform(adPlatform.thirdPartyName) == null) {
            // Platforms are created lazily by name; later lookups return the same factory-held
            // object, whose status code is read below.
            VideoFactory.getInstance().createAdPlatform(adPlatform.thirdPartyName);
        }

        // A platform that is still loading or already has an ad ready is skipped, so repeated
        // calls to downloadAd do not start duplicate preloads.
        int statusCode = VideoFactory.getInstance().getPlatform(adPlatform.thirdPartyName).getStatusCode();
        if (statusCode == AggregationAdConfiguration.STATUS_CODE_LOADING) {
            Log.v(TAG, adPlatform.thirdPartyName + "  loading，skip");
            return;
        }

        if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            Log.v(TAG, adPlatform.thirdPartyName + "  ready，skip");
            return;
        }

        // Each preload gets its own listener. It forwards every event to mVideoEventListener when
        // init has set it, and adds show-limit counting plus a new preload round after a finished
        // or failed play.
        VideoFactory.getInstance().getPlatform(adPlatform.thirdPartyName)
                .preload(mActivity, adPlatform.thirdPartyAppkey, adPlatform.thirdPartyBlockId, adPlatform.thirdPartyAppsecret, new VideoEventListener() {
                    @Override
                    public void onVideoStarted(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoStarted");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoStarted(activity, ourblockId);
                        }

                        // The show limit is counted when playback starts, not when it finishes,
                        // and only when a block id is present.
                        if (!TextUtils.isEmpty(ourblockId)) {
                            ShowLimitHelper.updateShowLimit(ourblockId);
                        }
                    }

                    @Override
                    public void onVideoReward(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoReward");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoReward(activity, ourblockId);
                        }
                    }

                    @Override
                    public void onVideoReady(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoReady");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoReady(activity, ourblockId);
                        }
                    }

                    @Override
                    public void onVideoPreloadAgain(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoPreloadAgain");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoPreloadAgain(activity, ourblockId);
                        }
                    }

                    @Override
                    public void onVideoFinished(Activity activity, String ourblockId, boolean rewarded) {
                        // The call to downloadAd that follows gives every platform, including the
                        // one that just played, a fresh preload attempt and a fresh listener.
                        Log.d(TAG, "onVideoFinished");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFinished(activity, ourblockId, rewarded);
                        }

                        // 播放结束后预加载其他广告
                        downloadAd();
                    }

                    @Override
                    public void onVideoFailed(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoFailed");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFailed(activity, ourblockId);
                        }
                    }

                    @Override
                    public void onVideoClick(Activity activity, String ourblockId) {
                        Log.d(TAG, "onVideoClick");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoClick(activity, ourblockId);
                        }
                    }

                    @Override
                    public void onPlayFailed(Activity activity, String ourBlockId) {
                        // Unlike the other callbacks this one writes no log line, but like
                        // onVideoFinished it starts another preload round after forwarding.
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onPlayFailed(activity, ourBlockId);
                        }

                        // 播放失败后预加载其他广告
                        downloadAd();
                    }
                });
    }

    /**
     * 初始化sdk，同步平台配置，并且预加载广告
     */
    public void init(Activity activity, VideoAggregationEventListener eventListener) {

        // Returns silently, without calling any listener, when the environment check failed or
        // eventListener is null. A repeated call replaces both listener fields.
        Log.v(TAG, "---------------VideoAggregationSDK init---------------");

        // 数据库初始化是否成功
        if (!mInitFinish) {
            return;
        }

        // 回调监听不能为空
        if (eventListener == null) {
            return;
        }

        mVideoAggregationEventListener = eventListener;
        // The adapter forwards only three events to the client: ready becomes onVideoReady,
        // finished becomes onAdClose with the rewarded flag, and play failure becomes
        // onPlayFailed. All other events are only logged.
        mVideoEventListener = new VideoEventListener() {
            @Override
            public void onVideoStarted(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoStarted");
            }

            @Override
            public void onVideoReward(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoReward");
            }

            @Override
            public void onVideoReady(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoReady");
                // The field is read when the callback fires, so a later init with a new listener
                // sends future events to that listener.
                mVideoAggregationEventListener.onVideoReady();
            }

            @Override
            public void onVideoPreloadAgain(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoPreloadAgain");
            }

            @Override
            public void onVideoFinished(Activity activity, String ourBlockId, boolean rewarded) {
                Log.d(TAG, "VideoAggregationEventListener onVideoFinished reward-->" + rewarded);
                // The block id passed on is ours, the one that show handed to the platform, not
                // the third-party id.
                mVideoAggregationEventListener.onAdClose(activity, ourBlockId, rewarded);
            }

            @Override
            public void onVideoFailed(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoFailed");
            }

            @Override
            public void onVideoClick(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoClick");
            }

            @Override
            public void onPlayFailed(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onPlayFailed");
                mVideoAggregationEventListener.onPlayFailed();
            }
        };

        // 检查网络状态
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            // While offline, only the receiver is registered; when connectivity returns,
            // onMessageReceived performs the sync.
            if (mBroadcastReceiver == null) {
                registerBoardcastReceiver(mAppContext);
            }
        } else {
            // 有网络处理
            syncConfig(mVideoAggregationEventListener);
        }
    }

    /**
     * Starts the server config sync. On success the client is notified, the platform list is
     * recomputed and a preload runs. On failure a stored config, if one exists, is reused so that
     * ads can still preload. Both paths make sure the connectivity receiver is registered.
     */
    private void syncConfig(VideoAggregationEventListener eventListener) {
        Log.v(TAG, "start syncConfig");
        // 同步服务器配置
        RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess() {
            }

            @Override
            public void onRequestFailed(int errCode) {
                Log.v(TAG, "onRequestFailed:refresh timestamp");
                // The fallback applies only when a global config was stored by an earlier
                // successful sync; otherwise nothing is preloaded until a connectivity change
                // triggers another sync.
                if (VideoAggregationInfoDB.queryGlobalConfigIsExist(mAppkey)) {
                    GlobalConfig config = VideoAggregationInfoDB.queryGlobalConfig(mAppkey);
                    if (config != null) {
                        // The stored config is rewritten with the current time in milliseconds.
                        config.timeStamp = System.currentTimeMillis();
                        VideoAggregationInfoDB.insertOrUpdateGlobalConfig(mAppkey, config);
                    }

                    // Block configs are read from the database only when none are in memory, so
                    // configs already loaded are kept.
                    if (BlockConfigManager.getInstance().getBlockConfigs() == null) {
                        BlockConfigManager.getInstance().setBlockConfigs(VideoAggregationInfoDB.queryBlockConfigConfig());
                    }

                    // 计算出可以进行请求的三方列表
                    BlockConfigManager.getInstance().getThirdPartyList();

                    // 使用前次平台配置下载广告
                    downloadAd();
                }

                // Registered even when no stored config exists, so that a later connectivity
                // change can retry the sync through onMessageReceived.
                if (mBroadcastReceiver == null) {
                    registerBoardcastReceiver(mAppContext);
                }
            }

            @Override
            public void onConfigRequestFinished(String appkey) {
                if (eventListener != null) {
                    // The client is told the request succeeded before the platform list is
                    // computed and before preloading starts.
                    eventListener.onRequestSuccess();
                }

                AnalysisBuilder.getInstance().postEvent(mAppContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_CONFIG_READY, "", "", AggregationAdConfiguration.VideoAd));

                // 计算出可以进行请求的三方列表
                BlockConfigManager.getInstance().getThirdPartyList();

                // 下载数据
                downloadAd();

                if (mBroadcastReceiver == null) {
                    registerBoardcastReceiver(mAppContext);
                }
            }
        };

        // 同步服务器配置数据
        BlockConfigManager.getInstance().synVideoConfig(mAppContext, mAppkey, getChannel(), listener);
    }

    /**
     * 判断广告位是否达到展示次数上限
     *
     * @return 是否超过上限
     */
    private boolean checkBlockLimit(String blockId) {
        // show treats true as "still allowed" and false as "limit reached", failing the play in
        // that case.
        return BlockConfigManager.getInstance().impressionVideoLimit(blockId);
    }

    /**
     * 展示视频，回调由{{@link #init(Activity, VideoAggregationEventListener)}}方法中
     * 传入的mVideoAggregationEventListener实现
     *
     * @param blockId  视频展示blockID
     */
    public void show(Activity activity, String blockId) {

        // The checks run in a fixed order: parameters, show limit, network, block rate, then
        // platform choice. The first one that fails calls onPlayFailed, but only if init has set a
        // listener, and returns. Playback events then arrive through the listener registered when
        // that platform was preloaded.
        Log.v(TAG, "---------------VideoAdControlSdk show---------------");

        // This check runs before the others because activity is used below to reach the
        // application context.
        if (activity == null || TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "show param error");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // 检查展示次数上限
        if (!checkBlockLimit(blockId)) {
            Log.w(TAG, "over than show limit");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // 检查网络链接情况
        if (!ContextUtil.isNetworkConnected(activity.getApplicationContext())) {
            Log.w(TAG, "network connection failed");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // 检查随机触发可能
        if (!BlockConfigManager.getInstance().judgeVideoBlockIsAllow(blockId)) {
            Log.w(TAG, "judge block rate not pass");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // 选择幸运儿
        ThirdPartyVideoPlatformInfo thirdPartyVideoPlatformInfoBean = BlockConfigManager.getInstance().choseLuckyVideoPlatform(blockId);
        Log.d(TAG, "thirdPartyVideoPlatformInfoBean-->" + thirdPartyVideoPlatformInfoBean);

        // 直接show
        if (thirdPartyVideoPlatformInfoBean != null) {
            // The platform is looked up by the chosen name. Both ids are passed so that callbacks
            // report our block id rather than the third-party block id.
            VideoFactory.getInstance().getPlatform(thirdPartyVideoPlatformInfoBean.thirdPartyName).show(activity,
                    thirdPartyVideoPlatformInfoBean.thirdPartyBlockId, blockId);
        } else if (mVideoAggregationEventListener != null) {
            mVideoAggregationEventListener.onPlayFailed();
        }
    }

    /**
     * 检查缓存
     *
     * @return true 有广告 false 无广告
     */
    public boolean getCacheReady(Activity activity, String blockId) {

        // Returns true only from the final branch. Empty block id, unsupported network type and
        // missing context each post a cache-ready event with an error code and return false; being
        // offline posts nothing.
        Log.v(TAG, "---------------VideoAdControlSdk getCacheReady---------------");

        boolean cacheReady = false;

        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "getCacheReady param error");
            AnalysisBuilder.getInstance().postCacheReadyEvent(mAppContext, InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(blockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd), AggregationAdConfiguration.PARAM_ERROR);
        } else if (!checkGlobalEnv()) {
            // 检查网络状态
            AnalysisBuilder.getInstance().postCacheReadyEvent(mAppContext, InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(blockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd), AggregationAdConfiguration.NETWORK_ERROR);
        } else if (mAppContext == null) {
            AnalysisBuilder.getInstance().postCacheReadyEvent(mAppContext, InterstitalAggregationSDK.getInstance()
                    .generateReportInfoBean(blockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd), AggregationAdConfiguration.PARAM_ERROR);
        } else if (!ContextUtil.isNetworkConnected(mAppContext)) {
            Log.w(TAG, "getCacheReady network connection failed");
        } else {
            // The readiness result is taken before downloadAd runs, so a preload started here
            // cannot change the value returned.
            cacheReady = BlockConfigManager.getInstance().getVideoCacheReady(mAppContext, blockId);
            // Starts a preload round on every call that gets this far, whether or not the block is
            // ready.
            downloadAd();

            if (!cacheReady) {
                Log.w(TAG, blockId + " not cache ready");
            } else {
                AnalysisBuilder.getInstance().postCacheReadyEvent(mAppContext, InterstitalAggregationSDK.getInstance()
                        .generateReportInfoBean(blockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd), AggregationAdConfiguration.NORMAL);
            }
        }

        return cacheReady;
    }

    /**
     * 读取渠道号
     */
    private String getChannel() {

        // The channel is read only while the cached value is null. An empty or null channel_id
        // falls back to the default channel id, so later calls never read the resource again.
        if (mCacheChannel == null) {
            mCacheChannel = ResourceLoader.getDefault(getApplicationContext()).getConfig("channel_id");
            if (TextUtils.isEmpty(mCacheChannel)) {
                mCacheChannel = AggregationAdConfiguration.DEFUALT_CHANNEL_ID;
            }
        }

        return mCacheChannel;
    }

    /**
     * 获取application缓存的上下文环境
     */
    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * 注册广播服务
     */
    private void registerBoardcastReceiver(Context context) {

        Log.v(TAG, "registerBoardcastReceiver");

        // Because of this guard, repeated calls after the first registration do nothing.
        if (mBroadcastReceiver == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        // A null intent is ignored; a null or empty action is logged; only
                        // connectivity changes are passed on.
                        if (action != null && !"".equals(action)) {
                            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                onMessageReceived(context, action);
                            }
                        } else {
                            Log.w(TAG, "intent failed");
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The receiver is registered on the context passed in; every caller in this class
            // passes mAppContext, which matches the context that unregisterReceiver uses.
            context.registerReceiver(receiver, filter);
            mBroadcastReceiver = receiver;
        }
    }

    /**
     * 接收网络状态变更通知
     */
    public void onMessageReceived(Context context, String action) {
        // When connected, a sync runs if there is no stored global config or no block configs in
        // memory; otherwise the platform list is recomputed and a preload starts. When
        // disconnected, nothing happens.
        if (action != null && context != null) {
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.e(TAG, "Broadcast Recived!");

                // Connectivity is checked on mAppContext rather than on the context from the
                // broadcast.
                if (ContextUtil.isNetworkConnected(mAppContext) && !VideoAggregationInfoDB.queryGlobalConfigIsExist(mAppkey)) {
                    syncConfig(mVideoAggregationEventListener);
                } else if (ContextUtil.isNetworkConnected(mAppContext)) {
                    if (BlockConfigManager.getInstance().getBlockConfigs() == null) {
                        syncConfig(mVideoAggregationEventListener);
                    } else {
                        // 计算出可以进行请求的三方列表
                        BlockConfigManager.getInstance().getThirdPartyList();

                        // 检测并预加载可以加载的广告
                        downloadAd();
                    }
                }
            }
        } else {
            Log.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Any exception from unregistering is printed and swallowed, so onDestroy continues with its
     * teardown.
     */
    public void unregisterReceiver() {
        try {
            // mBroadcastReceiver keeps its value here, so the register guards still treat the
            // receiver as registered.
            if (mBroadcastReceiver != null) {
                // 广播注册在application上下文上，需用同一上下文注销
                mAppContext.unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * activity生命周期 onStart
     */
    public static void onStart() {

    }

    /**
     * activity生命周期
     */
    public static void onResume() {
        // Static, so it works without an instance. It covers five platform names, and only
        // platforms the factory has already created are touched; each cast relies on the factory
        // mapping that name to the matching class.
        VideoBasePlatform valretix = VideoFactory.getInstance().getPlatform("Valretix");
        if (valretix != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) valretix;
            houseAdVideo.onResume();
        }
        VideoBasePlatform yumi = VideoFactory.getInstance().getPlatform("Yumi");
        if (yumi != null) {
            YumiVideo yumiVideo = (YumiVideo) yumi;
            yumiVideo.onResume();
        }
        VideoBasePlatform yezi = VideoFactory.getInstance().getPlatform("Yezi");
        if (yezi != null) {
            YeziVideo yeziVideo = (YeziVideo) yezi;
            yeziVideo.onResume();
        }
        VideoBasePlatform vungle = VideoFactory.getInstance().getPlatform("Vungle");
        if (vungle != null) {
            VungleVideo vungleVideo = (VungleVideo) vungle;
            vungleVideo.onResume();

        }
        VideoBasePlatform centrixLink = VideoFactory.getInstance().getPlatform("CentrixLink");
        if (centrixLink != null) {
            CentrixLinkVideo centrixLinkVideo = (CentrixLinkVideo) centrixLink;
            centrixLinkVideo.onResume();
        }
    }

    /**
     * Mirrors onResume for the same five platforms, calling onPause on each one that the factory
     * has created.
     */
    public static void onPause() {
        VideoBasePlatform valretix = VideoFactory.getInstance().getPlatform("Valretix");
        if (valretix != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) valretix;
            houseAdVideo.onPause();
        }
        VideoBasePlatform yumi = VideoFactory.getInstance().getPlatform("Yumi");
        if (yumi != null) {
            YumiVideo yumiVideo = (YumiVideo) yumi;
            yumiVideo.onPause();
        }
        VideoBasePlatform yezi = VideoFactory.getInstance().getPlatform("Yezi");
        if (yezi != null) {
            YeziVideo yeziVideo = (YeziVideo) yezi;
            yeziVideo.onPause();
        }
        VideoBasePlatform vungle = VideoFactory.getInstance().getPlatform("Vungle");
        if (vungle != null) {
            VungleVideo vungleVideo = (VungleVideo) vungle;
            vungleVideo.onPause();
        }
        VideoBasePlatform centrixLink = VideoFactory.getInstance().getPlatform("CentrixLink");
        if (centrixLink != null) {
            CentrixLinkVideo centrixLinkVideo = (CentrixLinkVideo) centrixLink;
            centrixLinkVideo.onPause();
        }
    }

    public static void onStop() {

    }

    /**
     * Teardown order: the receiver first, then each created platform, then the analytics, config,
     * factory and network singletons, and finally the instance reference, so the next getInstance
     * builds a new one.
     */
    public void onDestroy() {
        unregisterReceiver();

        VideoBasePlatform valretix = VideoFactory.getInstance().getPlatform("Valretix");
        if (valretix != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) valretix;
            houseAdVideo.onDestory();
        }

        VideoBasePlatform yumi = VideoFactory.getInstance().getPlatform("Yumi");
        if (yumi != null) {
            YumiVideo yumiVideo = (YumiVideo) yumi;
            yumiVideo.onDestory();
        }

        VideoBasePlatform vungle = VideoFactory.getInstance().getPlatform("Vungle");
        if (vungle != null) {
            VungleVideo vungleVideo = (VungleVideo) vungle;
            vungleVideo.onDestroy();
        }

        VideoBasePlatform yezi = VideoFactory.getInstance().getPlatform("Yezi");
        if (yezi != null) {
            YeziVideo yeziVideo = (YeziVideo) yezi;
            yeziVideo.onDestroy();
        }

        VideoBasePlatform domob = VideoFactory.getInstance().getPlatform("Domob");
        if (domob != null) {
            DomobVideo domobVideo = (DomobVideo) domob;
            domobVideo.onDestroy();
        }

        VideoBasePlatform centrixLink = VideoFactory.getInstance().getPlatform("CentrixLink");
        if (centrixLink != null) {
            CentrixLinkVideo centrixLinkVideo = (CentrixLinkVideo) centrixLink;
            centrixLinkVideo.onDestroy();
        }

        VideoBasePlatform changxian = VideoFactory.getInstance().getPlatform("Changxian");
        if (changxian != null) {
            // Here the factory lookup only checks that the platform exists; teardown goes through
            // a static call rather than through the instance.
            ChangxianVideo.onDestory();
        }

        VideoBasePlatform youdao = VideoFactory.getInstance().getPlatform("YouDao");
        if (youdao != null) {
            YoudaoVideo youdaoVideo = (YoudaoVideo) youdao;
            youdaoVideo.onDestroy();
        }

        // The shared managers are destroyed only after every platform has been released.
        AnalysisBuilder.getInstance().onDestory();
        BlockConfigManager.getInstance().onDestory();
        VideoFactory.getInstance().onDestory();
        NetworkExecute.getInstance().onDestory();
        // 内存释放，不然此引用会造成内存泄漏
        sInstance = null;
    }

    /**
     * Runs the NGASDKFactory init and registers the start activity at most once per process. The
     * flag is cleared before the attempt, so a failed attempt is not retried; a null application
     * leaves the flag set, so a later call can still try.
     */
    public static void registerAliyun(final Application application, final Class<? extends Activity> startActivity, final String appkey) {
        if (application != null && registerAliyun) {
            registerAliyun = false;
            try {
                // If the SDK class is missing, Class.forName throws ClassNotFoundException, which
                // the Exception catch below prints and swallows.
                Class<?> aliyun = Class.forName("cn.sirius.nga.NGASDKFactory");
                if (aliyun != null) {
                    Log.v(TAG, "aliyun register：" + application + " " + appkey + " " + startActivity);
                    NGASDKFactory.getNGASDK().init(application, appkey);
                    NGASDKFactory.getNGASDK().registerActivity(startActivity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
