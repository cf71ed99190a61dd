/*
 * Holds, refreshes and queries the ad configuration for interstitial, native, splash and video ad
 * slots, and picks the third-party platform that serves a slot. A sync method asks NetworkExecute
 * to fetch a configuration. The matching save method parses what comes back and stores it through
 * AdInfoDB, VideoAggregationInfoDB or SharedPreferences, then reports to the RequestStateListener;
 * the interstitial, native and video saves also post the next sync on one shared main-looper
 * Handler. The in-memory block lists then drive the queries: a rate draw decides whether a slot
 * may show at all, readiness and impression counts decide whether it can show now, and a weighted
 * draw over the ready platforms chooses one. The single shared instance lives until onDestory
 * drops it and cancels the pending syncs.
 */
package com.valretix.aggregationad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valretix.aggregationad.bean.BlockConfig;
import com.valretix.aggregationad.bean.BlockConfigBean;
import com.valretix.aggregationad.bean.BlockNativeConfigBean;
import com.valretix.aggregationad.bean.GlobalConfig;
import com.valretix.aggregationad.bean.GlobalConfigBean;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.NativeGlobalConfigBean;
import com.valretix.aggregationad.bean.ShowLimit;
import com.valretix.aggregationad.bean.ShowLimitBean;
import com.valretix.aggregationad.bean.ShowLimitHelper;
import com.valretix.aggregationad.bean.SplashGlobalConfigBean;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;
import com.valretix.aggregationad.bean.ThirdPartyVideoPlatformInfo;
import com.valretix.aggregationad.database.AdInfoDB;
import com.valretix.aggregationad.database.VideoAggregationInfoDB;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.network.NetworkExecute;
import com.valretix.aggregationad.platform.BaseNativePlatform;
import com.valretix.aggregationad.platform.BasePlatform;
import com.valretix.aggregationad.platform.VideoBasePlatform;
import com.valretix.aggregationad.utility.JsonKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockConfigManager {

    /**
     * Shared by every Log call in the class; at 33 characters it is longer than the 23-character
     * tag limit that Android lint checks, which is what the LongLogTag suppressions on the video
     * methods refer to.
     */
    private static final String TAG = "InterstitialAd_" + BlockConfigManager.class.getSimpleName();
    /**
     * Sole instance, created lazily by getInstance and set back to null by onDestory.
     */
    private static BlockConfigManager blockConfigManager;
    /**
     * Interstitial global config from the first successful saveConfig; later saves write their
     * config to the database but leave this field as it is.
     */
    private GlobalConfigBean globalConfigBean = null;
    /**
     * Native global config, kept from the first successful saveNativeConfig in the same way.
     */
    private NativeGlobalConfigBean nativeGlobalConfigBean = null;
    /**
     * Interstitial block list read by every interstitial query here. saveConfig sets it only while
     * it is null, so a later fetch changes it only through setBlockConfigBeanList.
     */
    private List<BlockConfigBean> blockConfigBeanList = null;
    /**
     * Native block list read by the native queries; saveNativeConfig likewise fills it only while
     * it is null.
     */
    private List<BlockNativeConfigBean> nativeBlockNativeConfigBeanList = null;
    /**
     * Main-looper Handler created by the first save of any ad kind and shared by all of them, so
     * every periodic refetch runs on the main thread and onDestory can cancel them all with one
     * call.
     */
    private Handler mHandler;

    /**
     * Video block list; unlike the interstitial and native lists, saveVideoConfig replaces it on
     * every save that carries a non-empty array.
     */
    private List<BlockConfig> mVideoBlockConfigs = null;
    /**
     * Latest decoded video global config, replaced on every save that carries one.
     */
    private GlobalConfig mVideoGlobalConfigBean = null;

    /**
     * Video platform entries keyed by thirdPartyName, filled once by getThirdPartyList and read by
     * getNotReadyVideoPlatform.
     */
    private HashMap<String, ThirdPartyVideoPlatformInfo> mThirdPartyPlatforms = new HashMap<>();

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls still get
     * one object. After onDestory the next call builds a new manager whose lists are all empty.
     */
    public static synchronized BlockConfigManager getInstance() {
        if (blockConfigManager == null) {
            blockConfigManager = new BlockConfigManager();
        }
        return blockConfigManager;
    }

    /**
     * 拉取广告配置
     *
     */
    public void syncConfig(final Context context, final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {
        // Does nothing, and never calls the listener, when context, appkey or listener is null;
        // channelId may be null and is passed on unchanged.
        if (context != null
                && ourAppkey != null
                && requestStateListener != null) {
            NetworkExecute.getInstance().executorConfigRequest(context, ourAppkey, channelId, requestStateListener);
        }
    }

    /**
     * 存储信息
     *
     * @param globalConfig           全局配置字符串
     * @param result                 各个聚合的实例
     * @param ourAppkey              广告平台在我方生成的唯一标示符
     * @param channelId              渠道号
     * @param requestStateListener 回调函数
     */
    public void saveConfig(final Context context, String globalConfig, String result,
                           final String ourAppkey, final String channelId,
                           final RequestStateListener requestStateListener) {

        // Returns without calling the listener when either string or the listener is null, so a
        // caller waiting on the listener hears nothing.
        if (null == result
                || null == globalConfig
                || requestStateListener == null) {
            return;
        }
        try {
            // A plain Gson parses the global config; the block list below needs the Gson built
            // with an exclusion strategy.
            Gson gson = new Gson();
            // Parsed into a temporary bean that goes to the database below, whether or not the
            // in-memory globalConfigBean already holds an earlier config.
            GlobalConfigBean globalConfigBeanTemp = gson.fromJson(globalConfig, new TypeToken<GlobalConfigBean>() {
            }.getType());
            // The appkey passed in and the local fetch time overwrite whatever values the JSON
            // gave these two fields.
            globalConfigBeanTemp.appkey = ourAppkey;
            globalConfigBeanTemp.timeStamp = String.valueOf(System.currentTimeMillis());
            // Only the first parsed config reaches memory; a later one can replace it only in a
            // new instance.
            if (globalConfigBean == null) {
                globalConfigBean = globalConfigBeanTemp;
            }
            // The exclusion strategy built from the key basePlatform is applied only to the block
            // list; which fields it skips is decided by JsonKit.
            String[] keys = {"basePlatform"};
            JsonKit jsonKit = new JsonKit(keys);
            Gson gsons = new GsonBuilder().setExclusionStrategies(jsonKit).create();
            List<BlockConfigBean> blockConfigBeanListTemp = gsons.fromJson(result, new
                    TypeToken<List<BlockConfigBean>>() {
                    }.getType());

            // As with the global config, a refreshed list goes to the database but does not
            // replace a list already held in memory.
            if (blockConfigBeanList == null) {
                blockConfigBeanList = blockConfigBeanListTemp;
            }

            //拉去间隔 默认30分钟
            if (null == mHandler) {
                // Created on the main looper, so the refetch Runnable runs on the main thread
                // whatever thread called saveConfig.
                mHandler = new Handler(Looper.getMainLooper());
            }
            // lifeCycle is a string of milliseconds; an empty value falls back to
            // CONFIG_LIFECYCLE.
            if (TextUtils.isEmpty(globalConfigBeanTemp.lifeCycle)) {
                globalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
            }
            //不能小于5分钟
            try {
                // A non-numeric lifeCycle is reset to the default, as in the native save.
                if (Long.valueOf(globalConfigBeanTemp.lifeCycle) < 300000L) {
                    // Example: a lifeCycle of "60000" (one minute) is below the 300000 ms floor
                    // and becomes CONFIG_LIFECYCLE, while "600000" is kept and the next fetch
                    // fires ten minutes later.
                    globalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                globalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
            }

            // Each successful parse posts one more delayed syncConfig with the same arguments, so
            // the refetch cycle goes on as long as each fetched result leads back into this
            // method. The post comes before the database writes, so a failing write still leaves
            // the next fetch scheduled even though the listener is never called.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncConfig(context, ourAppkey, channelId, requestStateListener);
                }
            }, Long.valueOf(globalConfigBeanTemp.lifeCycle));

            // The database always gets the freshly fetched global and block configs, while memory
            // keeps the first ones.
            AdInfoDB.insertOrUpdateGlobalConfig(ourAppkey, globalConfigBeanTemp);
            AdInfoDB.insertOrUpdateBlockConfig(blockConfigBeanListTemp);

            // A show-limit row is added for each blockId in the fetched list; impressionLimit
            // later reads the impression count from that row.
            for (int i = 0; i < blockConfigBeanListTemp.size(); i++) {
                AdInfoDB.insertShowLimitBean(blockConfigBeanListTemp.get(i).blockId);
            }

            // Reached only when parsing and every write succeed; any exception is printed by the
            // catch below and the listener hears neither finish nor failure.
            requestStateListener.onConfigRequestFinished(ourAppkey);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Null before the first save or after setBlockConfigBeanList(null); every interstitial query
     * treats null and empty alike and returns its negative answer.
     */
    public List<BlockConfigBean> getBlockConfigBeanList() {
        return blockConfigBeanList;
    }


    /**
     * The only way to replace a list already held, since saveConfig sets it only while it is null.
     */
    public void setBlockConfigBeanList(List<BlockConfigBean> list) {
        blockConfigBeanList = list;
    }

    /*
     * 拿到没有缓存完成的平台(预加载)
     *
     */
    public List<BlockConfigBean> getNotReadyPlatform() {
        // Stays null when no block list is loaded, so callers can tell no config (null) from
        // nothing to preload (empty list).
        List<BlockConfigBean> notReadyBlocks = null;
        if (blockConfigBeanList != null && !blockConfigBeanList.isEmpty()) {
            notReadyBlocks = new ArrayList();
            try {
                // Example: a block with rate "1" and configs [A ready, B not ready] is added once,
                // when B is reached; with both ready it is left out, and with rate "0" it is left
                // out whatever the platforms report.
                for (int i = 0; i < blockConfigBeanList.size(); i++) {//遍历所有的Block

                    BlockConfigBean blockConfigbean = blockConfigBeanList.get(i);
                    if (blockConfigbean != null) {
                        //空判断
                        if (TextUtils.isEmpty(blockConfigbean.rate)) {//所有的blockid没有开关：跳过
                            continue;
                        }

                        if (blockConfigbean.configs == null) {
                            continue;
                        }

                        for (int j = 0; j < blockConfigbean.configs.size(); j++) {//遍历block里所有的平台的配置
                            ThirdPartyInfoBean thirdPartyInfoBean = blockConfigbean.configs.get(j);
                            //第一步，不满足条件跳过
                            if (thirdPartyInfoBean == null) {
                                continue;
                            }
                            // The block's own rate is tested inside the platform loop. A
                            // non-numeric block rate throws, the catch below ends the whole scan,
                            // and the list gathered so far is returned.
                            if (TextUtils.isEmpty(thirdPartyInfoBean.rate) || Float.valueOf(blockConfigbean.rate) <= 0) {//开关 不允许，跳过
                                continue;
                            }

                            //收集列表平台信息
                            if (thirdPartyInfoBean.basePlatform != null) {
                                // A block is added at most once; a configured platform object
                                // counts as not ready unless its status for the empty block id
                                // equals STATUS_CODE_READY.
                                if (!notReadyBlocks.contains(blockConfigbean) && AggregationAdConfiguration.STATUS_CODE_READY != thirdPartyInfoBean.basePlatform.getStatusCode("")) {

                                    notReadyBlocks.add(blockConfigbean);

                                }
                            } else {
                                // An entry with a rate but no platform object makes its block
                                // count as not ready.
                                if (!notReadyBlocks.contains(blockConfigbean)) {

                                    notReadyBlocks.add(blockConfigbean);
                                }
                            }

                        }


                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return notReadyBlocks;
    }


    /**
     * 从多个第三方广告中选择一个
     *
     * @param thirdPartyInfoBeanList 第三方推广广告列表
     */
    public static ThirdPartyInfoBean choseThirdPartyInfoBean(List<ThirdPartyInfoBean> thirdPartyInfoBeanList) {
        // Returns null for an empty list. A single entry is returned whatever its rate, even "0";
        // several entries go through a weighted draw.
        ThirdPartyInfoBean thirdPartyInfoBean = null;
        if (thirdPartyInfoBeanList.size() == 1) {
            thirdPartyInfoBean = thirdPartyInfoBeanList.get(0);
        } else if (thirdPartyInfoBeanList.size() > 1) {
            float allRate = 0f;
            int allRatePercent = 0;
            // One slot per entry, each holding the running rate total up to and including that
            // entry, in whole percents after truncation.
            final int[] rates = new int[thirdPartyInfoBeanList.size()];
            for (int i = 0; i < thirdPartyInfoBeanList.size(); i++) {
                allRate += Float.valueOf(thirdPartyInfoBeanList.get(i).rate);
                // Example: rates "0.25" and "0.5" give rates = {25, 75} and allRatePercent 75; a
                // draw of 0-24 picks the first entry and 25-74 the second, one chance in three
                // against two in three.
                rates[i] = (int) (allRate * 100f);
                allRatePercent = rates[i];
            }

            // nextInt needs a positive bound: rates that sum to less than 0.01 (all "0", say)
            // choose none. A null or non-numeric rate throws NumberFormatException or
            // NullPointerException above.
            if (allRatePercent <= 0) {
                return null;
            }
            Random ran = new Random();
            // draw lies in [0, allRatePercent), and with non-negative rates the last cumulative
            // value equals allRatePercent, so the loop below always finds an entry.
            int draw = ran.nextInt(allRatePercent);//0-rate_value的随机数

            for (int i = 0; i < rates.length; i++) {
                // Strict less-than maps each draw to the first entry whose cumulative bound is
                // above it, so an entry whose rate adds nothing to the total is never picked.
                if (draw < rates[i]) {
                    thirdPartyInfoBean = thirdPartyInfoBeanList.get(i);
                    break;
                }
            }
        }
        return thirdPartyInfoBean;
    }

    //获取频次限制
    public boolean impressionLimit(String ourBlockId) {
        // Returns true when another impression is allowed and false when the limit is reached or
        // cannot be known; a missing row or an empty stored count gives false at once.
        ShowLimitBean showLimitBean = AdInfoDB.queryShowLimit(ourBlockId);
        if (showLimitBean == null
                || TextUtils.isEmpty(showLimitBean.impression)
                || blockConfigBeanList == null
                || blockConfigBeanList.isEmpty()) {
            return false;
        }

        // Blocks with an empty showLimit or blockId are skipped, so a block with no showLimit
        // configured ends in false.
        for (int i = 0; i < blockConfigBeanList.size(); i++) {
            BlockConfigBean blockConfigBean = blockConfigBeanList.get(i);
            if (blockConfigBean == null) {
                continue;
            } else if (TextUtils.isEmpty(blockConfigBean.showLimit)
                    || TextUtils.isEmpty(blockConfigBean.blockId)) {
                continue;
            }
            if (blockConfigBean.blockId.equals(ourBlockId)) {
                try {
                    Log.v(TAG, "impression: " + showLimitBean.impression + " showLimit：" + blockConfigBean.showLimit);
                    // A showLimit of "0" means no cap, so any impression count is allowed.
                    if (Integer.valueOf(blockConfigBean.showLimit) == 0) {
                        return true;
                    }
                    // Example: impression "4" against showLimit "5" returns true; at "5" the check
                    // fails and, unless a later block has the same id, the method returns false.
                    if (Integer.valueOf(showLimitBean.impression) < Integer.valueOf(blockConfigBean.showLimit)) {
                        return true;
                    }
                } catch (Exception e) {
                    // A non-numeric count or limit is printed and the search goes on with later
                    // blocks.
                    e.printStackTrace();
                }
            }
        }


        return false;
    }

    //获取block开关
    public boolean judgeBlockIsAllow(String ourBlockId) {
        // Returns false for an empty id or when no interstitial config is loaded.
        if (TextUtils.isEmpty(ourBlockId) || blockConfigBeanList == null || blockConfigBeanList.isEmpty()) {
            return false;
        }

        for (int i = 0; i < blockConfigBeanList.size(); i++) {//遍历所有的Block
            BlockConfigBean blockConfigBean = blockConfigBeanList.get(i);
            if (blockConfigBean == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfigBean.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            // Only the first block with a matching id decides; later blocks with the same id are
            // never looked at.
            if (blockConfigBean.blockId.equals(ourBlockId)) {
                //关 不允许，跳过
                if (TextUtils.isEmpty(blockConfigBean.rate)) {
                    return false;
                }

                // Each call draws anew, so the same block can be allowed on one call and refused
                // on the next; rate "0.3" lets about 30 of 100 calls through. A non-numeric rate
                // throws NumberFormatException to the caller.
                if (random(Float.valueOf(blockConfigBean.rate))) {
                    return true;
                } else {
                    return false;
                }


            }

        }
        return false;
    }

    /**
     * Returns true with probability rate, counted in whole percents: exactly 1 always passes, and
     * any other value is turned into a percent bound for a draw from 0 to 99.
     */
    private static boolean random(float rate) {
        boolean result = false;
        if (rate == 1) {
            return true;
        } else if (rate <= 0 && rate > 1) {
            return false;
        }

        // Example: rate 0.3 gives range 30, so draws 0-29 pass. A rate of 0 or below gives a range
        // of 0 or less and never passes, and 1.5 gives 150 and always passes. Truncation drops
        // fractions of a percent, so 0.005 never passes.
        int range = (int) (rate * 100.0f);
        Random randomValue = new Random();

        int draw = randomValue.nextInt(100);
        if (draw >= range) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }


    /*
     *  选择一个幸运的平台
     *
     */
    public ThirdPartyInfoBean choseLuckyPlatform(String ourBlockId) {
        // Returns null when the id is empty, no config is loaded, no platform of the block is
        // ready, or the draw picks nothing.
        ThirdPartyInfoBean thirdPartyInfoBean = null;
        if (TextUtils.isEmpty(ourBlockId)
                || blockConfigBeanList == null
                || blockConfigBeanList.isEmpty()) {
            return null;
        }

        List<ThirdPartyInfoBean> thirdPartyInfoBeanListTemp = new ArrayList<>();
        // Every block whose id matches contributes, so duplicate block entries pool their ready
        // platforms into one draw.
        for (int i = 0; i < blockConfigBeanList.size(); i++) {//遍历所有的Block
            BlockConfigBean blockConfigBean = blockConfigBeanList.get(i);
            if (blockConfigBean == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfigBean.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            if (blockConfigBean.configs == null || blockConfigBean.configs.isEmpty()) {//所有平台都没有打开：跳过
                continue;
            }
            if (blockConfigBean.blockId.equals(ourBlockId)) {

                if (blockConfigBean.configs == null) {
                    continue;
                }
                if (blockConfigBean == null
                        || blockConfigBean.configs == null
                        || blockConfigBean.configs.isEmpty()) {
                    continue;
                }

                for (int j = 0; j < blockConfigBean.configs.size(); j++) {//遍历block里所有的平台的配置
                    ThirdPartyInfoBean thirdPartyInfoBeanTemp = blockConfigBean.configs.get(j);
                    // Entries with no platform object can never be chosen.
                    if (thirdPartyInfoBeanTemp.basePlatform == null) {//平台实例没有被实现的，直接跳过
                        continue;
                    }

                    final BasePlatform basePlatform = thirdPartyInfoBeanTemp.basePlatform;
                    // Readiness is asked for this block id, whereas getNotReadyPlatform asks with
                    // an empty id.
                    if (basePlatform.getStatusCode(ourBlockId) == AggregationAdConfiguration.STATUS_CODE_READY) {
                        thirdPartyInfoBeanListTemp.add(thirdPartyInfoBeanTemp);
                    }
                }
            }


        }

        // The draw weighs only the ready platforms by their own rates, so those rates need not sum
        // to 1. Example: with A "0.5", B "0.3" and C "0.2" but only B and C ready, the totals are
        // {30, 50} and B wins three times in five.
        thirdPartyInfoBean = choseThirdPartyInfoBean(thirdPartyInfoBeanListTemp);
        if (null != thirdPartyInfoBean) {
            if (!TextUtils.isEmpty(thirdPartyInfoBean.thirdPartyName)) {
                Log.v(TAG, "choseThirdPartyPlatform：" + thirdPartyInfoBean.thirdPartyName);
            }

        }
        return thirdPartyInfoBean;
    }

    /*
     *  是否缓存准备好
     *
     */
    public boolean getCacheReady(Context context, String ourBlockId) {

        boolean cacheReady = false;
        if (blockConfigBeanList == null
                || blockConfigBeanList.isEmpty()
                || TextUtils.isEmpty(ourBlockId)) {
            // Invalid input is reported with PARAM_ERROR before returning false.
            AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd),
                    AggregationAdConfiguration.PARAM_ERROR);
            return false;
        }

        // True comes only from a ready platform plus an allowed impression count. Each false
        // return inside a matching block posts an analytics event naming the reason, but an id
        // that matches no block returns false with no event.
        for (int i = 0; i < blockConfigBeanList.size(); i++) {//遍历所有的Block
            BlockConfigBean blockConfigBean = blockConfigBeanList.get(i);
            if (blockConfigBean == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfigBean.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            if (blockConfigBean.configs == null || blockConfigBean.configs.isEmpty()) {//所有平台都没有打开：跳过
                continue;
            }
            if (blockConfigBean.blockId.equals(ourBlockId)) {

                if (blockConfigBean.configs == null
                        || blockConfigBean.configs.size() == 0) {

                    AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd),
                            AggregationAdConfiguration.NO_PLATFORM);
                    return false;
                }
                for (int j = 0; j < blockConfigBean.configs.size(); j++) {
                    ThirdPartyInfoBean thirdPartyInfoBeanTemp = blockConfigBean.configs.get(j);
                    if (thirdPartyInfoBeanTemp.basePlatform == null) {//平台实例没有被实现的，直接跳过
                        continue;
                    }
                    final BasePlatform basePlatform = thirdPartyInfoBeanTemp.basePlatform;
                    // The first ready platform settles the answer and later platforms are not
                    // checked, because the impression cap belongs to the block, not to a platform.
                    if (basePlatform.getStatusCode(ourBlockId) == AggregationAdConfiguration.STATUS_CODE_READY) {

                        //频次限制
                        if (impressionLimit(ourBlockId)) {
                            // No event is posted on success.
                            return true;
                        }
                        // A platform is ready but the impression count is at its limit or unknown;
                        // this is reported as IMPRESSION_UPPER.
                        AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd),
                                AggregationAdConfiguration.IMPRESSION_UPPER);
                        return false;
                    } else {
                        continue;
                    }
                }

                // Reached when every platform of the matching block is missing or not ready.
                AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.InterstitialAd),
                        AggregationAdConfiguration.NO_PLATFORM);
                return false;

            }

        }
        // Still false here, since the loop returns as soon as it meets the matching block.
        return cacheReady;
    }

    /*
     * 获取开屏广告位配置
     */
    public void syncSplashConfig(Context context, String ourAppkey, String channelId, RequestStateListener requestStateListener) {

        // Like syncConfig, this does nothing when context, appkey or listener is null.
        if (context != null
                && ourAppkey != null
                && requestStateListener != null) {
            NetworkExecute.getInstance().executorSplashConfigRequest(context, ourAppkey, channelId, requestStateListener);
        }

    }

    /*
     * 保存开屏配置
     */
    public void saveSplashConfig(final Context context, String global, String result,
                                 final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {

        // Unlike saveConfig, a null global is not rejected here. Gson returns null for a null
        // string, and the NullPointerException on setting its appkey is caught and reported as
        // onRequestFailed(-1). After the listener check, every failure path reports -1.
        if (null == result || requestStateListener == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            // An empty global string also parses to null and ends in the catch with
            // onRequestFailed(-1).
            SplashGlobalConfigBean splashGlobalConfigBean = gson.fromJson(global, new TypeToken<SplashGlobalConfigBean>() {
            }.getType());
            splashGlobalConfigBean.appkey = ourAppkey;
            splashGlobalConfigBean.timeStamp = String.valueOf(System.currentTimeMillis());
            // Only an empty lifeCycle is replaced. There is no five-minute floor and no refetch is
            // scheduled here; the value is only stored in the preferences.
            if (TextUtils.isEmpty(splashGlobalConfigBean.lifeCycle)) {
                splashGlobalConfigBean.lifeCycle = AggregationAdConfiguration.DEFUALT_SPLASH_CONFIG_LIFECYCLE;
            }

            String[] keys = {"basePlatform"};
            JsonKit jsonKit = new JsonKit(keys);
            Gson gsons = new GsonBuilder().setExclusionStrategies(jsonKit).create();
            List<BlockConfigBean> blockConfigBeanListTemp = gsons.fromJson(result, new
                    TypeToken<List<BlockConfigBean>>() {
                    }.getType());

            // Only the first block of the list is kept, and an empty list counts as failure.
            if (blockConfigBeanListTemp.size() < 1) {
                requestStateListener.onRequestFailed(-1);
                return;
            }
            BlockConfigBean blockConfigBean = blockConfigBeanListTemp.get(0);

            // A first block with null configs throws here and is reported -1 by the catch, just
            // like an empty one.
            if (blockConfigBean.configs.size() < 1) {
                requestStateListener.onRequestFailed(-1);
                return;
            }

            // Everything goes to the private preferences file "splashad"; each save overwrites the
            // same keys, and nothing is kept in memory.
            SharedPreferences preferences = context.getSharedPreferences("splashad", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("blockId", blockConfigBean.blockId);
            editor.putString("rate", blockConfigBean.rate);
            // configs is stored as a JSON string produced by the same Gson instance, with the same
            // exclusion strategy, that parsed it.
            String configs = gsons.toJson(blockConfigBean.configs);
            editor.putString("configs", configs);
            Log.v(TAG, "save configs：" + configs);
            editor.putString("lifeCycle", splashGlobalConfigBean.lifeCycle);
            editor.putString("isShowView", splashGlobalConfigBean.isShowView);
            editor.putString("viewDelay", splashGlobalConfigBean.viewDelay);
            editor.putString("lastUpdateTimestamp", splashGlobalConfigBean.timeStamp);

            //写入失败时重试一次
            if (!editor.commit()) {
                if (!editor.commit()) {
                    requestStateListener.onRequestFailed(-1);
                    return;
                }
            }

            // Success is reported only after the preferences are written.
            requestStateListener.onConfigRequestFinished(ourAppkey);
        } catch (Exception e) {
            e.printStackTrace();
            requestStateListener.onRequestFailed(-1);
        }
    }
    /*
     * 原生聚合广告配置模块
     */
    /**
     * 拉取广告配置
     *
     */
    public void syncNativeConfig(final Context context, final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {
        // Like syncConfig, this does nothing when context, appkey or listener is null.
        if (context != null
                && ourAppkey != null
                && requestStateListener != null) {
            NetworkExecute.getInstance().executorNativeConfigRequest(context, ourAppkey, channelId, requestStateListener);
        }
    }

    /**
     * 存储信息
     *
     * @param nativeGlobalConfig     全局配置字符串
     * @param result                 各个聚合的实例
     * @param ourAppkey              广告平台在我方生成的唯一标示符
     * @param channelId              渠道号
     * @param requestStateListener 回调函数
     */
    public void saveNativeConfig(final Context context, String nativeGlobalConfig, String result,
                                 final String ourAppkey, final String channelId,
                                 final RequestStateListener requestStateListener) {

        // As in saveConfig, null inputs return silently, and any later exception is printed
        // without notifying the listener.
        if (null == result
                || null == nativeGlobalConfig
                || requestStateListener == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            NativeGlobalConfigBean nativeGlobalConfigBeanTemp = gson.fromJson(nativeGlobalConfig, new TypeToken<NativeGlobalConfigBean>() {
            }.getType());
            nativeGlobalConfigBeanTemp.appkey = ourAppkey;
            nativeGlobalConfigBeanTemp.timeStamp = String.valueOf(System.currentTimeMillis());
            // Only the first native global config reaches memory; later ones go only to the
            // database.
            if (nativeGlobalConfigBean == null) {
                nativeGlobalConfigBean = nativeGlobalConfigBeanTemp;
            }
            // The native block list uses its own exclusion key, baseNativePlatform.
            String[] keys = {"baseNativePlatform"};
            JsonKit jsonKit = new JsonKit(keys);
            Gson gsons = new GsonBuilder().setExclusionStrategies(jsonKit).create();
            List<BlockNativeConfigBean> nativeBlockConfigBeanListTemp = gsons.fromJson(result, new
                    TypeToken<List<BlockNativeConfigBean>>() {
                    }.getType());

            // A list already held is not replaced; setNativeBlockConfigBeanList is the way to swap
            // it.
            if (nativeBlockNativeConfigBeanList == null) {
                nativeBlockNativeConfigBeanList = nativeBlockConfigBeanListTemp;
            }

            //拉去间隔 默认30分钟
            if (null == mHandler) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            if (TextUtils.isEmpty(nativeGlobalConfigBeanTemp.lifeCycle)) {
                nativeGlobalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
            }
            //不能小于5分钟
            try {
                // Same five-minute floor as saveConfig: values under 300000 ms, and values that
                // are not numbers, become CONFIG_LIFECYCLE.
                if (Long.valueOf(nativeGlobalConfigBeanTemp.lifeCycle) < 300000L) {
                    nativeGlobalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                nativeGlobalConfigBeanTemp.lifeCycle = AggregationAdConfiguration.CONFIG_LIFECYCLE;
            }

            // Schedules the next syncNativeConfig. This cycle is separate from the interstitial
            // one, so both can run side by side on the one handler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncNativeConfig(context, ourAppkey, channelId, requestStateListener);
                }
            }, Long.valueOf(nativeGlobalConfigBeanTemp.lifeCycle));

            AdInfoDB.insertOrUpdateNativeGlobalConfig(ourAppkey, nativeGlobalConfigBeanTemp);
            AdInfoDB.insertOrUpdateBlockNativeConfig(nativeBlockConfigBeanListTemp);

            // Native block ids get show-limit rows through the same AdInfoDB.insertShowLimitBean
            // call used for interstitial blocks.
            for (int i = 0; i < nativeBlockConfigBeanListTemp.size(); i++) {
                AdInfoDB.insertShowLimitBean(nativeBlockConfigBeanListTemp.get(i).blockId);
            }

            requestStateListener.onConfigRequestFinished(ourAppkey);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Null until a native save or the setter runs; checkConfig reports whether it holds anything.
     */
    public List<BlockNativeConfigBean> getNativeBlockConfigBeanList() {
        return nativeBlockNativeConfigBeanList;
    }


    public void setNativeBlockConfigBeanList(List<BlockNativeConfigBean> list) {
        nativeBlockNativeConfigBeanList = list;
    }

    /*
     * 拿到没有缓存完成的平台(预加载)
     *
     */
    public List<BlockNativeConfigBean> getNotReadyNativePlatform() {
        // Same filter as getNotReadyPlatform, over the native list: null when nothing is loaded,
        // otherwise each qualifying block at most once.
        List<BlockNativeConfigBean> notReadyBlocks = null;
        if (nativeBlockNativeConfigBeanList != null && !nativeBlockNativeConfigBeanList.isEmpty()) {
            notReadyBlocks = new ArrayList();
            try {
                for (int i = 0; i < nativeBlockNativeConfigBeanList.size(); i++) {//遍历所有的Block

                    BlockNativeConfigBean blockNativeConfigbean = nativeBlockNativeConfigBeanList.get(i);
                    if (blockNativeConfigbean != null) {
                        //空判断
                        if (TextUtils.isEmpty(blockNativeConfigbean.rate)) {//所有的blockid没有开关：跳过
                            continue;
                        }

                        if (blockNativeConfigbean.configs == null) {
                            continue;
                        }

                        for (int j = 0; j < blockNativeConfigbean.configs.size(); j++) {//遍历block里所有的平台的配置
                            ThirdPartyNativeBean thirdPartyNativeBean = blockNativeConfigbean.configs.get(j);
                            //第一步，不满足条件跳过
                            if (thirdPartyNativeBean == null) {
                                continue;
                            }
                            // As in the interstitial scan, a non-numeric block rate throws, and
                            // the catch returns whatever was gathered so far.
                            if (TextUtils.isEmpty(thirdPartyNativeBean.rate) || Float.valueOf(blockNativeConfigbean.rate) <= 0) {//开关 不允许，跳过
                                continue;
                            }

                            //收集列表平台信息
                            if (thirdPartyNativeBean.baseNativePlatform != null) {
                                // Readiness is asked with an empty block id.
                                if (!notReadyBlocks.contains(blockNativeConfigbean) && AggregationAdConfiguration.STATUS_CODE_READY != thirdPartyNativeBean.baseNativePlatform.getStatusCode("")) {

                                    notReadyBlocks.add(blockNativeConfigbean);

                                }
                            } else {
                                if (!notReadyBlocks.contains(blockNativeConfigbean)) {

                                    notReadyBlocks.add(blockNativeConfigbean);
                                }
                            }

                        }


                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return notReadyBlocks;
    }

    /**
     * 根据blockId过滤没有准备好的聚合广告
     *
     * @param ourBlockId
     */
    public List<BlockNativeConfigBean> getNotReadyNativePlatformByBlockId(String ourBlockId) {
        // Returns null when the id is empty or nothing is loaded; otherwise only blocks whose id
        // matches can be in the result.
        List<BlockNativeConfigBean> notReadyBlocks = null;
        if (nativeBlockNativeConfigBeanList != null && !nativeBlockNativeConfigBeanList.isEmpty() && !TextUtils.isEmpty(ourBlockId)) {
            notReadyBlocks = new ArrayList();
            try {
                for (int i = 0; i < nativeBlockNativeConfigBeanList.size(); i++) {//遍历所有的Block

                    BlockNativeConfigBean blockNativeConfigbean = nativeBlockNativeConfigBeanList.get(i);
                    if (blockNativeConfigbean != null) {
                        //空判断
                        if (TextUtils.isEmpty(blockNativeConfigbean.rate)) {//所有的blockid没有开关：跳过
                            continue;
                        }

                        if (blockNativeConfigbean.configs == null) {
                            continue;
                        }
                        // The id test runs after the rate and configs checks, so a matching block
                        // with an empty rate or null configs is simply left out of the result.
                        if (!ourBlockId.equals(blockNativeConfigbean.blockId)) {
                            continue;
                        }
                        for (int j = 0; j < blockNativeConfigbean.configs.size(); j++) {//遍历block里所有的平台的配置
                            ThirdPartyNativeBean thirdPartyNativeBean = blockNativeConfigbean.configs.get(j);
                            //第一步，不满足条件跳过
                            if (thirdPartyNativeBean == null) {
                                continue;
                            }
                            if (TextUtils.isEmpty(thirdPartyNativeBean.rate) || Float.valueOf(blockNativeConfigbean.rate) <= 0) {//开关 不允许，跳过
                                continue;
                            }

                            //收集列表平台信息
                            if (thirdPartyNativeBean.baseNativePlatform != null) {
                                if (!notReadyBlocks.contains(blockNativeConfigbean) && AggregationAdConfiguration.STATUS_CODE_READY != thirdPartyNativeBean.baseNativePlatform.getStatusCode("")) {

                                    notReadyBlocks.add(blockNativeConfigbean);

                                }
                            } else {
                                if (!notReadyBlocks.contains(blockNativeConfigbean)) {

                                    notReadyBlocks.add(blockNativeConfigbean);
                                }
                            }

                        }


                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return notReadyBlocks;
    }

    /*
     * 选择一个幸运的平台
     *
     */
    public ThirdPartyNativeBean choseLuckyNativePlatform(String ourBlockId) {
        // Pools the ready native platforms of every block with this id and makes a weighted draw,
        // as choseLuckyPlatform does for interstitial blocks; returns null when nothing is ready.
        ThirdPartyNativeBean thirdPartyNativeBean = null;
        if (TextUtils.isEmpty(ourBlockId)
                || nativeBlockNativeConfigBeanList == null
                || nativeBlockNativeConfigBeanList.isEmpty()) {
            return null;
        }

        List<ThirdPartyNativeBean> thirdPartyInfoBeanListTemp = new ArrayList<>();
        for (int i = 0; i < nativeBlockNativeConfigBeanList.size(); i++) {//遍历所有的Block
            BlockNativeConfigBean blockNativeConfigBean = nativeBlockNativeConfigBeanList.get(i);
            if (blockNativeConfigBean == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockNativeConfigBean.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            if (blockNativeConfigBean.configs == null || blockNativeConfigBean.configs.isEmpty()) {//所有平台都没有打开：跳过
                continue;
            }
            if (blockNativeConfigBean.blockId.equals(ourBlockId)) {

                if (blockNativeConfigBean.configs == null) {
                    continue;
                }
                if (blockNativeConfigBean == null
                        || blockNativeConfigBean.configs == null
                        || blockNativeConfigBean.configs.isEmpty()) {
                    continue;
                }

                for (int j = 0; j < blockNativeConfigBean.configs.size(); j++) {//遍历block里所有的平台的配置
                    ThirdPartyNativeBean thirdPartyInfoBeanTemp = blockNativeConfigBean.configs.get(j);
                    if (thirdPartyInfoBeanTemp.baseNativePlatform == null) {//平台实例没有被实现的，直接跳过
                        continue;
                    }

                    final BaseNativePlatform basePlatform = thirdPartyInfoBeanTemp.baseNativePlatform;
                    // Readiness is asked for this block id, not the empty id used by the not-ready
                    // scans.
                    if (basePlatform.getStatusCode(ourBlockId) == AggregationAdConfiguration.STATUS_CODE_READY) {
                        thirdPartyInfoBeanListTemp.add(thirdPartyInfoBeanTemp);
                    }
                }
            }


        }

        thirdPartyNativeBean = choseThirdPartyNativeBean(thirdPartyInfoBeanListTemp);
        if (null != thirdPartyNativeBean) {
            if (!TextUtils.isEmpty(thirdPartyNativeBean.thirdPartyName)) {
                Log.v(TAG, "choseNativeThirdPartyPlatform：" + thirdPartyNativeBean.thirdPartyName);
            }

        }
        return thirdPartyNativeBean;
    }
    /**
     * 从多个第三方广告中选择一个
     *
     * @param thirdPartyInfoBeanList 第三方推广广告列表
     */
    private static ThirdPartyNativeBean choseThirdPartyNativeBean(List<ThirdPartyNativeBean> thirdPartyInfoBeanList) {
        // Same cumulative-percent draw as choseThirdPartyInfoBean: an empty list gives null, and a
        // single entry is returned whatever its rate.
        ThirdPartyNativeBean thirdPartyNativeBean = null;
        if (thirdPartyInfoBeanList.size() == 1) {
            thirdPartyNativeBean = thirdPartyInfoBeanList.get(0);
        } else if (thirdPartyInfoBeanList.size() > 1) {
            float allRate = 0f;
            int allRatePercent = 0;
            final int[] rates = new int[thirdPartyInfoBeanList.size()];
            for (int i = 0; i < thirdPartyInfoBeanList.size(); i++) {
                allRate += Float.valueOf(thirdPartyInfoBeanList.get(i).rate);
                // Example: rates "0.5" and "0.5" give {50, 100}; draws 0-49 pick the first entry
                // and 50-99 the second.
                rates[i] = (int) (allRate * 100f);
                allRatePercent = rates[i];
            }

            // nextInt needs a positive bound: rates that sum to less than 0.01 choose none.
            if (allRatePercent <= 0) {
                return null;
            }
            Random ran = new Random();
            int draw = ran.nextInt(allRatePercent);//0-rate_value的随机数

            for (int i = 0; i < rates.length; i++) {
                if (draw < rates[i]) {
                    thirdPartyNativeBean = thirdPartyInfoBeanList.get(i);
                    break;
                }
            }
        }
        return thirdPartyNativeBean;
    }

    public ThirdPartyNativeBean getThirdPatyNativeBean(NativeAdBean nativeAdBean) {
        // Both the block id and the platform name are needed for the lookup; if either is empty
        // the result is null.
        if (TextUtils.isEmpty(nativeAdBean.ourBlockId) || TextUtils.isEmpty(nativeAdBean.platformName)) {
            return null;
        }
        // The loops do not stop at a match, so when a block lists the same name twice, or several
        // blocks share the id, the last match is returned.
        ThirdPartyNativeBean thirdPartyNativeBean = null;
        if (nativeBlockNativeConfigBeanList != null) {
            for (int i = 0; i < nativeBlockNativeConfigBeanList.size(); i++) {//遍历所有的Block
                BlockNativeConfigBean blockNativeConfigBean = nativeBlockNativeConfigBeanList.get(i);
                if (blockNativeConfigBean == null) {
                    continue;
                }
                if (TextUtils.isEmpty(blockNativeConfigBean.blockId)) {//所有的blockid没有开关：跳过
                    continue;
                }
                if (blockNativeConfigBean.configs == null || blockNativeConfigBean.configs.isEmpty()) {//所有平台都没有打开：跳过
                    continue;
                }
                if (blockNativeConfigBean.blockId.equals(nativeAdBean.ourBlockId)) {

                    if (blockNativeConfigBean.configs == null) {
                        continue;
                    }
                    if (blockNativeConfigBean == null
                            || blockNativeConfigBean.configs == null
                            || blockNativeConfigBean.configs.isEmpty()) {
                        continue;
                    }

                    for (int j = 0; j < blockNativeConfigBean.configs.size(); j++) {//遍历block里所有的平台的配置
                        ThirdPartyNativeBean thirdPartyInfoBeanTemp = blockNativeConfigBean.configs.get(j);
                        // Entries without a native platform object are never returned, even when
                        // their name matches.
                        if (thirdPartyInfoBeanTemp.baseNativePlatform == null) {//平台实例没有被实现的，直接跳过
                            continue;
                        }

                        if (thirdPartyInfoBeanTemp.thirdPartyName.equals(nativeAdBean.platformName)) {
                            thirdPartyNativeBean = thirdPartyInfoBeanTemp;
                        }
                    }
                }


            }
        }
        return thirdPartyNativeBean;
    }

    /*
     * 检测配置是否加载完成
     */
    public boolean checkConfig() {
        // Looks only at the native list; interstitial and video configs do not count.
        if (nativeBlockNativeConfigBeanList != null && !nativeBlockNativeConfigBeanList.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect every video query.
     */
    List<BlockConfig> getBlockConfigs() {
        return mVideoBlockConfigs;
    }

    /**
     * Replaces the video list wholesale; mThirdPartyPlatforms is not rebuilt from the new list.
     */
    void setBlockConfigs(List<BlockConfig> pBlockConfigs) {
        mVideoBlockConfigs = pBlockConfigs;
    }

    /**
     * Like the other sync methods, this does nothing when context, appkey or listener is null.
     */
    public void synVideoConfig(Context context, final String ourAppkey, final String channelId, final RequestStateListener pListener) {
        if (context != null
                && ourAppkey != null
                && null != pListener) {
            NetworkExecute.getInstance().executorVideoConfigRequest(context, ourAppkey, channelId, pListener);
        }
    }

    @SuppressLint("LongLogTag")
    public void saveVideoConfig(final Context context, JSONObject pGlobalConfig, JSONArray pDatas, final String appkey, final String channelId, final RequestStateListener pListener) {
        Log.v(TAG, "saveConfig");
        // Only a null listener stops the method. Null JSON inputs are skipped one by one, and the
        // listener is still told the request finished.
        if (null == pListener) {
            return;
        }

        if (null == mHandler) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // With no global config nothing is rescheduled, so the video refetch cycle stops after a
        // save that lacks one.
        if (null != pGlobalConfig) {
            final GlobalConfig globalConfig = new GlobalConfig();
            globalConfig.decode(pGlobalConfig);
            globalConfig.setAppkey(appkey);
            globalConfig.setTimeStamp(System.currentTimeMillis());
            // Each save replaces the in-memory video global config, unlike the interstitial and
            // native saves, which keep the first.
            mVideoGlobalConfigBean = globalConfig;

            try {
                // The refetch interval always comes from CONFIG_LIFECYCLE and overwrites whatever
                // decode put in lifeCycle; if that constant is not numeric, 1800000 ms (30
                // minutes) is used.
                globalConfig.lifeCycle = Long.valueOf(AggregationAdConfiguration.CONFIG_LIFECYCLE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                globalConfig.lifeCycle = 1800000L;
            }

            // Posted on the shared main-looper handler, so onDestory cancels it together with the
            // others.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synVideoConfig(context, appkey, channelId, pListener);
                }
            }, globalConfig.lifeCycle);

            // Not inside a try, so an exception from this write propagates to the caller and the
            // listener is not called.
            VideoAggregationInfoDB.insertOrUpdateGlobalConfig(appkey, globalConfig);
            Log.d(TAG, "globalConfig-->" + globalConfig.toString());
        }

        // An absent or empty array keeps the current video list; a non-empty one replaces it
        // entirely, in JSON order.
        if (null != pDatas && pDatas.length() > 0) {
            List<BlockConfig> blockConfigs = new ArrayList<>();
            BlockConfig blockConfig;
            int length = pDatas.length();
            for (int i = 0; i < length; i++) {
                blockConfig = new BlockConfig();
                // optJSONObject yields null for an entry that is not a JSON object, and that null
                // is what decode receives.
                blockConfig.decode(pDatas.optJSONObject(i));
                blockConfigs.add(blockConfig);
            }
            mVideoBlockConfigs = blockConfigs;
            Log.d(TAG, "blockConfigs-->" + blockConfigs);
            VideoAggregationInfoDB.insertOrUpdateBlockConfig(blockConfigs);
        }
        try {
            // An exception thrown by the listener is caught and printed, so it does not reach the
            // caller.
            pListener.onConfigRequestFinished(appkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //得到当前显示的聚合广告位后台配置的平台信息
    public void getThirdPartyList() {

        // Does nothing until video configs are loaded.
        if (null == mVideoBlockConfigs || mVideoBlockConfigs.isEmpty()) {
            return;
        }

        // The map is filled only once, from the first video block; later saves that change the
        // platform list do not update it.
        if (mThirdPartyPlatforms.isEmpty()) {
            BlockConfig blockConfigBean = mVideoBlockConfigs.get(0);
            // If the first block has no configs the map stays empty, so the next call tries again.
            if (blockConfigBean.configs == null || blockConfigBean.configs.size() == 0) {
                return;
            }

            List<ThirdPartyVideoPlatformInfo> list = blockConfigBean.configs;
            for (ThirdPartyVideoPlatformInfo info : list) {
                // Entries with empty names, or names already present, are skipped, so the first
                // entry for each name is the one kept.
                if (!TextUtils.isEmpty(info.thirdPartyName)
                        && !mThirdPartyPlatforms.containsKey(info.thirdPartyName)) {
                    mThirdPartyPlatforms.put(info.thirdPartyName, info);
                    //动态生成广告平台实现类
                    if (VideoFactory.getInstance().getPlatform(info.thirdPartyName) == null) {
                        VideoFactory.getInstance().createAdPlatform(info.thirdPartyName);
                    }
                }
            }
        }

    }


    /*
     *  选择一个幸运的平台
     *
     */
    @SuppressLint("LongLogTag")
    public ThirdPartyVideoPlatformInfo choseLuckyVideoPlatform(String ourBlockId) {
        // Returns null for an empty id, when no video config is loaded, when no platform of the
        // block is ready, or when the draw picks nothing.
        ThirdPartyVideoPlatformInfo info = null;
        if (TextUtils.isEmpty(ourBlockId)
                || null == mVideoBlockConfigs
                || mVideoBlockConfigs.isEmpty()) {
            return null;
        }

        Log.d(TAG, "choseLuckyPlatform mBlockConfigs size-->" + mVideoBlockConfigs.size());
        List<ThirdPartyVideoPlatformInfo> thirdPartyInfoBeanListTemp = new ArrayList<>();
        for (int i = 0; i < mVideoBlockConfigs.size(); i++) {//遍历所有的Block
            BlockConfig blockConfigBean = mVideoBlockConfigs.get(i);
            if (null == blockConfigBean) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfigBean.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            if (blockConfigBean.configs == null || blockConfigBean.configs.isEmpty()) {//所有平台都没有打开：跳过
                continue;
            }
            if (blockConfigBean.blockId.equals(ourBlockId)) {

                if (blockConfigBean.configs == null) {
                    continue;
                }
                if (blockConfigBean == null
                        || blockConfigBean.configs == null
                        || blockConfigBean.configs.isEmpty()) {
                    continue;
                }
                Log.d(TAG, "blockConfigBean.configs.size()-->" + blockConfigBean.configs.size());
                for (int j = 0; j < blockConfigBean.configs.size(); j++) {//遍历block里所有的平台的配置
                    ThirdPartyVideoPlatformInfo platformInfo = blockConfigBean.configs.get(j);

                    if (TextUtils.isEmpty(platformInfo.thirdPartyName)) {
                        continue;
                    }

                    // Readiness comes from VideoFactory by platform name, not from an object held
                    // in the config entry.
                    if (VideoFactory.getInstance().getCacheReady(platformInfo.thirdPartyName)) {
                        thirdPartyInfoBeanListTemp.add(platformInfo);
                    }
                }
            }


        }

        Log.d(TAG, "thirdPartyInfoBeanList size-->" + thirdPartyInfoBeanListTemp.size());
        //选出一个平台
        info = choseThirdPartyVideoPlatformInfo(thirdPartyInfoBeanListTemp);
        if (null != info) {
            if (!TextUtils.isEmpty(info.thirdPartyName)) {
                Log.v(TAG, "choseThirdPartyPlatform：" + info.thirdPartyName);
            }

        }
        return info;
    }


    /**
     * Same draw as choseThirdPartyInfoBean, but with numeric rates. An empty list falls into the
     * else branch, fails the size test and returns null. A total below one percent makes nextInt
     * throw IllegalArgumentException, which the catch prints, and null is returned.
     */
    public static ThirdPartyVideoPlatformInfo choseThirdPartyVideoPlatformInfo(List<ThirdPartyVideoPlatformInfo> thirdPartyInfoBeanList) {
        ThirdPartyVideoPlatformInfo thirdPartyInfoBean = null;
        if (thirdPartyInfoBeanList.size() == 1) {
            thirdPartyInfoBean = thirdPartyInfoBeanList.get(0);
        } else {
            try {
                if (null != thirdPartyInfoBeanList && thirdPartyInfoBeanList.size() > 1) {
                    float allRate = 0f;
                    int allRatePercent = 0;
                    final int[] rates = new int[thirdPartyInfoBeanList.size()];
                    for (int i = 0; i < thirdPartyInfoBeanList.size(); i++) {
                        // Example: rates 0.25 and 0.75 give cumulative {25, 100}; draws 0-24 pick
                        // the first entry and 25-99 the second.
                        allRate += (float) thirdPartyInfoBeanList.get(i).rate;
                        rates[i] = (int) (allRate * 100f);
                        allRatePercent = rates[i];
                    }

                    Random ran = new Random();
                    int draw = ran.nextInt(allRatePercent);//0-rate_value的随机数

                    for (int i = 0; i < rates.length; i++) {
                        if (draw < rates[i]) {
                            thirdPartyInfoBean = thirdPartyInfoBeanList.get(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return thirdPartyInfoBean;
    }

    @SuppressLint("LongLogTag")
    public List<ThirdPartyVideoPlatformInfo> getNotReadyVideoPlatform() {
        Log.v(TAG, "getNotReadyVideoPlatform");
        // Null when no video config is loaded, and an empty list while getThirdPartyList has not
        // yet filled the platform map.
        List<ThirdPartyVideoPlatformInfo> notReadyPlatforms = null;
        if (mVideoBlockConfigs != null && !mVideoBlockConfigs.isEmpty()) {
            notReadyPlatforms = new ArrayList();
            try {

                // The map comes only from getThirdPartyList, so that must run first for any
                // platform to be reported.
                if (mThirdPartyPlatforms.isEmpty() || mThirdPartyPlatforms.size() == 0) {
                    return notReadyPlatforms;
                }

                Set<String> keys = mThirdPartyPlatforms.keySet();
                for (String key : keys) {
                    ThirdPartyVideoPlatformInfo info = mThirdPartyPlatforms.get(key);
                    VideoBasePlatform basePlatform = VideoFactory.getInstance().getPlatform(info.thirdPartyName);
                    // A name for which the factory holds no platform is skipped, whereas the
                    // interstitial scan counts a missing platform as not ready; only existing
                    // platforms whose status differs from STATUS_CODE_READY are returned.
                    if (basePlatform == null
                            || VideoFactory.getInstance().getPlatform(info.thirdPartyName).getStatusCode() == AggregationAdConfiguration.STATUS_CODE_READY) {
                        continue;
                    }

                    notReadyPlatforms.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return notReadyPlatforms;
    }

    @SuppressLint("LongLogTag")
    public boolean impressionVideoLimit(String ourBlockId) {

        // Video impression counts come from ShowLimitHelper rather than AdInfoDB, and showLimit is
        // compared as a number, not parsed from a string.
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(ourBlockId);
        if (showLimit == null || mVideoBlockConfigs == null || mVideoBlockConfigs.isEmpty()) {
            return false;
        }
        BlockConfig blockConfig;
        for (int i = 0; i < mVideoBlockConfigs.size(); i++) {
            blockConfig = mVideoBlockConfigs.get(i);
            if (blockConfig == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfig.blockId)) {
                continue;
            }
            if (blockConfig.blockId.equals(ourBlockId)) {
                try {
                    Log.v(TAG, "impression: " + showLimit.getImpression() + " showLimit：" + blockConfig.showLimit);
                    // 0 means no cap. Example: impression 2 with showLimit 3 returns true, while
                    // impression 3 returns false unless a later block shares the id.
                    if (blockConfig.showLimit == 0) {
                        return true;
                    }
                    if (showLimit.getImpression() < blockConfig.showLimit) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        return false;
    }

    //获取block开关
    public boolean judgeVideoBlockIsAllow(String ourBlockId) {
        // Returns false for an empty id or when no video config is loaded; otherwise the first
        // block with this id decides through a fresh percent draw.
        if (TextUtils.isEmpty(ourBlockId) || mVideoBlockConfigs == null || mVideoBlockConfigs.isEmpty()) {
            return false;
        }
        int length = mVideoBlockConfigs.size();
        BlockConfig blockConfig;
        for (int i = 0; i < length; i++) {//遍历所有的Block
            blockConfig = mVideoBlockConfigs.get(i);
            if (blockConfig == null) {
                continue;
            }

            if (TextUtils.isEmpty(blockConfig.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }

            if (blockConfig.blockId.equals(ourBlockId)) {
                // There is no empty-rate case as in judgeBlockIsAllow: a rate of 0 always gives
                // false, 1 always gives true, and 0.4 passes about 40 calls in 100.
                return random((float) blockConfig.rate);
            }

        }
        return false;
    }

    /**
     * Takes readiness from VideoFactory, like choseLuckyVideoPlatform, and applies the cap through
     * impressionVideoLimit; invalid input returns false without posting any event.
     */
    public boolean getVideoCacheReady(Context context, String ourBlockId) {

        boolean cacheReady = false;
        if (null == mVideoBlockConfigs
                || mVideoBlockConfigs.isEmpty()
                || TextUtils.isEmpty(ourBlockId)) {
            return false;
        }

        for (int i = 0; i < mVideoBlockConfigs.size(); i++) {//遍历所有的Block
            BlockConfig blockConfig = mVideoBlockConfigs.get(i);
            if (blockConfig == null) {
                continue;
            }
            if (TextUtils.isEmpty(blockConfig.blockId)) {//所有的blockid没有开关：跳过
                continue;
            }
            if (blockConfig.configs == null || blockConfig.configs.isEmpty()) {//所有平台都没有打开：跳过
                continue;
            }
            if (blockConfig.blockId.equals(ourBlockId)) {

                if (blockConfig.configs == null || blockConfig.configs.size() == 0) {
                    return false;
                }
                for (int j = 0; j < blockConfig.configs.size(); j++) {
                    ThirdPartyVideoPlatformInfo info = blockConfig.configs.get(j);
                    if (TextUtils.isEmpty(info.thirdPartyName)) {
                        continue;
                    }
                    // The first ready platform decides the answer, through impressionVideoLimit.
                    if (VideoFactory.getInstance().getCacheReady(info.thirdPartyName)) {

                        //频次限制
                        if (impressionVideoLimit(ourBlockId)) {
                            return true;
                        }
                        // Events are tagged VideoAd, so they can be told apart from the
                        // interstitial ones.
                        AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd),
                                AggregationAdConfiguration.IMPRESSION_UPPER);
                        return false;
                    } else {
                        continue;
                    }
                }

                // No platform of the matching block was ready.
                AnalysisBuilder.getInstance().postCacheReadyEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean(ourBlockId, AggregationAdConfiguration.POST_GET_CACHE_READY, "", "", AggregationAdConfiguration.VideoAd),
                        AggregationAdConfiguration.NO_PLATFORM);
                return false;

            }

        }
        return cacheReady;
    }


    /**
     * Drops the static reference, so the next getInstance builds an empty manager, and removes the
     * fetches already posted to mHandler.
     */
    public void onDestory() {
        // Cancels every pending refetch of all ad kinds at once, since they share this handler.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (blockConfigManager != null) {
            // The instance itself keeps its lists and handler, so a caller still holding it can go
            // on querying.
            blockConfigManager = null;
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
