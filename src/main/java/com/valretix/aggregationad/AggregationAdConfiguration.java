/*
 * Holds the shared constants of the ad aggregation layer: local database and table names, storage
 * paths built from the Android Environment when the class loads, report event codes, request
 * status codes, network name and version strings, and server hosts. Almost every member is a
 * compile-time constant. A few static fields (REPOT_DEBUG, AD_NATIVE_PICTURE_ROOT_PATH_REAL,
 * AD_SPLASH_PICTURE_ROOT_PATH, HOST, POST_HOST, oppoStatus) are not final, so they act as
 * process-wide state that any caller can change. Durations and codes are mostly kept as strings,
 * so readers must parse them or compare them with equals.
 */
package com.valretix.aggregationad;

import android.os.Environment;

/**
 * 广告聚合的配置文件
 */
public class AggregationAdConfiguration {
    /**
     * Being a compile-time constant, its value is inlined into the classes that read it, so
     * changing it means rebuilding those classes; REPOT_DEBUG below can instead be switched at run
     * time.
     */
    public static final boolean DEBUG_VERSION = true;

    //远程post开关
    public static boolean REPOT_DEBUG = true;

    /**
     * The value is milliseconds held as text: 30 × 60 × 1000 = 1800000, and callers must parse it
     * before doing any arithmetic with it.
     */
    public static final String CONFIG_LIFECYCLE = "1800000";// 配置文件缓存有效期30分钟

    /**
     * Kept as the text "0", so it has to be compared with equals rather than treated as a number
     * or a boolean.
     */
    public static final String DEFUALT_IS_SHOW_VIEW = "0";

    public static final String SHOW_LIMIT_TABLE = "show_limit_table";
    public static final String BLOCK_CONFIG_TABLE = "block_config_table";
    public static final String GLOBAL_CONFIG_TABLE = "global_config_table";

    public static final String NATIVE_GLOBAL_CONFIG_TABLE = "native_global_config_table";

    /**
     * The video show-limit table gets its own name, but the next two video constants hold the same
     * strings as BLOCK_CONFIG_TABLE and GLOBAL_CONFIG_TABLE, so those pairs resolve to identical
     * table names.
     */
    public static final String VIDEO_SHOW_LIMIT_TABLE = "shwo_limit_info_table";
    public static final String VIDEO_BLOCK_CONFIG_TABLE = "block_config_table";
    public static final String VIDEO_GLOBAL_CONFIG_TABLE = "global_config_table";
    public static final String VIDEO_AGGREGATION_INFO_TABLE = "video_aggregation_info_table";


    public static final String AD_INFO_TABLE= "ad_info_table";
    /**
     * Two separate database files are named here, while DATABASE_VERSION is the only version
     * number declared for them.
     */
    public static final String AD_DATABASE_NAME = "interstital_aggregation_ad.db";
    public static final String VIDEO_AGGREGATION_DATABASE = "video_aggregation_database.db";
    public static final int DATABASE_VERSION = 4;

    /**
     * Computed once at class load through Environment, as SDCARD_ROOT_DIR below is, so
     * initializing this class needs the Android runtime and later storage changes are not seen;
     * for an external storage path R, SDCARD_ROOT_DIR is R/.skynet/v2/ and AD_YS_PICTURE_ROOT_PATH
     * becomes R/.skynet/v2/valretix/pictures/YS/.
     */
    public static final String DATA_DIR = Environment.getDataDirectory().getPath();
    // sdcard 的根目录
    public static final String SDCARD_ROOT_DIR = Environment
            .getExternalStorageDirectory().getPath() + "/.skynet/v2/";
    // 广告根目录
    public static final String AD_ROOT_PATH = SDCARD_ROOT_DIR + "valretix/";
    // 广告图片根目录
    public static final String AD_PICTURE_ROOT_PATH = AD_ROOT_PATH + "pictures/";
    // 广告视频根目录
    public static final String AD_VIDEO_ROOT_PATH = AD_ROOT_PATH + "videos/";
    //YS激励视频闪屏（视频封面）广告图片的根目录
    public static final String AD_YS_PICTURE_ROOT_PATH = AD_PICTURE_ROOT_PATH + "YS/";
    // Native广告图片根目录
    public static final String AD_NATIVE_PICTURE_ROOT_PATH = AD_PICTURE_ROOT_PATH + "Native/";
    /**
     * Starts equal to the Native picture path but is not final, so code can send Native images to
     * another folder while AD_NATIVE_PICTURE_ROOT_PATH keeps the default; the splash path below is
     * reassignable in the same way.
     */
    public static String AD_NATIVE_PICTURE_ROOT_PATH_REAL = AD_NATIVE_PICTURE_ROOT_PATH;

    // 闪屏广告图片根目录
    public static String AD_SPLASH_PICTURE_ROOT_PATH = AD_PICTURE_ROOT_PATH + "Splash/";
    //广告图片缓存
    public static final String AD_PICTURE_DATABASE_ROOT_PATH = AD_PICTURE_ROOT_PATH + "database/";
    //广告视频缓存
    public static final String AD_VIDEO_DATABASE_ROOT_PATH = AD_VIDEO_ROOT_PATH + "database/";

    /**
     * sdk_version is the value AnalysisBuilder puts into the sdkVersion field of every report
     * record.
     */
    public static final String sdk_version = "2.0.0";
    public static final String splash_sdk_version = "0.2.0";
    public static final String native_sdk_version = "0.1.0";

    /**
     * Network identifiers are plain strings that are compared by text, so matching is
     * case-sensitive and depends on the exact spelling.
     */
    public static final String AdView = "Adview";
    public static final String Unity = "Unity";
    public static final String Iflytek = "Iflytek";
    public static final String Applovin = "Applovin";
    public static final String AdMob = "AdMob";
    public static final String Chartboost = "Chartboost";
    public static final String Lenovo = "LenovoAd";
    public static final String Alldk = "Alldk";
    public static final String Uniplay = "Uniplay";
    public static final String Innotech = "Innotech";
    public static final String Valretix = "Valretix";
    public static final String Cwmobi = "Cwmobi";
    public static final String Facebook = "Facebook";
    public static final String Baidu = "Baidu";
    public static final String BaiduChannel = "BaiduChannel";
    public static final String Dianview = "Dianview";
    public static final String Meizu = "Meizu";
    public static final String Adwo = "Adwo";
    public static final String Smaato = "Smaato";
    public static final String Aliyun = "Aliyun";
    public static final String CoolPad = "CoolPad";
    public static final String Dianru = "Dianru";
    public static final String Centrixlink = "CentrixLink";
    public static final String UC = "UC";
    public static final String JinliChannel = "JinliChannel";
    public static final String Inmobi = "Inmobi";
    public static final String Oppo = "Oppo";
    public static final String Yumi = "Yumi";

    /**
     * 广告网络
     */
    public static final String GDT = "GDT";
    public static final String GDT_YS = "GDT_YS";// 广点通激励视频闪屏
    public static final String GDT_Native = "GDT_Native";

    /**
     * Holds the same text as Valretix above, so an equality test on the string cannot tell the
     * house network from that one.
     */
    public static final String HouseAd = "Valretix";


    /**
     * 广告类型
     */
    public static final String VideoAd = "0";
    /**
     * Ad type codes are strings: video "0", interstitial "1", splash "3", native "4"; the order of
     * declaration differs from the numeric order.
     */
    public static final String InterstitialAd = "1";
    public static final String NativeAd = "4";
    public static final String SplashAd = "3";


    /**
     * Report event codes fall into separate numeric blocks: "1" to "17" for the general flow, "31"
     * to "37" for splash and "41" to "46" for native.
     */
    public static final String POST_START_VIDEO = "1";
    public static final String POST_END_VIDEO = "2";
    public static final String POST_TYPE_REWARD = "3";
    public static final String POST_TYPE_CLICK = "4";
    public static final String POST_CONFIG_READY = "5";
    public static final String POST_CACHE_START = "6";
    public static final String POST_VIDEO_READY = "7";
    public static final String POST_ONADSHOW = "8";
    public static final String POST_ONADCLOSE = "9";
    public static final String POST_ONADCLICK = "10";
    public static final String POST_REQUEST_CONFIG = "11";
    public static final String POST_CONFIG_FINISHED = "12";
    public static final String POST_CACHE_READY = "13";
    public static final String POST_REQUEST_AD = "14";
    public static final String POST_INIT_SDK = "15"; // 初始化sdk
    public static final String POST_SDK_SHOW = "16"; // sdk 调用show 接口
    public static final String POST_GET_CACHE_READY = "17";

    public static final String POST_REQUEST_SPLASH_CONFIG = "31"; // 请求3.0配置信息
    public static final String POST_REQUEST_SPLASH_CONFIG_FINISHED = "32"; // 请求服务器完成，成功或者失败
    public static final String POST_REQUEST_SPLASH = "33"; // 请求3.0广告

    public static final String POST_SPLASH_CACHE_READY = "34";
    public static final String POST_SPLASH_SHOW = "35"; // 展示3.0广告
    public static final String POST_SPLASH_CLICK = "36"; // 3.0广告点击上报接口
    public static final String POST_SPLASH_CLOSE = "37"; // 3.0广告关闭上报接口


    public static final String POST_REQUEST_NATIVE_CONFIG = "41"; // 请求NATIVE 配置信息
    public static final String POST_REQUEST_NATIVE_CONFIG_FINISHED = "42"; // 请求NATIVE 服务器完成，成功或者失败
    public static final String POST_REQUEST_NATIVE_AD = "43"; // 请求NATIVE 广告

    public static final String POST_NATIVE_AD_CACHE_READY = "44";


    public static final String POST_REQUEST_NATIVE_AD_SHOW = "45"; //native曝光
    public static final String POST_REQUEST_NATIVE_AD_CLICK = "46"; //native点击

    /**
     * 请求广告状态码值定义
     */
    public static final String NORMAL = "0"; // 正常
    /**
     * Together with NORMAL above, "0" means success and each other code names the cause of a
     * failed request.
     */
    public static final String PARAM_ERROR = "1"; // 参数有误
    public static final String NO_PLATFORM = "2"; // 渠道错误
    public static final String NETWORK_ERROR = "3"; // 网络错误

    /**
     * These version strings are tied to the network constants only by their names; some are not
     * purely numeric (for example "1.7.6.e"), so they must be handled as text.
     */
    public static final String AdMobVersion = "10.2.1";
    public static final String IflytekVersion = "3.0";
    public static final String ApplovinVersion = "6.2.4";
    public static final String ChartboostVersion = "6.5.1";
    public static final String InmobiVersion = "6.1.1";
    public static final String UniplayVersion = "4.1.0";
    public static final String SmaatoVersion = "5.1.2";
    public static final String FacebookVersion = "4.13.2";
    public static final String InnotechVersion = "1.6";
    public static final String GDTVersion = "4.9.542";
    public static final String BaiduVersion = "5.6";
    public static final String BaiduChannelVersion = "1.1.0";
    public static final String AdViewVersion = "3.4.2";
    public static final String ValretixVersion = "1.5.8";
    public static final String HouseAdVersion = "0.3.0";
    public static final String LenovoVersion = "3.3";
    public static final String DianviewVersion = "1.3.0";
    public static final String AlldkVersion = "2.0.4";
    public static final String MeizuVersion = "2.2.4";
    public static final String AdwoVersion = "6.2";
    public static final String CentrixlinkVersion = "2.3.0";
    public static final String AliyunVersion = "2.0.2";
    public static final String CoolPadVersion = "1.4.9";
    public static final String DianruVersion = "1.0.1";
    public static final String UCVersion = "1.7.0";
    public static final String JinliChannelVersion = "1.7.6.e";

    public static final String UnityVersion = "2.1.0";
    public static final String CwmobiVersion = "4.0";

    public static final String OppoVersion = "1.1.3";

    public static final String YumiVersion = "1.6.0";

    // 默认渠道ID
    public static final String DEFUALT_CHANNEL_ID = "CURRENT00000";

    //默认的延时时间(毫秒)
    public static final String DEFUALT_DELAY_TIME = "3000";

    public static final int RETRY_LIMIT = 3;

    //默认拉取配置时间10分钟
    public static final String DEFUALT_SPLASH_CONFIG_LIFECYCLE = "600000";

    //开屏界面显示时间
    public static final int duration = 1500;

    //不同状态的标识，初始状态
    public static final int STATUS_CODE_INIT = 0;
    //不同状态的标识，请求配置中
    public static final int STATUS_CODE_LOADING = 1;
    //不同状态的标识，准备就绪
    public static final int STATUS_CODE_READY = 2;
    //不同状态的标识，请求成功
    public static final int STATUS_CODE_FINISHED = 3;
    //不同状态的标识，请求失败
    public static final int STATUS_CODE_FAILED = 4;

    //广告展示超过上限的标识
    public static final String IMPRESSION_UPPER = "4";



    /**
     * Three environments, each with one API host and one report host; only the production pair is
     * assigned by default below.
     */
    public static final String DEV_HOST = "http://dev.api.adnet.example/";
    public static final String DEV_POST_HOST = "http://dev.stat.adnet.example/";
    public static final String TEST_HOST = "http://test.api.adnet.example/";
    public static final String TEST_POST_HOST = "http://test.stat.adnet.example/";
    public static final String FORMAL_HOST = "http://api.adnet.example/";
    public static final String FORMAL_POST_HOST = "http://stat.adnet.example/";
    /**
     * Not final, so switching environments means reassigning both HOST and POST_HOST from the same
     * pair above.
     */
    public static String HOST = FORMAL_HOST;
    public static String POST_HOST = FORMAL_POST_HOST;

    // 获取广告配置信息数据
    public static final String GET_API = "VideoAds/getPicAdList";
    /**
     * The API paths have no leading slash, which fits the trailing slash every host above ends
     * with.
     */
    public static final String GET_GLOBAL_API = "VideoAds/getGlobalConfig";
    public static final String POST_API = "stat";
    /**
     * A mutable shared flag that stays false until some caller sets it.
     */
    public static boolean oppoStatus = false;
}
