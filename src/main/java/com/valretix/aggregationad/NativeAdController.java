/*
 * Drives native ads for one configured block: if the block configuration is not ready yet, the
 * constructor polls for it once a second, and once it is ready it preloads the block's third-party
 * platforms. getNativeBean asks BlockConfigManager to pick a platform. It returns that platform's
 * cached bean only when the bean's icon and image files exist on disk, and starts another preload
 * pass so the cache is refilled. Show, click and close calls go to the platform object stored on
 * the bean's ThirdPartyNativeBean, and each of them starts a preload pass too. Preload events are
 * passed on to the caller's listener. The SDK must be initialised before construction.
 */
package com.valretix.aggregationad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.aggregationad.bean.BlockNativeConfigBean;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.NativeGlobalConfigBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;
import com.valretix.aggregationad.database.AdInfoDB;
import com.valretix.aggregationad.factory.NativeFactory;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.listener.NativeAggregationAdEventListener;
import com.valretix.aggregationad.nativead.NativeCacheManager;
import com.valretix.aggregationad.platform.BaseNativePlatform;
import com.valretix.aggregationad.utility.ContextUtil;

import java.io.File;
import java.util.List;

/**
 * 原生广告控制器
 * 
 */
public class NativeAdController {

    private static final String TAG = "InterstitialAd_NativeAdController";

    /**
     * Created only when the configuration was not ready at construction, otherwise it stays null;
     * the no-argument Handler binds to the constructing thread's Looper, so construction must
     * happen on a thread that has one.
     */
    private Handler mHandler;

    /**
     * Message id of the one-second poll that waits for BlockConfigManager.checkConfig to become
     * true.
     */
    private static final int CONFIG_CHECK = 1;

    private Context mAppContext;
    private Activity mActivity;

    /**
     * 在线参数表的配置ID
     */
    private String mOurBlockId;
    /**
     * Loaded from AdInfoDB on the first getConfig call and reused afterwards, so later database
     * changes are not reread by this controller.
     */
    private NativeGlobalConfigBean mNativeGlobalConfigBean;

    /**
     * May stay null; every forwarding callback in the preload listener checks it first.
     */
    private NativeAggregationAdEventListener mNativeAggregationAdEventListener;

    public NativeAdController(Activity activity, String ourBlockId, NativeAggregationAdEventListener listener) {
        Log.v(TAG, "NativeAdController");
        // init must have stored the application context, otherwise construction fails before any
        // field is set.
        if (NativeAggregationSDK.getInstance().getAppContext() == null) {
            throw new IllegalArgumentException("Please init sdk first!!!");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity param is error!");
        }
        mActivity = activity;
        mAppContext = mActivity.getApplicationContext();
        if (TextUtils.isEmpty(ourBlockId)) {
            throw new IllegalArgumentException("BlockId param is error!");
        }
        mOurBlockId = ourBlockId;
        if (listener != null) {
            mNativeAggregationAdEventListener = listener;
        }

        // Ready configuration: preload right away; otherwise start the poll, which calls
        // downloadAd on the first tick where checkConfig succeeds.
        if (!BlockConfigManager.getInstance().checkConfig()) {
            initHandler();
            // 1 * 1000 ms, so the configuration is checked once per second until it is ready.
            mHandler.sendEmptyMessageDelayed(CONFIG_CHECK, 1 * 1000);
        } else {
            downloadAd();
        }
    }

    private void initHandler() {
        if (mHandler == null) {
            Log.v(TAG, "new handler: " + mOurBlockId);
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case CONFIG_CHECK:
                            // Clears any other queued check before reposting, so at most one poll
                            // message stays pending.
                            mHandler.removeMessages(CONFIG_CHECK);
                            if (!BlockConfigManager.getInstance().checkConfig()) {
                                mHandler.sendEmptyMessageDelayed(CONFIG_CHECK, 1 * 1000);
                            } else {
                                downloadAd();
                            }
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    /**
     * 返回缓存的bean，没有就返回空
     * 
     * @param ourBlockId
     */
    public NativeAdBean getNativeBean(String ourBlockId) {
        Log.v(TAG, "----------getNativeBean----------");
        // Stays null for an empty id, no network, no usable platform or a missing picture file;
        // callers must handle a null result.
        NativeAdBean bean = null;
        if (TextUtils.isEmpty(ourBlockId)) {
            return bean;
        }

        if (!ContextUtil.isNetworkConnected(mActivity.getApplicationContext())) {
            Log.w(TAG, "show network connection failed");
            return bean;
        }

        // A null pick means no platform of this block can serve right now, so a preload pass is
        // started before returning null.
        ThirdPartyNativeBean currentThirdPartyNativeBean = BlockConfigManager.getInstance().choseLuckyNativePlatform(
                ourBlockId);
        if (currentThirdPartyNativeBean == null) {
            Log.w(TAG, "It has no can be used thirdPartyNativeBean");
            downloadAd();

            return bean;
        }

        // 在缓存中找原生广告
        bean = NativeCacheManager.getInstance().getNativeCache(ourBlockId, currentThirdPartyNativeBean);
        if (bean != null) {
            Log.v(TAG, "Get native bean have： " + bean + " " + bean.iconUrl + " " + bean.imageUrl);
            try {
                // iconUrl and imageUrl are used as local file paths; if either file is gone the
                // method returns null straight away.
                File iconFile = new File(bean.iconUrl);
                File pictureFile = new File(bean.imageUrl);
                if (!iconFile.exists() || !pictureFile.exists()) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                downloadAd();

                return null;
            }

            // The cached bean is handed out and a preload pass refills the cache for the next
            // request.
            downloadAd();
        } else {
            Log.w(TAG, "No native bean cache!!!");
            downloadAd();
        }

        return bean;
    }

    /**
     * 告诉第三方展示已经显示
     * 
     * @param bean
     */
    public void onNativeShow(View view, NativeAdBean bean) {
        Log.v(TAG, "----------onNativeShow----------");

        // Maps the bean back to its ThirdPartyNativeBean, whose baseNativePlatform was set during
        // preloading, so show reaches the same platform instance that loaded the ad.
        ThirdPartyNativeBean thirdPartyNativeBean = BlockConfigManager.getInstance().getThirdPatyNativeBean(bean);
        Log.v(TAG, "onNativeShow" + thirdPartyNativeBean.thirdPartyName);
        thirdPartyNativeBean.baseNativePlatform.show(mActivity, thirdPartyNativeBean.thirdPartyBlockId, bean, view);

        downloadAd();
    }

    /**
     * 告诉第三方展示已经点击
     * 
     * @param bean
     */
    public void onNativeClick(View view, NativeAdBean bean) {
        Log.v(TAG, "----------onNativeClick----------");

        ThirdPartyNativeBean thirdPartyNativeBean = BlockConfigManager.getInstance().getThirdPatyNativeBean(bean);
        Log.v(TAG, "onNativeClick" + thirdPartyNativeBean.thirdPartyName);
        // Clicks go to the platform object, which gets the view and the bean but no activity or
        // block id.
        thirdPartyNativeBean.baseNativePlatform.click(view, bean);

        downloadAd();
    }

    /**
     * 告诉第三方展示关闭
     * 
     * @param bean
     */
    public void onNativeClose(View view, NativeAdBean bean) {
        Log.v(TAG, "----------onNativeClose----------");

        ThirdPartyNativeBean thirdPartyNativeBean = BlockConfigManager.getInstance().getThirdPatyNativeBean(bean);
        Log.v(TAG, "onNativeClick" + thirdPartyNativeBean.thirdPartyName);
        // Closing unbinds the view from the platform's ad and then starts a preload pass to
        // replace the used ad.
        thirdPartyNativeBean.baseNativePlatform.unbindView(view, bean);

        downloadAd();
    }

    /**
     * Preload pass for mOurBlockId, skipped entirely when checkGlobalEnv refuses the current
     * network.
     */
    private void downloadAd() {
        if (checkGlobalEnv()) {
            BlockConfigManager blockConfigManager = BlockConfigManager.getInstance();
            // Block configs that BlockConfigManager reports for this block id; a null or empty
            // list means nothing is requested and no receiver is registered.
            List<BlockNativeConfigBean> blockNativeConfigBeanList = blockConfigManager
                    .getNotReadyNativePlatformByBlockId(mOurBlockId);
            // 预加载blockId存在时，否则不请求
            if (blockNativeConfigBeanList != null && blockNativeConfigBeanList.size() > 0) {
                for (BlockNativeConfigBean blockNativeConfigBean : blockNativeConfigBeanList) {
                    if (blockNativeConfigBean == null || blockNativeConfigBean.configs == null
                            || blockNativeConfigBean.configs.isEmpty()) {
                        continue;
                    }

                    for (ThirdPartyNativeBean thirdPartyNativeBean : blockNativeConfigBean.configs) {
                        // The rate string is parsed as a float; empty or non-positive entries are
                        // skipped, so "0" is not loaded while "0.5" is.
                        if (TextUtils.isEmpty(thirdPartyNativeBean.rate) || Float.valueOf(thirdPartyNativeBean.rate) <= 0) {
                            continue;
                        }
                        // Uses each config's own blockId as the key for platform status and
                        // caching.
                        downloadAd(blockNativeConfigBean.blockId, thirdPartyNativeBean);
                    }
                }

                // Registers the SDK's connectivity receiver if none exists yet, so network changes
                // can resync the configuration.
                NativeAggregationSDK.getInstance().registerBoardcastReceiver();
            }
        }
    }

    /**
     * 预加载
     * 
     * @param ourBlockId
     * @param thirdPartyNativeBean
     */
    private void downloadAd(final String ourBlockId, ThirdPartyNativeBean thirdPartyNativeBean) {
        Log.v(TAG, "获取该bean的数据:" + thirdPartyNativeBean);
        // A null block config list in BlockConfigManager means there is no valid configuration, so
        // nothing is preloaded.
        if (BlockConfigManager.getInstance().getNativeBlockConfigBeanList() == null) {
            // 当前config已经失效，down流程不允许
            return;
        }

        // The platform object is created lazily from thirdPartyName and kept on the bean, so later
        // show, click and close calls reuse it; a null from the factory skips this entry.
        if (thirdPartyNativeBean.baseNativePlatform == null) {
            BaseNativePlatform thirdPartyBasePlatform = NativeFactory.createPlatform(thirdPartyNativeBean.thirdPartyName);
            if (thirdPartyBasePlatform == null) {
                return;
            }
            thirdPartyNativeBean.baseNativePlatform = thirdPartyBasePlatform;
        }

        // 1: 加载中，2: 已就绪
        int state = thirdPartyNativeBean.baseNativePlatform.getStatusCode(ourBlockId);
        if (state == AggregationAdConfiguration.STATUS_CODE_LOADING) {
            Log.v(TAG, thirdPartyNativeBean.thirdPartyName + "  loading，skip");
            return;
        } else if (state == AggregationAdConfiguration.STATUS_CODE_READY) {
            Log.v(TAG, thirdPartyNativeBean.thirdPartyName + "  ready，skip");
            return;
        } else {
            // Adapts the platform's interstitial-style callbacks to the caller's native listener;
            // it is built fresh for each preload request.
            InterstitialAggregationAdEventListener innerListener = new InterstitialAggregationAdEventListener() {

                @Override
                public void onAdClick(Activity activity, String id) {
                    Log.v(TAG, "onAdClick");

                    if (mNativeAggregationAdEventListener != null) {
                        mNativeAggregationAdEventListener.onAdClick(activity, id);
                    }
                }

                @Override
                public void onAdShow(Activity activity, String id) {
                    Log.v(TAG, "onAdShow");
                    if (id != null && !"".equals(id)) {
                        // Each show with a non-empty id is recorded in AdInfoDB before the caller
                        // is told.
                        AdInfoDB.updateShowLimitBean(id);
                    }

                    if (mNativeAggregationAdEventListener != null) {
                        mNativeAggregationAdEventListener.onAdShow(activity, id);
                    }
                }

                @Override
                public void onAdFailed(Activity activity, String id) {
                    Log.v(TAG, "onAdFailed");

                    if (mNativeAggregationAdEventListener != null) {
                        mNativeAggregationAdEventListener.onAdFailed(activity, id);

                    }
                }

                @Override
                public void onAdClose(Activity activity, String id) {
                    Log.v(TAG, "onAdClose");

                    // A close is not forwarded to the caller; it only starts a new preload pass
                    // for the whole block.
                    downloadAd();
                }

                @Override
                public void onCacheReady(Activity activity, String id) {
                    Log.v(TAG, "onCacheReady");

                    if (mNativeAggregationAdEventListener != null) {
                        mNativeAggregationAdEventListener.onCacheReady(activity, id);
                    }
                }

            };

            // Passes the platform's app key, block id and secret together with our block id, which
            // the platform uses as the key for status and cache.
            thirdPartyNativeBean.baseNativePlatform.preload(mActivity, thirdPartyNativeBean.thirdPartyAppkey,
                    thirdPartyNativeBean.thirdPartyBlockId, thirdPartyNativeBean.thirdPartyAppsecret, ourBlockId,
                    innerListener);
        }
    }

    /**
     * 获取本次运行缓存的配置文件信息。
     * 
     * @return 本次运行缓存的配置文件信息
     */
    private synchronized NativeGlobalConfigBean getConfig() {
        // Reads the global config from AdInfoDB for the SDK's app key; it stays null, and is read
        // again on the next call, while none is stored.
        if (mNativeGlobalConfigBean == null) {
            mNativeGlobalConfigBean = AdInfoDB.queryNativeGlobalConfig(NativeAggregationSDK.getInstance().getAppkey());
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
        // supportNetworkType "0" limits preloading to wifi: "0" on a cellular network returns
        // false, while a missing config or "1" returns true.
        if (nativeGlobalConfigBean != null && nativeGlobalConfigBean.supportNetworkType != null
                && nativeGlobalConfigBean.supportNetworkType.equals("0")) {
            if (!ContextUtil.getSimpleNetwork(mAppContext).equals("wifi")) {
                Log.w(TAG, "Preload does not support the cellular network");
                return false;
            }
        }

        return true;
    }
}
