/*
 * Runs a process-wide interstitial house-ad flow behind one lazily created instance. init
 * validates its arguments, may switch to test hosts or enable report logging when marker files
 * exist on external storage, and on its first successful pass sets up the service launcher,
 * analytics, storage and database checks and the image cache. It then either syncs the block
 * config at once or waits for a connectivity broadcast to do so. A finished sync chains into
 * downloadAd, which fetches images and reports onAdLoaded. show needs an earlier init for the app
 * context, appkey and block id; it builds the interstitial view on the UI thread, forwards its
 * events to the listener, and re-syncs after each dismiss.
 */
package talvetro.housead;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import talvetro.housead.ImageCache.ImageCacheManager;
import talvetro.housead.View.HouseAdInterstitialView;
import talvetro.housead.bean.AdConfigBean;
import talvetro.housead.bean.BlockConfigBean;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.database.DatabaseManager;
import talvetro.housead.listener.InterstitialHouseAdImageListener;
import talvetro.housead.listener.InterstitialHouseAdListener;
import talvetro.housead.listener.InterstitialHouseAdRequestStateListener;
import talvetro.housead.listener.InterstitialHouseAdShowListener;
import talvetro.housead.service.ServiceLauncher;
import talvetro.housead.utility.ContextUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * @description InterstitialHouseAdSDK类
 */
public class InterstitialHouseAdSDK {
    private static final String TAG = "InterstitialHouseAd_InterstitialHouseAdSDK";

    /**
     * Set once by getInstance and never cleared here, so every caller shares the same listener,
     * keys and receiver.
     */
    private static InterstitialHouseAdSDK sInstance;

    /** 配置文件 */
    private BlockConfigBean _BlockConfigBean;

    /** 广告view */
    private HouseAdInterstitialView _houseAdInterstitialView;

    /** 外部监听 */
    private InterstitialHouseAdListener _interstitialHouseAdListener;

    /**
     * Also acts as the one-time setup marker: init runs its setup block only while this is null,
     * and resets it to null when a setup check fails.
     */
    private ServiceLauncher mServiceLauncher;

    private String mAppkey;

    private String mBlockId;

    /** 弱引用: 单例不留住已销毁的Activity */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    /**
     * Application context saved by init after the activity check; it stays null until an init with
     * a non-null activity, and getCacheReady then returns false.
     */
    private Context mAppContext;

    /**
     * Non-null once the connectivity receiver is registered, which keeps init from registering a
     * second one.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private InterstitialHouseAdSDK() {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized InterstitialHouseAdSDK getInstance() {
        if (sInstance == null) {
            sInstance = new InterstitialHouseAdSDK();
        }
        return sInstance;
    }

    /**
     * sdk初始化
     */
    public void init(Activity activity, String appkey, String blockId, InterstitialHouseAdListener interstitialHouseAdListener) {
        Log.v(TAG, "----------InterstitialHouseAdSDK init----------");
        try {
            // Only the existence of this marker file matters; when it is there, both request hosts
            // in InterstitialHouseAdConfiguration are overwritten for the whole process.
            File adtest = new File(Environment.getExternalStorageDirectory().getPath() + "/interstitalhouseadtest.txt");
            if (adtest.exists()) {
                InterstitialHouseAdConfiguration.HOST = "http://test-api.adservice.example/";
                InterstitialHouseAdConfiguration.POST_HOST = "http://test-stat.adservice.example/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The same kind of marker check, here turning on REPORT_LOG; a failure to read storage
            // is printed and ignored, so init goes on.
            File report = new File(Environment.getExternalStorageDirectory().getPath() + "/interstitalhouseadreport.txt");
            if (report.exists()) {
                InterstitialHouseAdConfiguration.REPORT_LOG = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null listener keeps whatever listener an earlier init stored, so later failures still
        // reach it.
        if (interstitialHouseAdListener != null) {
            _interstitialHouseAdListener = interstitialHouseAdListener;
        }
        // Checked after the listener is stored so this failure can be reported; mActivity.get()
        // then gives the activity from an earlier init, or null.
        if (activity == null) {
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.e(TAG, "activity error!!!");
            }
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 103);
            }
            return;
        }
        // The activity is held weakly and only its application context is kept strongly.
        mActivity = new WeakReference<Activity>(activity);
        mAppContext = activity.getApplicationContext();

        if (TextUtils.isEmpty(blockId)) {
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.e(TAG, "blockId error!!!");
            }
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 108);
            }
            return;
        }
        // Stored before appkey is checked, so a call with a valid blockId and an empty appkey
        // updates mBlockId but leaves the previous mAppkey.
        mBlockId = blockId;

        if (TextUtils.isEmpty(appkey)) {
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.e(TAG, "appkey error!!!");
            }
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 109);
            }
            return;
        }
        mAppkey = appkey;

        if (!checkPermission(mAppContext)) {
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.e(TAG, "Permission WRITE_EXTERNAL_STORAGE error!!!");
            }
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 111);
            }
            return;
        }

        // Setup runs only on the first init that gets this far; later calls go straight to the
        // network check and sync.
        if (mServiceLauncher == null) {
            mServiceLauncher = ServiceLauncher.getInstance();
            mServiceLauncher.init(mActivity.get());

            Log.i("PRODUCT INFO", "author:Developer email:developer@mail.example version:0.3.0 productName:InterstitalHouseAdSDK");

            // Analytics is initialised before the storage and database checks, so it stays set up
            // even when one of them fails.
            AnalysisBuilder.getInstance().initAnalysisBuilder(mAppContext, mAppkey);

            if (!checkExternalStoreReady()) {
                Log.w(TAG, "SDcard is unmouted or is not writeable!");
                if (_interstitialHouseAdListener != null) {
                    _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 110);
                }
                // the next init runs this block again
                mServiceLauncher = null;
                return;
            }

            if (!checkDatabase()) {
                Log.w(TAG, "DB file don't exist!");
                if (_interstitialHouseAdListener != null) {
                    _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 102);
                }
                // the next init runs this block again
                mServiceLauncher = null;
                return;
            }
            // Runs only after both checks pass, so the cache is cleaned once per successful setup.
            cleanImageCache();
        }
        // Offline, the sync is put off to the connectivity receiver, registered at most once;
        // online, the config is synced at once on every init.
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            if (mBroadcastReceiver == null) {
                registerBoardcastReceiver(mAppContext);
            }
        } else {
            syncConfig();
        }

    }

    /**
     * Only MEDIA_MOUNTED counts as ready; mounted read-only and every other state fail.
     */
    private static boolean checkExternalStoreReady() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private static boolean checkDatabase() {
        return new DatabaseManager().checkDatabase();
    }

    private static boolean checkPermission(Context context) {
        return ContextUtil.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void cleanImageCache() {
        ImageCacheManager.getInstance().cleanImageCache();
    }

    /**
     * 展示插屏广告
     */
    public void show(final Activity activity) {
        Log.v(TAG, "----------InterstitialHouseAdSDK show----------");
        // Unlike the later failures, this one passes a null activity to the listener.
        if (activity == null) {
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(null, "", 103);
            }
            return;
        }
        //判断网络连接状态
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            Log.w(TAG, "getCacheReady network connection failed");
            if (_interstitialHouseAdListener != null) {
                _interstitialHouseAdListener.onAdFailed(activity, "", 105);
            }
            return;
        }
        // When the cache is not ready, show returns without any callback.
        if (getCacheReady(activity)) {
            // Building the view must run on the UI thread, so the cached ad is read inside the
            // Runnable, at the moment it runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null result reports 106, even though getCacheReady returned true just
                    // before.
                    AdConfigBean adConfigBean = ImageCacheManager.getInstance().getImageCache();
                    if (adConfigBean == null) {
                        if (_interstitialHouseAdListener != null) {
                            _interstitialHouseAdListener.onAdFailed(activity, "", 106);
                        }
                        return;
                    }

                    if (_houseAdInterstitialView != null) {
                        _houseAdInterstitialView = null;
                    }

                    // A new view is made on each show; the callbacks below post analytics events
                    // "05" display, "06" click and "07" dismiss, each with the ad's request, ad,
                    // originality and unit ids.
                    _houseAdInterstitialView = new HouseAdInterstitialView(activity, adConfigBean, new InterstitialHouseAdShowListener() {
                        @Override
                        public void onAdDisplay(AdConfigBean adConfigBean) {
                            AnalysisBuilder.getInstance().postEvent(mAppContext, adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, "05");
                            if (_interstitialHouseAdListener != null) {
                                _interstitialHouseAdListener.onAdShow(activity, "");
                            }
                        }

                        @Override
                        public void onAdFailed(AdConfigBean adConfigBean, int errorcode) {
                            if (_interstitialHouseAdListener != null) {
                                _interstitialHouseAdListener.onAdFailed(activity, "", errorcode);
                            }
                        }

                        @Override
                        public void onAdDismiss(AdConfigBean adConfigBean) {
                            AnalysisBuilder.getInstance().postEvent(mAppContext, adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, "07");
                            if (_interstitialHouseAdListener != null) {
                                _interstitialHouseAdListener.onAdClose(activity, "");
                            }
                            // 关闭后不再留住view和它的Activity
                            _houseAdInterstitialView = null;
                            // After each dismiss the config is synced again, which through
                            // onConfigRequestFinished downloads images for the next show.
                            syncConfig();
                        }

                        @Override
                        public void onAdClick(AdConfigBean adConfigBean) {
                            AnalysisBuilder.getInstance().postEvent(mAppContext, adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, "06");
                            if (_interstitialHouseAdListener != null) {
                                _interstitialHouseAdListener.onAdClick(activity, "");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取缓存是否就绪
     */
    public boolean getCacheReady(Activity activity) {
        boolean result = false;
        Log.v(TAG, "----------InterstitialHouseAdSDK getCacheReady----------");
        // Without an init that stored a context there is nothing to check, so the cache counts as
        // not ready.
        if (mAppContext == null) {
            return result;
        }
        //判断网络连接状态
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            Log.w(TAG, "getCacheReady network connection failed");
            return result;
        }
        // BlockConfigManager decides readiness; this method only adds the null-context and network
        // guards.
        result = BlockConfigManager.getInstance().getCacheReady(mAppContext);
        if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
            Log.v(TAG, "getCacheReady result: " + result);
        }
        return result;
    }

    /**
     * 设置DEBUG模式下是否打印Log
     */
    public void setDebugLog(boolean debug) {
        InterstitialHouseAdConfiguration.DEBUG_LOG = debug;
    }

    /**
     * 获取同步配置
     */
    public synchronized BlockConfigBean getConfig() {
        // Loaded from the database on the first call and then kept for good, so later database
        // changes are not seen here; synchronized so concurrent first calls query once.
        if (_BlockConfigBean == null) {
            _BlockConfigBean = AdInfoDB.queryBlockConfigBean(mAppkey);
        }
        return _BlockConfigBean;
    }

    /**
     * Sends a config request for the current appkey and block id; on finish it posts event "02"
     * and chains into downloadAd, and on failure it reports 101.
     */
    private void syncConfig() {
        InterstitialHouseAdRequestStateListener interstitialHouseAdRequestStateListener = new InterstitialHouseAdRequestStateListener() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess() {

            }

            @Override
            public void onRequestFailed(int errorCode) {
                if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                    Log.v(TAG, "config request failed");
                }
                if (_interstitialHouseAdListener != null) {
                    // The listener gets the activity from the last init, or null if that activity
                    // has been collected.
                    _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 101);
                }
            }

            @Override
            public void onConfigRequestFinished(String appkey) {
                if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                    Log.v(TAG, "onConfigRequestFinished: "  + appkey);
                }
                AnalysisBuilder.getInstance().postEvent(mAppContext, "", "", "", "", "02");
                downloadAd();
            }
        };
        BlockConfigManager.getInstance().syncConfig(mAppContext, mAppkey, mBlockId, interstitialHouseAdRequestStateListener);
    }

    private void downloadAd() {
        // Downloads images for the ad list that BlockConfigManager holds in its static
        // adConfigBeanList; any download failure is reported as 104, whatever errorcode arrives.
        ImageCacheManager.getInstance().downloadImage(mAppkey, mAppContext, BlockConfigManager.adConfigBeanList, new InterstitialHouseAdImageListener() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadSuccess() {
                if (_interstitialHouseAdListener != null) {
                    _interstitialHouseAdListener.onAdLoaded(mActivity.get(), "");
                }
            }

            @Override
            public void onDownloadFailed(int errorcode) {
                if (_interstitialHouseAdListener != null) {
                    _interstitialHouseAdListener.onAdFailed(mActivity.get(), "", 104);
                }
            }

        });
    }

    /**
     * 注册广播接收器
     */
    private void registerBoardcastReceiver(Context context) {
        Log.v(TAG, "registerBoardcastReceiver");
        // Repeats the caller's null check, so this method registers at most one receiver.
        if (mBroadcastReceiver == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        // Intents without an action are logged and dropped; only
                        // CONNECTIVITY_ACTION goes on to onMessageReceived.
                        if (action == null || "".equals(action)) {
                            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                                Log.w(TAG, "intent failed");
                            }
                            return;
                        }
                        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            onMessageReceived(context, action);
                        }
                    }

                }

            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context passed in by init, so it does not depend on
            // the activity's lifecycle.
            context.registerReceiver(receiver, filter);
            mBroadcastReceiver = receiver;
        }
    }

    /**
     * Picks the step to run when connectivity changes: with a network and no stored config it
     * syncs; with a network and a stored config it syncs if the in-memory ad list is null and
     * otherwise only downloads images; with no network it does nothing.
     */
    private void onMessageReceived(Context context, String key) {
        if (key == null || context == null) {
            if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                Log.w(TAG, "onMessageReceived params error!!!");
            }
            return;
        }
        if (key.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.e(TAG, "Boardcast Receiver!");
            // Example: on the first connection after an offline init, the database usually has no
            // config for mAppkey, so this branch syncs, and the download then follows from
            // onConfigRequestFinished.
            if (ContextUtil.isNetworkConnected(context) && !AdInfoDB.queryBlockConfigIsExist(mAppkey)) {//有网络连接
                Log.v(TAG, "Have network, database no config, syncConfig");
                syncConfig();
            } else if (ContextUtil.isNetworkConnected(context) && ContextUtil.isNetworkConnected(context)) {//有网络连接
                // A null static list means no sync has filled memory in this process, so the
                // config is fetched again before any download.
                if (BlockConfigManager.adConfigBeanList == null) {
                    Log.v(TAG, "Have network, database have config, memory no config，syncConfig");
                    syncConfig();
                } else {
                    Log.v(TAG, "Have network, database have config, memory have config，download");
                    downloadAd();
                }
            }
        }
    }
}
