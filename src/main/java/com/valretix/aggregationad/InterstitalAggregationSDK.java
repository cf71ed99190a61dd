/*
 * Coordinates interstitial ads from several third-party ad SDKs through one process-wide
 * singleton. init checks its arguments, storage and the local database, clears the preload picture
 * directory on the first run, posts an init event and records which ad SDK classes are present. It
 * then fetches the remote config if the device is online, or registers a connectivity receiver and
 * waits. Config arrival, config failure, connectivity changes, getCacheReady and closed ads all
 * lead into downloadAd, which preloads each not-ready platform entry that has a positive rate.
 * show asks BlockConfigManager to pick one platform for a block and hands display to it, and
 * onDestory unregisters the receiver and tears down the helper singletons.
 */
package com.valretix.aggregationad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.gionee.ad.sspsdk.HjAdManager;
import com.lestore.ad.sdk.LestoreAD;
import com.meizu.advertise.api.AdManager;
import com.meizu.dynamic.utils.ProcessUtils;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.GlobalConfigBean;
import com.valretix.aggregationad.bean.ReportInfoBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;
import com.valretix.aggregationad.database.AdInfoDB;
import com.valretix.aggregationad.database.DatabaseManager;
import com.valretix.aggregationad.download.NativeDownloadManager;
import com.valretix.aggregationad.download.SplashDownloadManager;
import com.valretix.aggregationad.download.YSDownloadManager;
import com.valretix.aggregationad.factory.InterstitialFactory;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.network.NetworkExecute;
import com.valretix.aggregationad.platform.BasePlatform;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.ResourceLoader;

import java.io.File;
import java.util.List;

/**
 * 插屏主控类
 */
public class InterstitalAggregationSDK {

    private static final String TAG = "InterstitialAd_InterstitalAggregationSDK";

    /**
     * Comma-separated labels of the ad SDKs found on the classpath by judgeThirdPartyPlatform, set
     * during init. It stays empty before init, or if no SDK class is found.
     */
    public String adsList = "";

    /**
     * Set by init. Whether it is still null on entry to init tells init if this is the first run,
     * which decides whether the picture directory is emptied.
     */
    private Context mAppContext;

    /**
     * Activity from the most recent init call. Every preload request gets it, and nothing here
     * clears it.
     */
    private Activity mActivity;

    /**
     * Created lazily by getInstance. onDestory sets it back to null, so the next getInstance
     * builds a fresh instance with all one-shot flags true again.
     */
    private static InterstitalAggregationSDK interstitalAggregationSDK;

    /**
     * Filled by getConfig. A null query result is not cached, so later calls query the database
     * again until a stored config exists.
     */
    private GlobalConfigBean mGlobalConfigBean;

    /**
     * Created on the first init that gets past the storage and database checks. It is null before
     * that, which is why getCacheReady checks it before posting events.
     */
    private AnalysisBuilder mAnalysisBuilder;

    private String mAppkey;

    private String mCacheChannel;

    /**
     * A non-null value means a connectivity receiver is already registered. downloadAd, the
     * config-failure path and registerBoardcastReceiver all test it, so only one receiver is
     * registered per instance.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Starts true and goes back to true whenever a preloaded ad is closed. Code outside this class
     * reads and writes it through the getter and setter.
     */
    private boolean isRetry = true;

    /**
     * One-shot guards for the register methods. Each method sets its flag to false before doing
     * any work, so later calls on the same instance return at once, even if the first attempt
     * threw or found no SDK class.
     */
    private boolean mIsMeizuInit = true;
    private boolean mIsLenoveInit = true;
    private boolean mIsJinliInit = true;
    private boolean mIsAliyunInit = true;
    private boolean mIsAppRegister = true;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private InterstitalAggregationSDK() {

    }

    /**
     * Synchronized, so two threads making the first call at the same moment still end up with a
     * single instance.
     */
    public static synchronized InterstitalAggregationSDK getInstance() {
        if (interstitalAggregationSDK == null) {
            interstitalAggregationSDK = new InterstitalAggregationSDK();
        }
        return interstitalAggregationSDK;
    }

    /**
     * 初始化插屏广告
     * @param activity
     * @param appkey
     */
    public void init(Activity activity, String appkey) {
        Log.v(TAG, "---------------InterstitalAggregationSDK init---------------");

        Log.i("PRODUCT INFO", "author:DevTeam email:dev@mail.example version:2.0.0 productName:InterstitalAggregationAdSDK");

        /**
         * Switch to the test hosts or enable report debugging when the marker files exist
         */
        try {
            // A marker file in the root of external storage switches the shared configuration to
            // the test config and report hosts. Storage errors are printed and ignored, so init
            // carries on.
            File adtest = new File(Environment.getExternalStorageDirectory().getPath() + "/interstitaladtest.txt");
            if (adtest.exists()) {
                AggregationAdConfiguration.HOST = "http://test.api.sdk.example/";
                AggregationAdConfiguration.POST_HOST = "http://test.stat.sdk.example/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A second marker file turns on report debugging in the shared configuration.
            File adreport = new File(Environment.getExternalStorageDirectory().getPath() + "/interstitaladreport.txt");
            if (adreport.exists()) {
                AggregationAdConfiguration.REPOT_DEBUG = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Check parameters legal validity
         */
        if (activity == null) {
            // Bad arguments throw. Environment problems further down only log and return, which
            // leaves the SDK without config, receiver or analysis builder.
            throw new IllegalArgumentException("Activity is expired!");
        }
        mActivity = activity;
        // the picture directory is cleaned on the first init only: a later one keeps a ready ad's pictures
        boolean firstInit = mAppContext == null;
        mAppContext = activity.getApplicationContext();

        // The activity and context are stored before this check, so an empty appkey still leaves
        // them set and counts as a first run.
        if (TextUtils.isEmpty(appkey)) {
            throw new IllegalArgumentException("Please fill in appkey, if you don't know about appkey,you can contact to us!");
        }
        mAppkey = appkey;

        /**
         * Check externl store is ready
         */
        if (!checkPermissionAndExternalStoreReady(activity.getApplicationContext())) {
            // Without write permission and mounted external storage, init stops here: nothing is
            // posted, no config is fetched and no receiver is registered.
            Log.w(TAG, "SDcard is unmouted or is not writeable!");
            return;
        }

        /**
         * Check and create local database
         */
        if (!checkDatabase()) {
            // The interstitial database must both be created and pass its check. If either step
            // fails, init stops.
            Log.w(TAG, "DB file don't exist!");
            return;
        }

        /**
         * Check pictrue directory
         */
        if (firstInit) {
            // Runs only on the first init. A later init must not delete the pictures of an ad that
            // is already preloaded.
            checkYS();
        }

        /**
         * Init analysis build
         */
        if (mAnalysisBuilder == null) {
            // Built only once. Later inits reuse it with the appkey and channel from the first
            // successful call.
            mAnalysisBuilder = AnalysisBuilder.getInstance();
            mAnalysisBuilder.initAnalysisBuilder(mAppContext, mAppkey, getChannel());
        }

        /**
         * Post init event
         */
        mAnalysisBuilder.postEvent(mAppContext, generateReportInfoBean("", AggregationAdConfiguration.POST_INIT_SDK, "", "", AggregationAdConfiguration.InterstitialAd));

        /**
         * Judge third party platforms
         */
        adsList = judgeThirdPartyPlatform();

        /**
         * Judge the network status and chose the operation
         */
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            // Offline: the receiver calls syncConfig or downloadAd once a connectivity change
            // shows the network is up.
            registerBoardcastReceiver(mAppContext);
        } else {
            // Online: the config request starts now, and its outcome arrives through the listener
            // built in syncConfig.
            syncConfig();
        }
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * Checks for one class per ad SDK with Class.forName, in a fixed order, and appends that SDK's
     * label plus a comma for each class that is found. A missing class only prints a stack trace.
     */
    private String judgeThirdPartyPlatform() {
        StringBuilder stringBuilder = new StringBuilder("");
        try {
            // Class.forName either returns a Class or throws, so whether the exception is raised
            // is what decides if the label is added.
            if (Class.forName("com.qq.e.ads.interstitial.InterstitialAD") != null) {
                stringBuilder.append("GDT,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.kuaiyou.adbid.AdInstlBIDView") != null) {
                stringBuilder.append("Adview,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.yumi.android.sdk.ads.publish.YumiInterstitial") != null) {
                stringBuilder.append("Yumi,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Another class from the same package family as the first check, reported under its
            // own label, so both labels can appear together.
            if (Class.forName("com.qq.e.ads.nativ.NativeAD") != null) {
                stringBuilder.append("GDT_YS,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.inmobi.ads.InMobiInterstitial") != null) {
                stringBuilder.append("Inmobi,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("talvetro.housead.InterstitialHouseAdSDK") != null) {
                stringBuilder.append("Housead,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.gionee.ad.sspsdk.normalAd.HjInsertAd") != null) {
                stringBuilder.append("Jinli,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.meizu.advertise.api.Interstitial") != null) {
                stringBuilder.append("Meizu,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.lestore.ad.sdk.Interstitial") != null) {
                stringBuilder.append("LenovoAd,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.dianjoy.video.InterstitialAd") != null) {
                stringBuilder.append("Dianview,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.oppo.mobad.ad.InterstitialAd") != null) {
                stringBuilder.append("Oppo,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.baidu.mobads.InterstitialAd") != null) {
                stringBuilder.append("Baidu,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.smaato.soma.interstitial.Interstitial") != null) {
                stringBuilder.append("Smaato,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.uniplay.adsdk.InterstitialAd") != null) {
                stringBuilder.append("Uniplay,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.applovin.sdk.AppLovinSdk") != null) {
                stringBuilder.append("Applovin,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.chartboost.sdk.Chartboost") != null) {
                stringBuilder.append("Chartboost,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.facebook.ads.InterstitialAd") != null) {
                stringBuilder.append("Facebook,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.google.android.gms.ads.InterstitialAd") != null) {
                stringBuilder.append("AdMob,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.yulong.sdk.ad.ssp_sdk.HjAdManager") != null) {
                stringBuilder.append("CoolPad,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.alldk.juhe_sdk.manager.AdViewInterManager") != null) {
                stringBuilder.append("Alldk,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("org.lorrilio.ads.LorrilioInterstitialView") != null) {
                stringBuilder.append("Innotech,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("cn.sirius.nga.NGASDK") != null) {
                stringBuilder.append("Aliyun,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        String ads = stringBuilder.toString();
        // Removes the trailing comma. For example, two hits give "A,B," and return "A,B". No hits
        // return the empty string unchanged.
        if (!TextUtils.isEmpty(ads)) {
            ads = ads.substring(0, ads.length() - 1);
        }
        return ads;
    }

    /**
     * Both conditions are required: the write-storage permission as reported by ContextUtil, and
     * external storage in the mounted state.
     */
    private static boolean checkPermissionAndExternalStoreReady(Context context) {
        boolean permission = ContextUtil.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean externalStoreAvailable = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        return permission && externalStoreAvailable;
    }

    /**
     * Short-circuits: the check step runs only if creating the interstitial database succeeded.
     */
    private static boolean checkDatabase() {
        boolean databaseIsExist;
        databaseIsExist = DatabaseManager.getInstance().initInterstitialDatabase();
        if (!databaseIsExist) {
            return false;
        } else {
            databaseIsExist = DatabaseManager.getInstance().checkInterstitialDatabase();
            return databaseIsExist;
        }
    }

    /**
     * Deletes each direct entry of the preload picture root, or creates the root and its parents
     * if it does not exist. File.delete does not remove a non-empty subdirectory, and any
     * exception is printed and swallowed.
     */
    private static void checkYS() {
        File file = new File(AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH);
        try {
            if (file.exists()) {
                File[] oldFiles = file.listFiles();
                for (int i = 0; i < oldFiles.length; i++) {
                    File oldFile = oldFiles[i];
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }
            } else {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache the value of global config
     */
    private synchronized GlobalConfigBean getConfig() {
        // Once a config is cached, later database writes are not re-read through this getter. The
        // config-failure path in syncConfig updates this same object before storing it.
        if (mGlobalConfigBean == null) {
            mGlobalConfigBean = AdInfoDB.queryGlobalConfig(mAppkey);
        }
        return mGlobalConfigBean;
    }

    /**
     * Check the global env
     */
    private boolean checkGlobalEnv() {
        // Allows by default. Only a supportNetworkType of "0" combined with a network other than
        // wifi blocks. For example, "0" on a cellular network gives false, "1" gives true, and no
        // stored config gives true.
        boolean isAllow = true;
        GlobalConfigBean globalConfig = getConfig();
        // Check the network type
        if (globalConfig != null && globalConfig.supportNetworkType != null) {
            if (globalConfig.supportNetworkType.equals("0")) { // wifi
                String networkType = ContextUtil.getSimpleNetwork(getApplicationContext());
                if (!networkType.equals("wifi")) {
                    Log.w(TAG, "Preload does not support the cellular network");
                    isAllow = false;
                }
            }
        }

        return isAllow;
    }

    private void downloadAd() {
        // A blocked environment skips the whole preload round, including the receiver registration
        // below.
        if (!checkGlobalEnv()) {
            return;
        }
        BlockConfigManager blockConfigManager = BlockConfigManager.getInstance();
        // Determine whether there have block to preload
        List<BlockConfigBean> notReadyArray = blockConfigManager.getNotReadyPlatform();
        if (notReadyArray != null && notReadyArray.size() > 0) {
            for (BlockConfigBean configBean : notReadyArray) {
                if (configBean != null && configBean.configs != null && !configBean.configs.isEmpty()) {
                    for (ThirdPartyInfoBean thirdPartyInfoBean : configBean.configs) {
                        // Entries with an empty rate or a rate at or below zero are never
                        // preloaded. For example, "0" is skipped and "0.5" goes ahead.
                        if (TextUtils.isEmpty(thirdPartyInfoBean.rate) || Float.valueOf(thirdPartyInfoBean.rate) <= 0) {
                            continue;
                        }
                        downloadAd(configBean.blockId, thirdPartyInfoBean);
                    }
                }
            }

            // Once a round has started for any not-ready block, the receiver is ensured so a later
            // network change can start another round.
            if (mBroadcastReceiver == null) {
                registerBoardcastReceiver(getApplicationContext());
            }
        }
    }

    private void downloadAd(final String blockId, final ThirdPartyInfoBean thirdPartyInfoBean) {
        // Block config must already be in memory, either from a sync or from the database fallback
        // after a failed sync.
        if (BlockConfigManager.getInstance().getBlockConfigBeanList() == null) {
            return;
        }

        // The platform object is created on first use and stored on the bean. Later rounds reuse
        // it and its per-block status. A name the factory cannot map leaves the entry unloaded.
        if (thirdPartyInfoBean.basePlatform == null) {
            BasePlatform basePlatform = InterstitialFactory.createPlatform(thirdPartyInfoBean.thirdPartyName);
            if (basePlatform == null) {
                return;
            }

            thirdPartyInfoBean.basePlatform = basePlatform;
        }

        int status = thirdPartyInfoBean.basePlatform.getStatusCode(blockId);
        // A platform that is loading or already ready for this block is not asked again, which
        // avoids a duplicate request.
        if (status == AggregationAdConfiguration.STATUS_CODE_LOADING) {
            Log.v(TAG, thirdPartyInfoBean.thirdPartyName + "  loading，skip");
            return;
        } else if (status == AggregationAdConfiguration.STATUS_CODE_READY) {
            Log.v(TAG, thirdPartyInfoBean.thirdPartyName + "  ready，skip");
            return;
        }

        // Preload ad
        thirdPartyInfoBean.basePlatform.preload(mActivity, thirdPartyInfoBean.thirdPartyAppkey, thirdPartyInfoBean.thirdPartyBlockId, thirdPartyInfoBean.thirdPartyAppsecret, blockId, new InterstitialAggregationAdEventListener() {
            @Override
            public void onAdClick(Activity activity, String oBlockId) {
                Log.v(TAG, "onAdClick");
            }

            @Override
            public void onAdShow(Activity activity, String oBlockId) {
                Log.v(TAG, "onAdShow");
                // Records the impression for the block in the database. A null or empty block id
                // records nothing.
                if (oBlockId != null && !"".equals(oBlockId)) {
                    AdInfoDB.updateShowLimitBean(oBlockId);
                }
            }

            @Override
            public void onAdFailed(Activity activity, String oBlockId) {
                Log.v(TAG, "onAdFailed");
            }

            @Override
            public void onAdClose(Activity activity, String oBlockId) {
                Log.v(TAG, "onAdClose");
                // A closed ad resets the retry flag and starts another preload round at once, so
                // the next ad can be ready.
                isRetry = true;
                downloadAd();
            }

            @Override
            public void onCacheReady(Activity activity, String oBlockId) {
                Log.v(TAG, "onCacheReady");
            }
        });
    }

    public boolean getAdviewIsRetry() {
        return isRetry;
    }

    public void setAdviewIsRetry(boolean retry) {
        isRetry = retry;
    }

    /**
     * Delegates to BlockConfigManager. show treats false as the block having reached its
     * impression limit.
     */
    private boolean checkBlockLimit(String blockId) {
        return BlockConfigManager.getInstance().impressionLimit(blockId);
    }

    /**
     * Checks run in order: arguments, impression limit, network, block rate, then platform choice.
     * Each failure only logs and returns, and the caller gets no result or callback.
     */
    public void show(Activity activity, String oBlockId) {
        Log.v(TAG, "---------------InterstitalAggregationSDK show---------------");

        if (activity == null || TextUtils.isEmpty(oBlockId)) {
            Log.e(TAG, "show param error");
            return;
        }

        if (checkBlockLimit(oBlockId) == false) {
            Log.w(TAG, "over than show limit");
            return;
        }

        if (!ContextUtil.isNetworkConnected(activity.getApplicationContext())) {
            Log.w(TAG, "show network connection failed");
            return;
        }

        // The block-level allow decision is made inside BlockConfigManager. A false result ends
        // the call here.
        boolean allow = BlockConfigManager.getInstance().judgeBlockIsAllow(oBlockId);
        if (allow == false) {
            Log.w(TAG, "judge block rate not pass");
            return;
        }

        ThirdPartyInfoBean thirdPartyInfoBean = BlockConfigManager.getInstance().choseLuckyPlatform(oBlockId);
        // A chosen entry with no platform object has never been preloaded, so there is nothing to
        // show.
        if (thirdPartyInfoBean == null || thirdPartyInfoBean.basePlatform == null) {
            return;
        }

        // The platform gets its own block id, used for the SDK request, together with this SDK's
        // block id, used for events and limits.
        thirdPartyInfoBean.basePlatform.show(activity, thirdPartyInfoBean.thirdPartyBlockId, oBlockId);
    }

    /**
     * Returns whether BlockConfigManager holds a ready ad for the block. Each call that gets past
     * the checks also starts a preload round, so polling it refills the caches.
     */
    public boolean getCacheReady(String oBlockId) {
        Log.v(TAG, "---------------InterstitalAggregationSDK getCacheReady---------------");

        boolean result = false;

        if (TextUtils.isEmpty(oBlockId)) {
            Log.e(TAG, "getCacheReady param error");
            // Null until an init has passed the storage and database checks, so early calls post
            // nothing.
            if (mAnalysisBuilder != null) {
                mAnalysisBuilder.postCacheReadyEvent(mAppContext, generateReportInfoBean(oBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd), AggregationAdConfiguration.PARAM_ERROR);
            }
            return result;
        }

        // Judge the APP global switch
        boolean globalEnvReady = checkGlobalEnv();
        if (!globalEnvReady) {
            // A blocked environment only posts a NETWORK_ERROR event. Execution continues to the
            // checks below.
            if (mAnalysisBuilder != null) {
                mAnalysisBuilder.postCacheReadyEvent(mAppContext, generateReportInfoBean(oBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd), AggregationAdConfiguration.NETWORK_ERROR);
            }
        }
        // Null means init has never run, and without it neither the network check nor the cache
        // lookup can be made.
        if (getApplicationContext() == null) {
            if (mAnalysisBuilder != null) {
                mAnalysisBuilder.postCacheReadyEvent(mAppContext, generateReportInfoBean(oBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd), AggregationAdConfiguration.PARAM_ERROR);
            }
            return result;
        }

        // Judge the network has be already connected
        if (!ContextUtil.isNetworkConnected(getApplicationContext())) {
            Log.w(TAG, "getCacheReady network connection failed");
            return result;
        }

        // The result is taken before downloadAd, so the answer reflects the cache as it stood. The
        // preload round then runs for the blocks that are not ready.
        result = BlockConfigManager.getInstance().getCacheReady(mAppContext, oBlockId);
        downloadAd();

        if (!result) {
            Log.w(TAG, oBlockId + " not cache ready");
        } else {
            // Only a ready result posts the NORMAL event. A not-ready result is only logged.
            if (mAnalysisBuilder != null) {
                mAnalysisBuilder.postCacheReadyEvent(mAppContext, generateReportInfoBean(oBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd), AggregationAdConfiguration.NORMAL);
            }
        }

        return result;
    }

    /**
     * Request the config in Valretix Server
     */
    private void syncConfig() {
        // BlockConfigManager performs the request. This listener reacts only to failure and to the
        // config request finishing, and leaves start and success empty.
        RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStart() {}

            @Override
            public void onRequestSuccess() {}

            @Override
            public void onRequestFailed(int statusCode) {
                // On failure the stored config is used instead. Its timestamp is refreshed, block
                // configs are loaded from the database if memory has none, and a preload round
                // runs.
                Log.v(TAG, "If the config have already exists in database when the config request failed." + "It will update the config time stamp and render memory variable.");
                GlobalConfigBean globalConfigBean = getConfig();
                if (globalConfigBean != null) {
                    // Current time in milliseconds since the epoch, stored as a string.
                    globalConfigBean.timeStamp = String.valueOf(System.currentTimeMillis());
                    AdInfoDB.insertOrUpdateGlobalConfig(mAppkey, globalConfigBean);
                }
                // If exist in the db ,rend the config information to memory
                if (BlockConfigManager.getInstance().getBlockConfigBeanList() == null) {
                    // Only fills memory when it is empty, so block configs already in memory are
                    // kept.
                    BlockConfigManager.getInstance().setBlockConfigBeanList(AdInfoDB.queryBlockConfig());
                }

                downloadAd();

                // Add listener to monitor the change of network state
                if (mBroadcastReceiver == null) {
                    // Registering here means reconnecting later retries the sync or the preload.
                    registerBoardcastReceiver(getApplicationContext());
                }
            }

            @Override
            public void onConfigRequestFinished(String appKey) {
                // Reports that the config request finished, then starts a preload round with
                // whatever config BlockConfigManager now holds.
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), generateReportInfoBean("", AggregationAdConfiguration.POST_CONFIG_FINISHED, "", "", AggregationAdConfiguration.InterstitialAd));
                downloadAd();
            }
        };
        // Uses the channel cached by getChannel and the appkey from init.
        BlockConfigManager.getInstance().syncConfig(getApplicationContext(), mAppkey, getChannel(), listener);
    }

    private String getChannel() {
        // Looked up once through ResourceLoader. A null or empty result is replaced by the default
        // channel, and that default is cached as well, so the lookup is not repeated.
        if (mCacheChannel == null) {
            mCacheChannel = ResourceLoader.getDefault(getApplicationContext()).getConfig("channel_id");
        }
        if (mCacheChannel == null || mCacheChannel.equals("")) {
            mCacheChannel = AggregationAdConfiguration.DEFUALT_CHANNEL_ID;
        }
        return mCacheChannel;
    }

    /**
     * Plain assembly of a report. Every call in this class passes empty strings for the SDK
     * version and the platform.
     */
    public ReportInfoBean generateReportInfoBean(String ourBlockId, String eventType, String version, String platform, String adType) {
        ReportInfoBean reportInfoBean;
        reportInfoBean = new ReportInfoBean();
        reportInfoBean.blockId = ourBlockId;
        reportInfoBean.eventType = eventType;
        reportInfoBean.thirdPartySdkVersion = version;
        reportInfoBean.platform = platform;
        reportInfoBean.aggrType = adType;
        return reportInfoBean;
    }

    private void registerBoardcastReceiver(Context context) {
        // Registers on the context it is given, which is always the application context in this
        // class, and at most once per instance.
        if (mBroadcastReceiver == null) {
            final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    String action = intent.getAction();
                    // Broadcasts with no action are logged and dropped. Only connectivity changes
                    // are passed on.
                    if (action == null || "".equals(action)) {
                        Log.w(TAG, "intent failed");
                        return;
                    }
                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        onMessageReceived(context, action);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // The receiver is stored only after registration succeeds, so a failed registration
            // leaves the field null and a later call can try again.
            context.registerReceiver(broadcastReceiver, filter);
            mBroadcastReceiver = broadcastReceiver;
        }
    }

    /**
     * Connected with no stored global config: sync. Connected with a stored config: sync if memory
     * has no block config, otherwise preload. When the device is disconnected, nothing happens.
     */
    private void onMessageReceived(Context context, String action) {
        if (action != null && context != null) {
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Log.e(TAG, "Boardcast Receiver!");
                if (ContextUtil.isNetworkConnected(context) && !AdInfoDB.queryGlobalConfigIsExist(mAppkey)) {
                    Log.v(TAG, "Have network, database no config, syncConfig");
                    syncConfig();
                } else if (ContextUtil.isNetworkConnected(context) && ContextUtil.isNetworkConnected(context)) {
                    if (BlockConfigManager.getInstance().getBlockConfigBeanList() == null) {
                        Log.v(TAG, "Have network, database have config, memory no config，syncConfig");
                        syncConfig();
                    } else {
                        Log.v(TAG, "Have network, database have config, memory have config，download");
                        downloadAd();
                    }
                }
            }
        } else {
            Log.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Unregisters through the application context. Exceptions, such as those for a receiver that
     * is no longer registered, are printed and swallowed. The field keeps its value.
     */
    private void unregisterReceiver() {
        try {
            if (mBroadcastReceiver != null) {
                mAppContext.unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lifecycle hooks here have empty bodies, so calling them has no effect.
     */
    public void onStart() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {

    }

    public void onDestory() {
        // The receiver is unregistered first, while mAppContext is still set, and then the helper
        // singletons are torn down.
        unregisterReceiver();
        AnalysisBuilder.getInstance().onDestory();
        BlockConfigManager.getInstance().onDestory();
        InterstitialFactory.onDestory();
        DatabaseManager.getInstance().onDestory();
        NativeDownloadManager.getInstance().onDestory();
        SplashDownloadManager.getInstance().onDestory();
        YSDownloadManager.getInstance().onDestory();
        NetworkExecute.getInstance().onDestory();
        // Only the static reference is cleared. The next getInstance returns a new instance that
        // needs init again, while anyone still holding this object keeps its old fields.
        if (interstitalAggregationSDK != null) {
            interstitalAggregationSDK = null;
        }
    }

    public void registerMeizu(Application app, String appkey){
        if (app == null) {
            return;
        }

        // The flag is cleared before the classpath check, so a call made while the SDK class is
        // missing uses up the only attempt.
        if (mIsMeizuInit == false) {
            return;
        }
        mIsMeizuInit = false;

        try {
            if (Class.forName("com.meizu.advertise.api.Interstitial") != null){
                if (ProcessUtils.isDexProcess(app)) return; // 注意要过滤多进程运行 DexProcess 进程调用Application的onCreate()方法
                Log.v(TAG, "Execute Meizu ad register: " + appkey);
                // Runs only when the vendor interstitial class is present and the process is not a
                // dex process.
                AdManager.get();
                AdManager.init(app, appkey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No classpath check here. Init is posted to the UI thread with the application context, and
     * the flag is cleared before that.
     */
    public void registerLenovo(final Activity activity){
        if (activity == null) {
            return;
        }

        if (mIsLenoveInit == false) {
            return;
        }
        mIsLenoveInit = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "lenovo register");
                LestoreAD.init(activity.getApplicationContext());
            }
        });
    }

    public void registerJinli(Context context, String appkey){
        if (context == null) {
            return;
        }

        if (mIsJinliInit == false) {
            return;
        }
        mIsJinliInit = false;

        try {
            if (Class.forName("com.gionee.ad.sspsdk.HjAdManager") != null){
                Log.v(TAG, "jinli register：" + appkey);
                boolean swtichLog = true;
                // The vendor logging switch is always passed as true.
                HjAdManager.init(context, appkey, swtichLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerAliyun(Application app, Class<? extends Activity> startActivity, String appkey){
        // Both the null check and the flag are tested before the flag is cleared. The actual
        // registration is handed to VideoAdControlSdk.
        if (app == null || mIsAliyunInit == false) {
            return;
        }
        mIsAliyunInit = false;
        VideoAdControlSdk.registerAliyun(app, startActivity, appkey);
    }

    /**
     * Initialises up to three vendor SDKs, each only if its class is present, all with the same
     * appkey. Runs at most once per instance.
     */
    public void register(Application app, Class<? extends Activity> startActivity, String appkey){
        if (app == null || TextUtils.isEmpty(appkey)) {
            return;
        }

        if (mIsAppRegister == false) {
            return;
        }
        mIsAppRegister = false;

        try {
            if (Class.forName("com.gionee.ad.sspsdk.HjAdManager") != null){
                Log.v(TAG, "jinli register：" + appkey);
                boolean swtichLog = true;
                HjAdManager.init(app, appkey, swtichLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 注意要过滤多进程运行 DexProcess 进程调用Application的onCreate()方法
        try {
            if (Class.forName("com.meizu.advertise.api.Interstitial") != null){
                // In a dex process this return also skips the third SDK's init further down.
                if (ProcessUtils.isDexProcess(app)) return;
                Log.v(TAG, "Execute Meizu ad register: " + appkey);
                AdManager.get();
                AdManager.init(app, appkey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (Class.forName("com.lestore.ad.sdk.Interstitial") != null){
                Log.v(TAG, "lenovo register");
                // Uses the Application directly, unlike registerLenovo, which posts to the UI
                // thread with the activity's application context.
                LestoreAD.init(app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
