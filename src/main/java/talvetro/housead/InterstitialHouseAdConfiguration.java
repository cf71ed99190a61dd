/*
 * Holds the house ad's static settings: server addresses, log switches, request paths and storage
 * folders. The hosts, log flags and folders are plain static fields, so an app can change them
 * before the first request. Each folder is built from the one before it once, when the class
 * loads, so changing SDCARD_ROOT_DIR later leaves AD_ROOT_PATH and the paths under it unchanged.
 */
package talvetro.housead;

import android.os.Environment;

/**
 * 插屏自有广告的配置文件
 */
public class InterstitialHouseAdConfiguration {

    // 配置请求地址 (结尾带 "/")
    public static String HOST = "http://api.adservice.example/";
    // 数据上报地址 (结尾带 "/")
    public static String POST_HOST = "http://stat.adservice.example/";

    // 打印上报内容
    public static boolean REPORT_LOG = false;
    // 打印调试日志
    public static boolean DEBUG_LOG = false;

    /**
     * Sent as sdkVersion in the config query and as the second field of each report line.
     */
    public static final String sdk_version = "0.3.0";

    // 配置请求路径
    public static final String CONFIG_PATH = "HouseAd/getInterstitialAdList";
    // 数据上报路径
    public static final String STAT_PATH = "stat";

    // sdcard 的根目录
    public static String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/.skynet/v2/";
    // 广告根目录
    public static String AD_ROOT_PATH = SDCARD_ROOT_DIR + "housead/";
    // 广告图片根目录
    public static String AD_PICTURE_ROOT_PATH = AD_ROOT_PATH + "pictures/";
    // 下载apk根目录
    public static String AD_APK_ROOT_PATH = AD_ROOT_PATH + "apk/";
    // 数据库根目录
    public static String AD_DATABASE_ROOT_PATH = AD_ROOT_PATH + "database/";

    /**
     * A file name only, with no folder; the folder is AD_DATABASE_ROOT_PATH.
     */
    public static final String AD_DATABASE_NAME = "interstital_house_ad.db";

    // 图片缓存有效期 7天
    public static final long IMAGE_CACHE_LIFETIME = 7L * 24 * 60 * 60 * 1000;
}
