/*
 * Process-wide entry point that initialises the native aggregation SDK once and keeps its shared
 * state. init stores the application context and app key, then needs write-storage permission,
 * mounted external storage and a valid database. After that it posts an init event, records which
 * third-party native SDKs are on the classpath and prepares the picture folder. Finally it syncs
 * the remote configuration, or waits for a connectivity broadcast when offline. A failed config
 * request refreshes the stored config's timestamp and reloads the block configs into
 * BlockConfigManager. NativeAdController reads the context and app key from here and asks it to
 * register the connectivity receiver.
 */
package com.valretix.aggregationad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.bean.NativeGlobalConfigBean;
import com.valretix.aggregationad.bean.ReportInfoBean;
import com.valretix.aggregationad.database.AdInfoDB;
import com.valretix.aggregationad.database.DatabaseManager;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.ResourceLoader;

import java.io.File;

/**
 * 聚合SDK入口类，用于初始化SDK
 * 
 */
public class NativeAggregationSDK {
    private static final String TAG = "InterstitialAd_NativeAggregationSDK";

    /**
     * Non-null means init has run; it is set before the storage and database checks, so an init
     * that stops at those checks still counts as done and later calls return early.
     */
    private Context mAppContext;

    private String mAppkey;
    /**
     * 缓存渠道号
     */
    private String mCacheChannel;

    /**
     * Created on the first getInstance call, without locking.
     */
    private static NativeAggregationSDK sInstance;

    /**
     * At most one receiver exists; it is registered on the application context and reused by every
     * later request.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Comma-separated names of detected SDKs, empty until init reaches the detection step.
     */
    private String adsList = "";

    /**
     * 配置文件
     */
    private NativeGlobalConfigBean mNativeGlobalConfigBean;

    private AnalysisBuilder mAnalysisBuilder;

    private NativeAggregationSDK() {
    };

    /**
     * Lazy creation; concurrent first calls from different threads could each see null, so first
     * use should stay on one thread.
     */
    public static NativeAggregationSDK getInstance() {
        if (sInstance == null) {
            sInstance = new NativeAggregationSDK();
        }
        return sInstance;
    }

    /**
     * 初始化SDK
     * 
     */
    public void init(Context context, String appkey) {
        Log.v(TAG, "---------------NativeAggregationSDK init---------------");
        Log.i("PRODUCT INFO",
                "author:Alex email:alex@mail.example version:0.1.0 productName:NativeAggregationAdSDK");
        try {
            // If a marker file exists in external storage, HOST and POST_HOST are switched to the
            // test endpoints; this runs before the once-only check, so every init call evaluates
            // it.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/interstitaladtest.txt");
            if (file.exists()) {
                AggregationAdConfiguration.HOST = "http://test.api.sdkhost.example/";
                AggregationAdConfiguration.POST_HOST = "http://test.stat.sdkhost.example/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Repeated calls do nothing once the context is set.
        if (mAppContext != null) {
            Log.e(TAG, "Init just need to be used only once!!!");
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("ApplicationContext is expired!");
        }
        // Keeps the application context so no Activity is held for the process lifetime.
        mAppContext = context.getApplicationContext();

        if (TextUtils.isEmpty(appkey)) {
            throw new IllegalArgumentException("Please fill in appkey, if you don't know about appkey,you can contact to us!");
        }
        mAppkey = appkey;

        // Without permission or mounted storage, init stops here: no database, no events and no
        // config sync.
        if (!checkPermissionAndExternalStoreReady(mAppContext)) {
            Log.w(TAG, "SDcard is unmouted or is not writeable!");
            return;
        }

        // 初始化数据库
        if (!checkDatabase()) {
            Log.w(TAG, "DB file don't exist!");
            return;
        }

        if (mAnalysisBuilder == null) {
            mAnalysisBuilder = AnalysisBuilder.getInstance();
            // The analysis builder is set up once with the app key and the resolved channel before
            // the first event is posted.
            mAnalysisBuilder.initAnalysisBuilder(mAppContext, mAppkey, getChannel());
        }

        mAnalysisBuilder.postEvent(mAppContext, generateReportInfoBean("", AggregationAdConfiguration.POST_INIT_SDK, "", "", AggregationAdConfiguration.NativeAd));

        adsList = judgeThirdPartyPlatform();

        // 创建，检查native文件夹下的文件
        checkNativeFile();

        // Offline start: the connectivity receiver later calls syncConfig once the network is up
        // and no config is stored.
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            registerBoardcastReceiver(mAppContext);

            return;
        }

        syncConfig();
    }

    /**
     * 权限检查以及外存是否可读写检查
     * 
     * @return true 表示权限与外存均可用，false 表示不可用
     */
    private static boolean checkPermissionAndExternalStoreReady(Context context) {
        // Both conditions must hold; the storage state must equal MEDIA_MOUNTED exactly, so a
        // read-only mount fails.
        return ContextUtil.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 初始化SQLite,并校验版本正确性、以及表结构正确性
     * 
     * @return true 初始化成功，false 初始化失败
     */
    private static boolean checkDatabase() {
        // The check runs only after a successful create, so a failed creation never reaches the
        // structure check.
        boolean createSuccess = DatabaseManager.getInstance().initInterstitialDatabase();
        if (!createSuccess) {
            return false;
        } else {
            return DatabaseManager.getInstance().checkInterstitialDatabase();
        }
    }

    /**
     * 生成ReportInfoBean 实例
     * 
     * @return ReportInfoBean
     */
    public ReportInfoBean generateReportInfoBean(String blockId, String eventType,
            String thirdPartySdkVersion, String platform, String aggrType) {
        ReportInfoBean reportInfoBean = new ReportInfoBean();
        reportInfoBean.blockId = blockId;
        reportInfoBean.eventType = eventType;
        reportInfoBean.thirdPartySdkVersion = thirdPartySdkVersion;
        reportInfoBean.platform = platform;
        reportInfoBean.aggrType = aggrType;

        return reportInfoBean;
    }

    /**
     * 获取已接入广告SDK列表
     */
    private String judgeThirdPartyPlatform() {
        // Each vendor class is probed with Class.forName; a found class appends its name and a
        // comma, then the last comma is cut, e.g. "GDT,Inmobi," becomes "GDT,Inmobi" and no SDKs
        // gives "".
        StringBuilder list = new StringBuilder("");

        try {
            // Class.forName throws ClassNotFoundException for a missing SDK instead of returning
            // null, so absence is handled in the catch below.
            Class<?> clazz = Class.forName("com.qq.e.ads.nativ.NativeAD");
            if (clazz != null) {
                list.append("GDT,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class<?> clazz = Class.forName("com.kuaiyou.adnative.AdViewNative");
            if (clazz != null) {
                list.append("Adview,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class<?> clazz = Class.forName("com.inmobi.ads.InMobiNative");
            if (clazz != null) {
                list.append("Inmobi,");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        String result = list.toString();
        if (!TextUtils.isEmpty(result)) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    private void checkNativeFile() {
        Log.v(TAG, "new file: " + AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH
                + mAppContext.getPackageName() + "/");
        // The real folder is the configured root plus the package name and a slash, so apps
        // sharing the SDK keep separate picture folders.
        AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL = AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH
                + mAppContext.getPackageName() + "/";

        File file = new File(AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL);
        try {
            // An existing folder has each entry directly inside it deleted, so pictures from a
            // previous run are dropped; a missing folder is created.
            if (file.exists()) {
                File[] list = file.listFiles();
                for (int i = 0; i < list.length; i++) {
                    if (list[i].exists()) {
                        list[i].delete();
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
     * 拉取原生广告配置
     */
    private void syncConfig() {
        // Only failure and finish matter here; start and success need no action from the SDK.
        RequestStateListener requestStateListener = new RequestStateListener() {

            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess() {

            }

            @Override
            public void onRequestFailed(int statusCode) {
                // 请求不成功
                Log.v(TAG,
                        "If the config have already exists in database when the config request failed.It will update the config time stamp and render memory variable.");
                // On failure the stored config, if any, is kept and marked fresh instead of being
                // discarded.
                NativeGlobalConfigBean config = getConfig();
                if (config != null) {
                    // 重置配置文件时间戳
                    config.timeStamp = String.valueOf(System.currentTimeMillis());
                    AdInfoDB.insertOrUpdateNativeGlobalConfig(mAppkey, config);
                }

                // 重置内存变量
                if (BlockConfigManager.getInstance().getNativeBlockConfigBeanList() == null) {
                    BlockConfigManager.getInstance().setNativeBlockConfigBeanList(
                            AdInfoDB.queryNativeBlockConfig());
                }

                // 开启网络监听
                if (mBroadcastReceiver == null) {
                    registerBoardcastReceiver(mAppContext);
                }
            }

            @Override
            public void onConfigRequestFinished(String appKey) {
                // Reports that the config request finished, regardless of its outcome.
                AnalysisBuilder.getInstance().postEvent(
                        mAppContext,
                        generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_NATIVE_CONFIG_FINISHED, "", "", AggregationAdConfiguration.NativeAd));
            }

        };

        // 同步服务器最新配置
        BlockConfigManager.getInstance().syncNativeConfig(mAppContext, mAppkey, getChannel(),
                requestStateListener);
    }

    /**
     * 获取本次运行缓存的配置文件信息。
     * 
     * @return 本次运行缓存的配置文件信息
     */
    private synchronized NativeGlobalConfigBean getConfig() {
        // Lazily read from AdInfoDB by app key and reused once non-null.
        if (mNativeGlobalConfigBean == null) {
            mNativeGlobalConfigBean = AdInfoDB.queryNativeGlobalConfig(mAppkey);
        }

        return mNativeGlobalConfigBean;
    }

    /**
     * 判断预缓存环境是否允许，包括网络类型判断
     * 
     * @return true表示允许预缓存，false表示不允许预缓存
     */
    private boolean checkGlobalEnv() {
        final NativeGlobalConfigBean nativeGlobalConfigBean = getConfig();
        if (nativeGlobalConfigBean != null && nativeGlobalConfigBean.supportNetworkType != null
                && nativeGlobalConfigBean.supportNetworkType.equals("0")) {
            if (!ContextUtil.getSimpleNetwork(mAppContext).equals("wifi")) {
                Log.w(TAG, "Preload does not support the cellular network");
                return false;
            }
        }

        return true;
    }

    /**
     * 获取渠道参数，先判断缓存，如果未存在则读取资源文件
     * 
     * @return channel
     */
    private String getChannel() {
        // The channel is read once from resources; null or empty falls back to DEFUALT_CHANNEL_ID
        // and the result is cached.
        if (mCacheChannel == null) {
            mCacheChannel = ResourceLoader.getDefault(mAppContext).getConfig("channel_id");
            if (mCacheChannel == null || mCacheChannel.equals("")) {
                mCacheChannel = AggregationAdConfiguration.DEFUALT_CHANNEL_ID;
            }
        }

        return mCacheChannel;
    }

    /**
     * 注册广播
     * 
     * @param context
     */
    private void registerBoardcastReceiver(Context context) {
        // Created and registered only once; later calls keep the existing receiver.
        if (mBroadcastReceiver == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    // Intents with a missing or empty action are ignored.
                    if (action == null || "".equals(action)) {
                        Log.w(TAG, "intent failed");
                        return;
                    }

                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        onMessageReceived(context, action);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, intentFilter);

            mBroadcastReceiver = receiver;
        }
    }

    /**
     * Reacts to connectivity changes by deciding whether the config has to be fetched again.
     */
    private void onMessageReceived(Context context, String action) {
        if (action == null || context == null) {
            Log.w(TAG, "onMessageReceived params error!!!");
            return;
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // 网络状态改变
            Log.e(TAG, "Boardcast Receiver!");

            // Case 1: connected and no global config stored for this app key, so the config is
            // fetched.
            if (ContextUtil.isNetworkConnected(context)
                    && !AdInfoDB.queryNativeGlobalConfigIsExist(mAppkey)) {
                Log.v(TAG, "Have network, database no config, syncConfig");
                // 1.有网络，拉取配置
                syncConfig();
            } else if (ContextUtil.isNetworkConnected(context) && ContextUtil.isNetworkConnected(context)) {
                // Case 2: the config is stored but BlockConfigManager holds no block list in
                // memory, so it is synced again; case 3 leaves an existing list alone.
                if (BlockConfigManager.getInstance().getNativeBlockConfigBeanList() == null) {
                    Log.v(TAG, "Have network, database have config, memory no config，syncConfig");
                    // 2.有网络，有配置，内存配置丢失，同步配置
                    syncConfig();

                    return;
                } else {
                    Log.v(TAG, "Have network, database have config, memory have config");
                    // 3.有网络，有配置，内存配置有则不管
                }
            }

        }
    }

    /**
     * 获取已接入广告SDK列表
     */
    public String getAdList() {
        // Empty until init reaches detection; otherwise SDK names joined by commas.
        return adsList;
    }

    /**
     * 获取一致性Context
     */
    public Context getAppContext() {
        // Null before init; NativeAdController uses this to check that init has run.
        return mAppContext;
    }

    public String getAppkey() {
        return mAppkey;
    }

    /**
     * Public entry for controllers; it relies on init having set mAppContext.
     */
    public void registerBoardcastReceiver() {
        if (mBroadcastReceiver == null) {
            registerBoardcastReceiver(mAppContext);
        }
    }

}
